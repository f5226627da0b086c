/*
 * Keeps a small client-side cache of long-signal quota readings and turns each reading into a
 * single tooltip line. Each public lines overload builds a Target key for where the quota applies.
 * lookup returns the cached usages and sends a new request to the server when the entry is stale
 * and the shared request spacing allows. accept handles the reply and matches a snapshot to its
 * entry by request id. The cache, request counter and last-request time are shared static state,
 * and all of it is cleared whenever the client's connection object changes.
 */
package com.daltedex.client.screen;

import com.daltedex.bridge.BridgeMenu;
import com.daltedex.bridge.model.BridgeFrequencyBoards;
import com.daltedex.network.device.DeviceSnapshotPayload;
import com.daltedex.network.mailbox.MailboxSnapshotPayload;
import com.daltedex.network.remote.LongSignalQuotaRequestPayload;
import com.daltedex.network.remote.LongSignalQuotaSnapshotPayload;
import com.daltedex.pager.PagerMenu;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Throttled client cache for long-signal quota text. */
public final class LongSignalTooltip {
    public static final String DESCRIPTION_KEY = "gui.create_afn.long_signal.tooltip";

    /**
     * An answered entry is asked for again once its reply is this old. A pending entry counts as
     * lost after the timeout below, so a dropped reply blocks refreshes for at most ten seconds.
     */
    private static final long REFRESH_MILLIS = 1_000L;
    private static final long REQUEST_TIMEOUT_MILLIS = 10_000L;
    /**
     * This is the smallest gap between any two requests across all targets, not per target.
     */
    private static final long REQUEST_INTERVAL_MILLIS = 300L;
    private static final int MAX_CACHE_ENTRIES = 32;

    /**
     * The map is access-ordered, so the first key in iteration is the least recently looked-up
     * target, and that is the one evicted.
     */
    private static final Map<Target, Entry> CACHE = new LinkedHashMap<>(16, 0.75F, true);
    private static Object connection;
    private static long nextRequestId;
    /**
     * Long.MIN_VALUE marks that nothing has been sent yet. lookup tests for it before subtracting,
     * because now minus this value would overflow.
     */
    private static long lastRequestAt = Long.MIN_VALUE;

    /**
     * Record equality makes every component part of the cache key, so the same menu at a new
     * stateId gets its own entry and request.
     */
    private record Target(int containerId, String channelId, BlockPos pos, long sessionToken, int inventorySlot,
                          int stateId, BridgeFrequencyBoards boardHints) {}

    private static final class Entry {
        /**
         * Zero means never requested, because nextRequestId is pre-incremented and the first id
         * issued is 1.
         */
        long requestId;
        long requestedAt;
        long receivedAt;
        boolean pending;
        List<LongSignalQuotaSnapshotPayload.Usage> usages = List.of();
    }

    private LongSignalTooltip() {}

    public static List<Component> lines(AbstractContainerMenu menu) {
        return lines(menu, "");
    }

    public static List<Component> lines(PagerMenu menu, UUID channelId) {
        return lines(menu, channelId == null ? "" : channelId.toString());
    }

    public static List<Component> lines(BridgeMenu menu, String channelId) {
        Minecraft client = Minecraft.getInstance();
        BridgeFrequencyBoards hints = null;
        if (client.level != null) {
            try {
                // If building hints from the two board slots throws, the request still goes out
                // with null hints instead of the tooltip failing.
                hints = BridgeFrequencyBoards.fromStacks(client.level.registryAccess(), menu.frequencyBoard(0), menu.frequencyBoard(1));
            } catch (RuntimeException ignored) {
                // Invalid local hints are discarded.
            }
        }
        return lookup(new Target(menu.containerId, channelId, BlockPos.ZERO, 0L, -1, menu.getStateId(), hints));
    }

    public static List<Component> lines(AbstractContainerMenu menu, String channelId) {
        return lookup(new Target(menu.containerId, channelId, BlockPos.ZERO, 0L, -1, menu.getStateId(), null));
    }

    public static List<Component> lines(DeviceSnapshotPayload snapshot) {
        // Snapshot targets carry a position and session token instead of a container. The fixed
        // negative container id and a stateId of zero keep them apart from menu-based keys.
        return lookup(new Target(-1, "", snapshot.pos(), snapshot.sessionToken(), -1, 0, null));
    }

    public static List<Component> lines(MailboxSnapshotPayload snapshot) {
        // This uses its own negative container id, so a mailbox and a device with the same
        // position and token don't share an entry.
        return lookup(new Target(-3, "", snapshot.pos(), snapshot.sessionToken(), -1, 0, null));
    }

    public static List<Component> lines(ItemStack terminal) {
        Minecraft client = Minecraft.getInstance();
        int slot = -1;
        if (client.player != null) {
            // Takes the first slot holding this exact stack or an equal item with equal
            // components. If nothing matches, or there is no player, the slot stays -1.
            for (int index = 0; index < client.player.getInventory().getContainerSize(); index++) {
                ItemStack candidate = client.player.getInventory().getItem(index);
                if (candidate == terminal || ItemStack.isSameItemSameComponents(candidate, terminal)) {
                    slot = index;
                    break;
                }
            }
        }
        return lookup(new Target(-2, "", BlockPos.ZERO, 0L, slot, client.player == null ? 0 : client.player.containerMenu.getStateId(), null));
    }

    private static List<Component> lookup(Target target) {
        Minecraft client = Minecraft.getInstance();
        // This runs before the null check so that leaving a server also clears the cache.
        if (connection != client.getConnection()) {
            reset();
            connection = client.getConnection();
        }
        if (connection == null || client.player == null) {
            return format(List.of());
        }

        long now = Util.getMillis();
        Entry entry = CACHE.computeIfAbsent(target, ignored -> new Entry());
        // The entry just added or touched is last in access order, so it is never the one evicted.
        // This keeps the size at 32.
        if (CACHE.size() > MAX_CACHE_ENTRIES) {
            CACHE.remove(CACHE.keySet().iterator().next());
        }
        // For example, an answered entry received at 5000 ms becomes stale at 6000 ms. A pending
        // entry requested at 5000 ms stays fresh until 15000 ms, even with no reply.
        boolean stale = entry.pending
                ? now - entry.requestedAt >= REQUEST_TIMEOUT_MILLIS
                : entry.requestId == 0L || now - entry.receivedAt >= REFRESH_MILLIS;
        // Only one stale target can send every 300 ms. The others keep showing their last usages,
        // or the placeholder, and try again on a later call.
        if (stale && (lastRequestAt == Long.MIN_VALUE || now - lastRequestAt >= REQUEST_INTERVAL_MILLIS)) {
            // The new id replaces the old one, so a late reply to a timed-out request no longer
            // matches in accept.
            entry.requestId = ++nextRequestId;
            entry.requestedAt = now;
            entry.pending = true;
            lastRequestAt = now;
            PacketDistributor.sendToServer(new LongSignalQuotaRequestPayload(
                    entry.requestId,
                    target.containerId,
                    target.channelId,
                    target.pos,
                    target.sessionToken,
                    target.inventorySlot,
                    target.boardHints));
        }
        return format(entry.usages);
    }

    private static List<Component> format(List<LongSignalQuotaSnapshotPayload.Usage> usages) {
        // Each usage becomes used/quota, and the results are joined by the separator. For example,
        // (3, 8) and (1, 4) give "3/8" and "1/4" joined together, and an empty list shows "?/?".
        String prefix = usages.isEmpty()
                ? "?/?"
                : usages.stream().map(usage -> usage.used() + "/" + usage.quota()).collect(Collectors.joining("、"));
        return List.of(Component.literal(prefix + " ")
                .append(Component.translatable(DESCRIPTION_KEY)));
    }

    public static void accept(LongSignalQuotaSnapshotPayload snapshot) {
        // A reply whose entry was evicted or cleared finds no match and is dropped.
        for (Entry entry : CACHE.values()) {
            if (entry.requestId == snapshot.requestId()) {
                entry.usages = snapshot.usages();
                entry.pending = false;
                entry.receivedAt = Util.getMillis();
                return;
            }
        }
    }

    /**
     * lookup also calls this when the connection changes. Clearing lastRequestAt lets the next
     * lookup send a request at once.
     */
    public static void reset() {
        CACHE.clear();
        connection = null;
        lastRequestAt = Long.MIN_VALUE;
    }
}

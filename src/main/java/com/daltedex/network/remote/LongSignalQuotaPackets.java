/*
 * Answers client requests for long-signal quota usage. A request names either an open menu or a
 * negative target code, and the server resolves the authentication-board owners behind it, then
 * replies with one used/quota pair per owner. Requests run on the server thread and pass a
 * per-player rate budget first. Denied spectator or over-budget requests get no reply. A target
 * that cannot be resolved or read still gets a reply, but with no usages. The client half only
 * hands the snapshot to LongSignalQuotaClientHooks on its own main thread.
 */
package com.daltedex.network.remote;

import com.daltedex.AFNItems;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.block.entity.LogisticsMailboxBlockEntity;
import com.daltedex.block.entity.MailboxBlockEntity;
import com.daltedex.block.entity.TicketingDeviceBlockEntity;
import com.daltedex.bridge.BridgeMenu;
import com.daltedex.data.BoardData;
import com.daltedex.item.PortableMapTerminalData;
import com.daltedex.item.PortableMapTerminalService;
import com.daltedex.menu.DeviceMenu;
import com.daltedex.menu.HiddenTerminalMenu;
import com.daltedex.menu.LogisticsMailboxMenu;
import com.daltedex.menu.PortableMapTerminalMenu;
import com.daltedex.menu.StockMailboxMenu;
import com.daltedex.network.device.DevicePackets;
import com.daltedex.network.mailbox.MailboxPackets;
import com.daltedex.pager.PagerData;
import com.daltedex.pager.PagerMenu;
import com.daltedex.pager.PagerService;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.remote.LongSignalQuotaClientHooks;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class LongSignalQuotaPackets {
    private static final int MAX_REQUESTS_PER_SECOND = 4;
    /**
     * Per-player request windows. Weak keys let a player's entry vanish once the player object is
     * no longer referenced. The synchronized wrapper is paired with the block in takeBudget so
     * that get-then-put is atomic.
     */
    private static final Map<ServerPlayer, RequestBudget> BUDGETS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private LongSignalQuotaPackets() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(LongSignalQuotaRequestPayload.TYPE,
                LongSignalQuotaRequestPayload.STREAM_CODEC,
                LongSignalQuotaPackets::handleRequest);
        registrar.playToClient(LongSignalQuotaSnapshotPayload.TYPE,
                LongSignalQuotaSnapshotPayload.STREAM_CODEC,
                (p, c) -> c.enqueueWork(() -> LongSignalQuotaClientHooks.accept(p)));
    }

    private static void handleRequest(LongSignalQuotaRequestPayload request, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // The work is queued so that menus, inventories and block entities are read on the server
        // thread, not the network thread.
        context.enqueueWork(() -> {
            if (player.isSpectator() || !takeBudget(player)) {
                return;
            }
            Set<UUID> owners = resolveOwners(player, request);
            List<LongSignalQuotaSnapshotPayload.Usage> usages = new ArrayList<>(2);
            // A null owner set means the target was invalid or unreadable; the reply then carries
            // an empty usage list, and the requestId still lets the client match it.
            if (owners != null) {
                // A readable target with no owned boards is charged to the requesting player, so
                // the reply has exactly one usage.
                if (owners.isEmpty()) {
                    owners = Set.of(player.getUUID());
                }
                for (UUID owner : owners) {
                    AFNRemoteWakeService.QuotaUsage usage =
                            AFNRemoteWakeService.quotaUsage(player.server, owner);
                    usages.add(new LongSignalQuotaSnapshotPayload.Usage(usage.used(), usage.quota()));
                }
            }
            PacketDistributor.sendToPlayer(player,
                    new LongSignalQuotaSnapshotPayload(request.requestId(), usages));
        });
    }

    private static Set<UUID> resolveOwners(ServerPlayer player, LongSignalQuotaRequestPayload request) {
        // Non-negative ids are real container ids, and the negative values are the request
        // payload's fixed target codes.
        if (request.containerId() >= 0) {
            return resolveMenuOwners(player, request);
        }
        return switch (request.containerId()) {
            case LongSignalQuotaRequestPayload.DEVICE_SCREEN -> {
                TicketingDeviceBlockEntity ticketing = DevicePackets.readableSessionDevice(
                        player, request.pos(), request.sessionToken());
                yield ticketing == null ? null : deviceFrequencyOwners(ticketing, player.getUUID());
            }
            case LongSignalQuotaRequestPayload.MAILBOX_SCREEN -> {
                MailboxBlockEntity mailbox = MailboxPackets.readableSessionMailbox(
                        player, request.pos(), request.sessionToken());
                if (mailbox == null) {
                    yield null;
                }
                // A mailbox without frequency slots returns an empty set, which handleRequest
                // turns into the player's own quota.
                if (mailbox.frequencySlots() == null) {
                    yield Set.of();
                }
                Couple<RedstoneLinkNetworkHandler.Frequency> key = mailbox.frequencySlots().getNetworkKey();
                yield boardOwners(List.of(
                        key.get(true).getStack(),
                        key.get(false).getStack()), player.getUUID());
            }
            case LongSignalQuotaRequestPayload.PORTABLE_TOOLTIP -> {
                if (request.inventorySlot() == -1) {
                    yield null;
                }
                // The payload allows slots up to 40; this checks the slot against the actual
                // inventory size before reading.
                if (request.inventorySlot() >= player.getInventory().getContainerSize()) {
                    yield null;
                }
                ItemStack stack = player.getInventory().getItem(request.inventorySlot());
                yield !stack.isEmpty() && stack.getItem() == AFNItems.PORTABLE_MAP_TERMINAL.get()
                        ? portableOwners(PortableMapTerminalData.from(stack), player.getUUID()) : null;
            }
            default -> null;
        };
    }

    private static Set<UUID> resolveMenuOwners(ServerPlayer player,
                                               LongSignalQuotaRequestPayload request) {
        AbstractContainerMenu menu = player.containerMenu;
        // Only the menu the player currently has open can be queried, so a stale or guessed
        // container id returns null.
        if (menu.containerId != request.containerId()) {
            return null;
        }
        if (menu instanceof PagerMenu pager) {
            if (!pager.stillValid(player)) {
                return null;
            }
            ItemStack stack = PagerService.resolve(player, pager.pagerId());
            if (stack.isEmpty()) {
                return null;
            }
            UUID channelId;
            try {
                // A malformed channel id yields null rather than an error.
                channelId = UUID.fromString(request.channelId());
            } catch (IllegalArgumentException ignored) {
                return null;
            }
            PagerData.Channel channel = PagerData.from(stack).channel(channelId);
            return channel == null ? null : boardOwners(List.of(channel.first(), channel.second()),
                    player.getUUID());
        }
        if (menu instanceof BridgeMenu bridge) {
            // The chunk check runs first, and the stillValid check is skipped when the chunk is
            // not loaded.
            if (!loaded(player, bridge.snapshot().pos()) || !bridge.stillValid(player)) {
                return null;
            }
            List<ItemStack> boards = bridge.quotaFrequencyBoards(request.channelId(), request.boardHints());
            return boards == null ? null : boardOwners(boards, player.getUUID());
        }
        if (menu instanceof StockMailboxMenu stock) {
            if (!loaded(player, stock.snapshot().pos()) || !stock.stillValid(player)) {
                return null;
            }
            // Passes 36 to afnBoardGroupStacks, the same value the hidden terminal branch uses.
            return boardOwners(stock.afnBoardGroupStacks(36), player.getUUID());
        }
        if (menu instanceof LogisticsMailboxMenu logistics) {
            if (!loaded(player, logistics.snapshot().pos()) || !logistics.stillValid(player)) {
                return null;
            }
            // The block entity is looked up only after the chunk check succeeds, and must still be
            // a logistics mailbox at the menu's position.
            if (!(player.serverLevel().getBlockEntity(logistics.snapshot().pos())
                    instanceof LogisticsMailboxBlockEntity mailbox)) {
                return null;
            }
            return boardOwners(List.of(mailbox.frequencyStack(true), mailbox.frequencyStack(false)),
                    player.getUUID());
        }
        if (menu instanceof HiddenTerminalMenu hidden) {
            if (!hidden.stillValid(player)) {
                return null;
            }
            return boardOwners(hidden.afnBoardGroupStacks(36), player.getUUID());
        }
        if (menu instanceof PortableMapTerminalMenu terminal) {
            if (!terminal.stillValid(player)) {
                return null;
            }
            ItemStack stack = PortableMapTerminalService.resolveInventoryStack(player, terminal.terminalId());
            return stack.isEmpty() ? null : portableOwners(PortableMapTerminalData.from(stack), player.getUUID());
        }
        if (menu instanceof DeviceMenu deviceMenu) {
            BlockPos pos = deviceMenu.snapshot().pos();
            // Besides the chunk and validity checks, the block entity must still be of the menu's
            // device kind and must let this player read it.
            if (!loaded(player, pos) || !deviceMenu.stillValid(player)
                    || !(player.serverLevel().getBlockEntity(pos)
                    instanceof TicketingDeviceBlockEntity device)
                    || device.kind() != deviceMenu.kind()
                    || !device.canRead(player.getUUID())) {
                return null;
            }
            return deviceFrequencyOwners(device, player.getUUID());
        }
        return null;
    }

    private static Set<UUID> deviceFrequencyOwners(TicketingDeviceBlockEntity device, UUID client) {
        ChannelFrequencyPair frequencies = device.frequencyPair();
        return boardOwners(List.of(frequencies.first(), frequencies.second()), client);
    }

    /**
     * Collects the distinct owners of the authentication boards in the list, keeping first-seen
     * order. Other stacks are skipped. A single auth board the client cannot read makes the whole
     * result null. Two boards with the same owner give one entry. A third distinct owner also
     * returns null, so the set never holds more than two owners.
     */
    private static Set<UUID> boardOwners(List<ItemStack> boards, UUID client) {
        LinkedHashSet<UUID> owners = new LinkedHashSet<>(2);
        for (ItemStack board : boards) {
            if (!AFNItems.isAuthBoard(board)) {
                continue;
            }
            BoardData data = BoardData.from(board);
            if (!data.canRead(client)) {
                return null;
            }
            // Boards without an owner, or with a null or all-zero UUID, add nothing.
            data.owner().filter(LongSignalQuotaPackets::validOwner).ifPresent(owners::add);
            if (owners.size() > 2) {
                return null;
            }
        }
        return owners;
    }

    /**
     * Unlike boardOwners, readability is checked once on the terminal data, and the owners are not
     * capped here.
     */
    private static Set<UUID> portableOwners(PortableMapTerminalData data, UUID client) {
        if (!data.canRead(client)) {
            return null;
        }
        LinkedHashSet<UUID> owners = new LinkedHashSet<>(2);
        for (UUID owner : data.authenticationOwners()) {
            if (validOwner(owner)) {
                owners.add(owner);
            }
        }
        return owners;
    }

    private static boolean validOwner(UUID owner) {
        return owner != null && (owner.getMostSignificantBits() != 0L
                || owner.getLeastSignificantBits() != 0L);
    }

    /**
     * Shifting right by 4 turns block coordinates into chunk coordinates and rounds toward
     * negative infinity: x = 35 gives chunk 2, and x = -1 gives chunk -1.
     */
    private static boolean loaded(ServerPlayer player, net.minecraft.core.BlockPos pos) {
        return player.serverLevel().getChunkSource().hasChunk(
                pos.getX() >> 4, pos.getZ() >> 4);
    }

    /**
     * Allows MAX_REQUESTS_PER_SECOND requests per 20-game-tick window that opens at the first
     * accepted request. For example, requests at ticks 100, 101, 102 and 103 pass, one at tick 110
     * is refused, and tick 120 opens a new window. A clock reading earlier than the window start
     * also resets the window.
     */
    private static boolean takeBudget(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        synchronized (BUDGETS) {
            RequestBudget budget = BUDGETS.get(player);
            if (budget == null || now < budget.startedAt() || now - budget.startedAt() >= 20L) {
                BUDGETS.put(player, new RequestBudget(now, 1));
                return true;
            }
            if (budget.count() >= MAX_REQUESTS_PER_SECOND) {
                return false;
            }
            BUDGETS.put(player, new RequestBudget(budget.startedAt(), budget.count() + 1));
            return true;
        }
    }

    /**
     * Stored immutably; every accepted request replaces the map entry with a new instance.
     */
    private record RequestBudget(long startedAt, int count) {
    }
}

/*
 * Runs every pager on the server side: pagers carried in a player inventory, placed in a lectern,
 * or held by a placard. Each device gets a Runtime with one live channel endpoint per usable
 * channel, and runtimes are kept in static identity maps keyed by player, lectern or placard.
 * Public mutators resolve the device stack, change its PagerData and commit it, which saves the
 * data and refreshes whichever view shows it. Outgoing texts queue per channel and leave as short
 * redstone-link pulses, ordered by a global sequence and held back while a competing channel is
 * still transmitting. The server tick reconciles endpoints whenever stored data changes, advances
 * pulses, polls receptions into message history, plays ringtones, then dispatches waiting
 * messages; logout, respawn, dimension change and server stop detach runtimes.
 */
package com.daltedex.pager;

import com.daltedex.AFNItems;
import com.daltedex.advancement.AFNAdvancements;
import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelEndpoint;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.api.channel.ChannelValue;
import com.daltedex.data.BoardData;
import com.daltedex.internal.channel.ManagedChannelEndpoint;
import com.daltedex.network.AFNKey;
import com.simibubi.create.content.decoration.placard.PlacardBlockEntity;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class PagerService {
    /**
     * Carried runtimes per player, keyed by device identity. IdentityHashMap compares players by
     * reference, so a respawned player entity never reaches the old entity's entries.
     */
    private static final Map<ServerPlayer, Map<UUID, Runtime>> PLAYERS = new IdentityHashMap<>();
    /**
     * Runtimes of pagers installed in lecterns, keyed by block entity reference and created on
     * mount or on demand while a player views the lectern.
     */
    private static final Map<LecternBlockEntity, Runtime> LECTERNS = new IdentityHashMap<>();
    /**
     * Runtimes of pagers held by placards; kept in step with the block through placardTick.
     */
    private static final Map<PlacardBlockEntity, Runtime> PLACARDS = new IdentityHashMap<>();
    /**
     * Cached eligibility per stack. WeakHashMap drops an entry once its stack is no longer
     * strongly referenced, and eligible reuses an entry only while it holds the very same
     * PagerData instance.
     */
    private static final Map<ItemStack, Eligibility> ELIGIBILITY = new WeakHashMap<>();
    /**
     * Per server, the last player seen carrying each device identity. inventoryTick and resolve
     * use it to tell a second copy of a pager from the one that is already live.
     */
    private static final Map<MinecraftServer, Map<UUID, ServerPlayer>> HOLDERS = new IdentityHashMap<>();
    /**
     * Per server, channels that still have queued outgoing messages; dispatch drains them.
     */
    private static final Map<MinecraftServer, LinkedHashSet<LiveChannel>> WAITING = new IdentityHashMap<>();
    /**
     * Per server, channels whose pulse is running or whose low window is still reserved; while a
     * channel is in here, any competing channel cannot dispatch.
     */
    private static final Map<MinecraftServer, LinkedHashSet<LiveChannel>> TRANSMITTING = new IdentityHashMap<>();
    /**
     * Game time of each player's last quick send, used for the ten-tick throttle in sendMapped.
     */
    private static final Map<ServerPlayer, Long> QUICK_SEND_TICKS = new WeakHashMap<>();
    /**
     * Cap on queued outgoing messages summed over all channels of one device.
     */
    private static final int MAX_DEVICE_PENDING = 64;
    /**
     * Grows by one for every queued message on any device, so dispatch can send the oldest message
     * first across all channels.
     */
    private static long messageSequence;
    /**
     * Pulse length in ticks while the channel's long signal is registered; a plain message pulse
     * lasts MESSAGE_PULSE_TICKS.
     */
    private static final int PULSE_TICKS = 20;
    private static final int MESSAGE_PULSE_TICKS = 1;
    /**
     * Guards register so the listeners are added only once.
     */
    private static boolean registered;

    private PagerService() {
    }

    /**
     * Adds the tick, logout, clone, dimension-change and stopping listeners once. The tick handler
     * runs at HIGH priority.
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, PagerService::onTick);
        NeoForge.EVENT_BUS.addListener(PagerService::onLogout);
        NeoForge.EVENT_BUS.addListener(PagerService::onClone);
        NeoForge.EVENT_BUS.addListener(PagerService::onDimensionChanged);
        NeoForge.EVENT_BUS.addListener(PagerService::onStopping);
    }

    /**
     * Runs for each inventory stack. It gives the pager an identity if it lacks one and forks that
     * identity when the stack duplicates an installed pager or one that another live player still
     * holds. It records this player as the holder and creates a runtime only when the pager has
     * something to do.
     */
    public static void inventoryTick(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof PagerItem)) {
            return;
        }
        var data = PagerData.from(stack);
        // An invalid or absent identity is replaced through ensure before any duplicate checks
        // read it.
        if (!PagerData.valid(data.id())) {
            data = PagerData.ensure(stack);
        }
        var inventoryIdentity = data.id();
        // An inventory copy of an installed pager gets its own identity.
        var clonedPlacard = LECTERNS.keySet().stream().anyMatch(lectern -> PagerLectern.valid(lectern)
                && lectern.getLevel().getServer() == player.getServer()
                && PagerData.from(lectern.getBook()).id().equals(inventoryIdentity))
                || PLACARDS.keySet().stream().anyMatch(placard -> PagerPlacard.valid(placard)
                        && placard.getLevel().getServer() == player.getServer()
                        && PagerData.from(placard.getHeldItem()).id().equals(inventoryIdentity));
        // fork gives the stack a new identity. The inventory is marked changed so the new identity
        // is saved, and the installed device keeps the old one.
        if (clonedPlacard) {
            data = data.fork();
            data.save(stack);
            player.getInventory().setChanged();
        }
        var holders = HOLDERS.computeIfAbsent(player.getServer(), ignored -> new LinkedHashMap<>());
        var holder = holders.get(data.id());
        // Another live player still carries this identity, so this stack is the copy and is
        // forked. broadcastChanges sends the new identity to the client at once.
        if (holder != null && holder != player && !holder.isRemoved()
                && holdsIdentity(holder, data.id())) {
            data = data.fork();
            data.save(stack);
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
        } else if (holder != null && holder != player) {
            holders.put(data.id(), player);
            retirePreviousHolder(holder, data.id());
        }
        // The holder is recorded even when the pager is not eligible, so duplicate detection still
        // works for idle pagers.
        holders.put(data.id(), player);
        // Only pagers with unread messages or a usable channel get a runtime. The tick handler
        // detaches runtimes that stop qualifying.
        if (!eligible(stack, data)) {
            return;
        }
        // computeIfAbsent keeps an existing runtime, with its endpoints and queue, across repeated
        // inventory ticks.
        var devices = PLAYERS.computeIfAbsent(player, ignored -> new LinkedHashMap<>());
        devices.computeIfAbsent(data.id(), ignored -> new Runtime());
    }


    /**
     * A pager is active when it has unread messages or at least one channel whose frequency pair
     * the channel API reports as usable. The result is cached per stack and recomputed whenever a
     * different PagerData instance is passed in.
     */
    private static boolean eligible(ItemStack stack, PagerData data) {
        var cached = ELIGIBILITY.get(stack);
        if (cached != null && cached.data == data) {
            return cached.active;
        }
        var active = data.unread() > 0;
        if (!active) {
            for (var channel : data.channels()) {
                if (AFNChannelApi.isUsable(channel.frequencies())) {
                    active = true;
                    break;
                }
            }
        }
        ELIGIBILITY.put(stack, new Eligibility(data, active));
        return active;
    }

    /**
     * Finds the stack for a device identity. It checks a lectern the player is viewing, then a
     * placard, then the player's own inventory. It returns EMPTY for an invalid identity, when
     * another live player holds the identity, or when the identity appears in more than one slot;
     * for example, two slots with the same identity make the second match return EMPTY.
     */
    public static ItemStack resolve(ServerPlayer player, UUID deviceId) {
        if (!PagerData.valid(deviceId)) {
            return ItemStack.EMPTY;
        }
        var installed = PagerLectern.resolve(player, deviceId);
        if (!installed.isEmpty()) {
            return installed;
        }
        installed = PagerPlacard.resolve(player, deviceId);
        if (!installed.isEmpty()) {
            return installed;
        }
        var holders = HOLDERS.get(player.getServer());
        var holder = holders == null ? null : holders.get(deviceId);
        // A different live player who still carries the identity owns it, so this player cannot
        // act on it.
        if (holder != null && holder != player && !holder.isRemoved()
                && holdsIdentity(holder, deviceId)) {
            return ItemStack.EMPTY;
        }
        var found = ItemStack.EMPTY;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            var stack = player.getInventory().getItem(i);
            if (!(stack.getItem() instanceof PagerItem) || !PagerData.from(stack).id().equals(deviceId)) {
                continue;
            }
            // Ambiguous when the same identity appears more than once.
            if (!found.isEmpty()) {
                return ItemStack.EMPTY;
            }
            found = stack;
        }
        // A single copy was found here while a stale player is still recorded as holder, so
        // ownership moves to this player and the old runtime is detached.
        if (!found.isEmpty() && holder != null && holder != player) {
            holders.put(deviceId, player);
            retirePreviousHolder(holder, deviceId);
        }
        return found;
    }

    /**
     * Detaches and drops the previous player's runtime for one device, and removes the player's
     * entry once it has no devices left. HOLDERS is not touched here.
     */
    private static void retirePreviousHolder(ServerPlayer previous, UUID deviceId) {
        var devices = PLAYERS.get(previous);
        var runtime = devices == null ? null : devices.remove(deviceId);
        if (runtime != null) {
            runtime.detach();
        }
        if (devices != null && devices.isEmpty()) {
            PLAYERS.remove(previous);
        }
    }

    /**
     * Scans every inventory slot, including armour and offhand, for a pager with this identity.
     */
    private static boolean holdsIdentity(ServerPlayer player, UUID deviceId) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            var stack = player.getInventory().getItem(i);
            if (stack.getItem() instanceof PagerItem
                    && PagerData.from(stack).id().equals(deviceId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the client view of the device as this player sees it, or null when the device does
     * not resolve.
     */
    public static PagerData snapshot(ServerPlayer player, UUID deviceId) {
        var stack = resolve(player, deviceId);
        return stack.isEmpty() ? null : PagerData.from(stack).clientView(player.getUUID());
    }

    /**
     * Slot 0 is the channel's first board and slot 1 the second. Ordinary boards are always
     * editable; auth boards need write permission for the player.
     */
    public static boolean canEditBoard(ServerPlayer player, PagerData.Channel channel, int slot) {
        if (channel == null || slot < 0 || slot > 1) {
            return false;
        }
        var board = slot == 0 ? channel.first() : channel.second();
        return !AFNItems.isAuthBoard(board) || BoardData.from(board).canWrite(player.getUUID());
    }

    /**
     * Structural changes need a non-spectator who may build; several lighter settings only exclude
     * spectators.
     */
    private static boolean mayModify(ServerPlayer player) {
        return !player.isSpectator() && player.mayBuild();
    }

    /**
     * Replaces the board in a slot; an empty stack removes it.
     */
    public static boolean configureBoard(ServerPlayer player, UUID deviceId, UUID channelId,
            int slot, ItemStack authoritativeStack) {
        return configureBoard(player, deviceId, channelId, slot, authoritativeStack, false);
    }

    /**
     * Edits the board already installed in a slot: the item must stay the same and the player must
     * pass canEditBoard.
     */
    public static boolean editInstalledBoard(ServerPlayer player, UUID deviceId, UUID channelId,
            int slot, ItemStack updated) {
        return configureBoard(player, deviceId, channelId, slot, updated, true);
    }

    /**
     * Shared path for both board operations. Any live pulse or queued message on the channel is
     * dropped first, and a registered long signal is turned off before the boards change and
     * requested again afterwards, because the boards define the channel's frequencies.
     */
    private static boolean configureBoard(ServerPlayer player, UUID deviceId, UUID channelId,
            int slot, ItemStack authoritativeStack, boolean editInstalled) {
        // The new stack must be empty or a board item.
        if (!mayModify(player) || slot < 0 || slot > 1 || authoritativeStack == null
                || !authoritativeStack.isEmpty() && !AFNItems.isBoard(authoritativeStack)) {
            return false;
        }
        var item = resolve(player, deviceId);
        if (item.isEmpty()) {
            return false;
        }
        var data = PagerData.ensure(item);
        var channel = data.channel(channelId);
        if (channel == null) {
            return false;
        }
        var old = slot == 0 ? channel.first() : channel.second();
        // An identical stack is a no-op and still counts as success.
        if (ItemStack.isSameItemSameComponents(old, authoritativeStack)) {
            return true;
        }
        // Edit mode needs an existing board of the same item and write permission; an empty new
        // stack fails here because it is never the same item.
        if (editInstalled && (old.isEmpty() || !ItemStack.isSameItem(old, authoritativeStack)
                || !canEditBoard(player, channel, slot))) {
            return false;
        }
        // A board with the installation lock set can only be changed in edit mode, and only when
        // the new board's data equals the old data with the lock flag cleared.
        if (BoardData.isInstallationLocked(old) && (!editInstalled
                || !BoardData.from(old).withInstallationLocked(false)
                        .equals(BoardData.from(authoritativeStack)))) {
            return false;
        }
        // A channel that records a long signal gets a runtime even when none exists, so the signal
        // can be disabled through its endpoint.
        var runtime = runtime(player, deviceId);
        if (runtime == null && channel.longSignal()) {
            runtime = ensureRuntime(player, item, data);
        }
        var live = runtime == null ? null : runtime.channels.get(channelId);
        var hadLong = channel.longSignal();
        // release can poll every receiver and commit received messages into this stack, so the
        // data and channel are read again to avoid overwriting them.
        if (live != null) {
            live.discardPending();
            release(live);
            data = PagerData.ensure(item);
            channel = data.channel(channelId);
        }
        // If the long signal is still registered after the disable request, the boards are left
        // unchanged and the call fails.
        if (live != null && hadLong && live.endpoint.disableLongSignal().registered()) {
            return false;
        }
        // Only the edited slot takes the new stack; the other slot keeps its board.
        channel.setBoards(slot == 0 ? authoritativeStack : channel.first(),
                slot == 1 ? authoritativeStack : channel.second());
        // The flag is cleared before the commit. When it was set, setLongSignal runs afterwards;
        // it reconciles the endpoint onto the new frequencies before asking for the signal again,
        // and its result does not change the return value.
        channel.setLongSignal(false);
        data.changed();
        commit(player, item, data);
        // Re-request the long signal on the new frequencies.
        if (hadLong) {
            setLongSignal(player, deviceId, channelId, true);
        }
        return true;
    }


    /**
     * Returns the new channel's id, or null when the player may not build, the device does not
     * resolve, or addChannel refuses.
     */
    public static UUID add(ServerPlayer player, UUID deviceId, String name) {
        if (!mayModify(player)) {
            return null;
        }
        var stack = resolve(player, deviceId);
        if (stack.isEmpty()) {
            return null;
        }
        var data = PagerData.ensure(stack);
        var added = data.addChannel(name);
        if (added != null) {
            commit(player, stack, data);
        }
        return added;
    }

    /**
     * Removing a channel fails while either of its boards has the installation lock set. Its live
     * endpoint must actually close before the channel is deleted from the data.
     */
    public static boolean remove(ServerPlayer player, UUID deviceId, UUID channelId) {
        if (!mayModify(player)) {
            return false;
        }
        var stack = resolve(player, deviceId);
        if (stack.isEmpty()) {
            return false;
        }
        var data = PagerData.ensure(stack);
        var channel = data.channel(channelId);
        if (channel == null) {
            return false;
        }
        for (var board : new ItemStack[] { channel.first(), channel.second() }) {
            if (BoardData.isInstallationLocked(board)) {
                return false;
            }
        }
        // A long-signal channel without a runtime gets one here, so its endpoint exists to be
        // closed.
        var runtime = runtime(player, deviceId);
        if (runtime == null && channel.longSignal()) {
            runtime = ensureRuntime(player, stack, data);
        }
        if (runtime != null) {
            var live = runtime.channels.get(channelId);
            if (live != null) {
                live.discardPending();
                release(live);
                live.endpoint.close();
                // If close did not take effect, the stored channel is kept so it never loses its
                // endpoint without releasing it.
                if (!live.endpoint.closed()) {
                    return false;
                }
                runtime.channels.remove(channelId);
            }
        }
        // Read again because release may have committed received messages to the stack.
        data = PagerData.ensure(stack);
        if (!data.removeChannel(channelId)) {
            return false;
        }
        commit(player, stack, data);
        return true;
    }

    /**
     * Renaming only needs the channel to exist; whatever renameChannel does with the name is
     * committed.
     */
    public static boolean rename(ServerPlayer player, UUID deviceId, UUID channelId, String name) {
        if (!mayModify(player)) {
            return false;
        }
        var stack = resolve(player, deviceId);
        if (stack.isEmpty()) {
            return false;
        }
        var data = PagerData.ensure(stack);
        if (data.channel(channelId) == null) {
            return false;
        }
        data.renameChannel(channelId, name);
        commit(player, stack, data);
        return true;
    }

    /**
     * Selecting a channel also marks its messages read.
     */
    public static boolean select(ServerPlayer player, UUID deviceId, UUID channelId) {
        var stack = resolve(player, deviceId);
        if (stack.isEmpty()) {
            return false;
        }
        var data = PagerData.ensure(stack);
        if (data.channel(channelId) == null) {
            return false;
        }
        data.select(channelId);
        data.markRead(channelId);
        commit(player, stack, data);
        return true;
    }

    /**
     * Saves whether outgoing messages carry the sender's avatar and name. Spectators are refused,
     * but build permission is not needed.
     */
    public static boolean preferences(ServerPlayer player, UUID deviceId, UUID channelId,
            boolean avatar, boolean name) {
        if (player.isSpectator()) {
            return false;
        }
        var stack = resolve(player, deviceId);
        if (stack.isEmpty()) {
            return false;
        }
        var data = PagerData.ensure(stack);
        if (data.channel(channelId) == null
                || !data.configurePreferences(channelId, avatar, name)) {
            return false;
        }
        commit(player, stack, data);
        return true;
    }

    /**
     * The avatar must pass the message format check and, once normalized, name an existing non-air
     * item or be empty.
     */
    public static boolean configureAvatar(ServerPlayer player, UUID deviceId, UUID channelId,
            String avatar) {
        if (player.isSpectator() || !PagerMessage.validSenderAvatar(avatar)) {
            return false;
        }
        var selected = PagerMessage.normalizeSenderAvatar(avatar);
        if (!registeredSenderAvatar(selected)) {
            return false;
        }
        var stack = resolve(player, deviceId);
        if (stack.isEmpty()) {
            return false;
        }
        var data = PagerData.ensure(stack);
        if (data.channel(channelId) == null || !data.configureAvatar(channelId, selected)) {
            return false;
        }
        commit(player, stack, data);
        return true;
    }

    /**
     * Fails when the channel is missing or clearMessages reports nothing was cleared, so nothing
     * is committed then.
     */
    public static boolean clearMessages(ServerPlayer player, UUID deviceId, UUID channelId) {
        if (player.isSpectator()) {
            return false;
        }
        var stack = resolve(player, deviceId);
        if (stack.isEmpty()) {
            return false;
        }
        var data = PagerData.ensure(stack);
        if (data.channel(channelId) == null || !data.clearMessages(channelId)) {
            return false;
        }
        commit(player, stack, data);
        return true;
    }

    /**
     * Keeps the old signature, with no loop limit and no disc.
     */
    public static boolean configureRingtone(ServerPlayer player, UUID deviceId, UUID channelId,
            boolean enabled, int style, int intervalSeconds, int volume) {
        return configureRingtone(player, deviceId, channelId, enabled, style, intervalSeconds,
                volume, 0, "");
    }

    /**
     * Adds a disc and keeps the loop limit at 0.
     */
    public static boolean configureRingtone(ServerPlayer player, UUID deviceId, UUID channelId,
            boolean enabled, int style, int intervalSeconds, int volume, String disc) {
        return configureRingtone(player, deviceId, channelId, enabled, style, intervalSeconds,
                volume, 0, disc);
    }

    /**
     * Accepted ranges are style 0 to 3, interval 1 to 60 seconds, volume 0 to 100 and loops 0 to
     * 99. The disc must be empty or resolve to a jukebox song in the player's registries.
     */
    public static boolean configureRingtone(ServerPlayer player, UUID deviceId, UUID channelId,
            boolean enabled, int style, int intervalSeconds, int volume, int maxLoops,
            String disc) {
        if (player.isSpectator() || style < 0 || style > 3
                || intervalSeconds < 1 || maxLoops < 0 || maxLoops > 99
                || intervalSeconds > 60
                || volume < 0 || volume > 100
                || disc == null || !disc.isEmpty()
                        && PagerRingtones.discSong(disc, player.registryAccess()).isEmpty()) {
            return false;
        }
        var stack = resolve(player, deviceId);
        if (stack.isEmpty()) {
            return false;
        }
        var data = PagerData.ensure(stack);
        if (data.channel(channelId) == null || !data.configureRingtone(channelId, enabled, style,
                intervalSeconds, volume, maxLoops, disc)) {
            return false;
        }
        commit(player, stack, data);
        return true;
    }

    /**
     * Stores a phrase with no key mapping.
     */
    public static boolean putPhrase(ServerPlayer player, UUID deviceId, UUID channelId, int index,
            String value) {
        return putPhrase(player, deviceId, channelId, index, value, "");
    }

    /**
     * Index 0 to 31, raw text at most 256 code points, then cleaned and stripped; blank text is
     * refused. The index may equal the current phrase count, which appends: with 3 phrases, index
     * 3 is accepted and index 4 refused.
     */
    public static boolean putPhrase(ServerPlayer player, UUID deviceId, UUID channelId, int index,
            String value, String mapping) {
        if (player.isSpectator() || index < 0 || index >= 32 || value == null
                || value.codePointCount(0, value.length()) > 256
                || !PagerData.validMapping(mapping)) {
            return false;
        }
        var phrase = PagerMessage.clean(value, 256, true).strip();
        if (phrase.isEmpty()) {
            return false;
        }
        var stack = resolve(player, deviceId);
        if (stack.isEmpty()) {
            return false;
        }
        var data = PagerData.ensure(stack);
        var channel = data.channel(channelId);
        if (channel == null || index > channel.phrases().size()) {
            return false;
        }
        if (!data.setPhrase(channelId, index, phrase, mapping)) {
            return false;
        }
        commit(player, stack, data);
        return true;
    }

    /**
     * Unlike putPhrase, the index must name an existing phrase.
     */
    public static boolean removePhrase(ServerPlayer player, UUID deviceId, UUID channelId, int index) {
        if (player.isSpectator() || index < 0 || index >= 32) {
            return false;
        }
        var stack = resolve(player, deviceId);
        if (stack.isEmpty()) {
            return false;
        }
        var data = PagerData.ensure(stack);
        var channel = data.channel(channelId);
        if (channel == null || index >= channel.phrases().size()) {
            return false;
        }
        if (!data.removePhrase(channelId, index)) {
            return false;
        }
        commit(player, stack, data);
        return true;
    }


    /**
     * Quick actions only work on a pager the player actually holds. The player must be alive and
     * not spectating, with no other container open, and the resolved stack must be the main-hand
     * or offhand object itself.
     */
    static ItemStack resolveHeld(ServerPlayer player, UUID deviceId) {
        if (player.isSpectator() || !player.isAlive()
                || player.containerMenu != player.inventoryMenu) {
            return ItemStack.EMPTY;
        }
        var stack = resolve(player, deviceId);
        return !stack.isEmpty() && (stack == player.getMainHandItem()
                || stack == player.getOffhandItem())
                        ? stack
                        : ItemStack.EMPTY;
    }

    /**
     * Collects the distinct non-empty phrase mappings of all usable channels, in channel order,
     * for the held pager.
     */
    public static List<String> mappingKeys(ServerPlayer player, UUID deviceId) {
        var stack = resolveHeld(player, deviceId);
        if (stack.isEmpty()) {
            return List.of();
        }
        var keys = new LinkedHashSet<String>();
        for (var channel : PagerData.from(stack).channels()) {
            if (!AFNChannelApi.isUsable(channel.frequencies())) {
                continue;
            }
            for (var mapping : channel.phraseMappings()) {
                if (!mapping.isEmpty()) {
                    keys.add(mapping);
                }
            }
        }
        return List.copyOf(keys);
    }

    /**
     * Sends the phrase mapped to the input on every channel that has one and returns the phrases
     * that went out. The player may quick-send at most once per ten game ticks.
     */
    public static List<PagerQuickInputPackets.SentPhrase> sendMapped(ServerPlayer player,
            UUID deviceId, String input) {
        var stack = resolveHeld(player, deviceId);
        if (stack.isEmpty() || !PagerData.validMapping(input)) {
            return List.of();
        }
        var mapping = PagerData.normalizeMapping(input);
        if (mapping.isEmpty()) {
            return List.of();
        }
        var now = player.serverLevel().getGameTime();
        var previous = QUICK_SEND_TICKS.get(player);
        // Example: a send at tick 100 blocks ticks 100 to 109, and tick 110 is accepted. If the
        // stored tick is later than now, the check lets the send through.
        if (previous != null && now >= previous && now - previous < 10) {
            return List.of();
        }
        // The throttle is stamped before sending, so an input that matches no phrase still uses up
        // the window.
        QUICK_SEND_TICKS.put(player, now);
        var data = PagerData.from(stack);
        var sent = new ArrayList<PagerQuickInputPackets.SentPhrase>();
        for (var channel : data.channels()) {
            var phrase = channel.phraseForMapping(mapping);
            if (phrase.isEmpty() || !send(player, deviceId, channel.id(), phrase,
                    channel.includeAvatar(), channel.includeName())) {
                continue;
            }
            sent.add(new PagerQuickInputPackets.SentPhrase(
                    channel.name(), phrase, channel.defaultNameNumber()));
        }
        return List.copyOf(sent);
    }

    /**
     * Turns a channel's long signal on or off. The stored flag changes only when the endpoint's
     * registration ends up matching the request.
     */
    public static boolean setLongSignal(ServerPlayer player, UUID deviceId, UUID channelId,
            boolean enabled) {
        if (!mayModify(player)) {
            return false;
        }
        var stack = resolve(player, deviceId);
        if (stack.isEmpty()) {
            return false;
        }
        var data = PagerData.ensure(stack);
        var channel = data.channel(channelId);
        if (channel == null || !AFNChannelApi.isUsable(channel.frequencies())) {
            return false;
        }
        // ensureRuntime creates and reconciles endpoints, so a usable channel has a live endpoint
        // by the lookup below.
        var runtime = ensureRuntime(player, stack, data);
        // At most ten channels per device may hold a long signal; a channel that already has one
        // can still be re-enabled.
        if (enabled && !channel.longSignal()
                && data.channels().stream().filter(PagerData.Channel::longSignal).count() >= 10) {
            return false;
        }
        var live = runtime.channels.get(channelId);
        if (live == null) {
            return false;
        }
        // Enabling goes through the managed endpoint's installed long-signal request; disabling
        // uses the plain endpoint API.
        var registered = enabled
                ? ((ManagedChannelEndpoint) live.endpoint).requestInstalledLongSignal().registered()
                : live.endpoint.disableLongSignal().registered();
        if (registered != enabled) {
            return false;
        }
        channel.setLongSignal(enabled);
        data.changed();
        commit(player, stack, data);
        return true;
    }

    /**
     * Queues a text message on one channel and tries to dispatch it at once. It fails for
     * spectators, blank or badly formed text, unusable frequencies, a second send on the same
     * channel in one tick, or a full device queue.
     */
    public static boolean send(ServerPlayer player, UUID deviceId, UUID channelId, String text,
            boolean includeAvatar, boolean includeName) {
        if (player.isSpectator()) {
            return false;
        }
        var stack = resolve(player, deviceId);
        if (stack.isEmpty() || text == null || text.isBlank()
                || !PagerMessage.validWireText(text)) {
            return false;
        }
        var data = PagerData.ensure(stack);
        var channel = data.channel(channelId);
        if (channel == null || !AFNChannelApi.isUsable(channel.frequencies())) {
            return false;
        }
        var runtime = ensureRuntime(player, stack, data);
        var live = runtime.channels.get(channelId);
        var now = player.serverLevel().getGameTime();
        // At most one message per channel per tick, and a bounded queue per device.
        if (live == null || live.lastSentTick == now || runtime.queued >= MAX_DEVICE_PENDING) {
            return false;
        }
        // A stored avatar that no longer names a registered item is sent as empty.
        var senderAvatar = registeredSenderAvatar(channel.senderAvatar())
                ? channel.senderAvatar() : "";
        var message = PagerMessage.outgoing(player, text, includeAvatar, includeName,
                senderAvatar, now);
        var wire = message.wireText();
        if (!PagerMessage.validWireText(wire)) {
            return false;
        }
        // ChannelValue.text throws IllegalArgumentException for a value it will not carry;
        // checking here keeps such a message out of the queue.
        try {
            ChannelValue.text(wire);
        } catch (IllegalArgumentException exception) {
            return false;
        }
        // The sequence is incremented first, so every queued message gets a new number even if the
        // offer fails.
        if (!live.outgoing.offer(++messageSequence, message)) {
            return false;
        }
        runtime.queued++;
        WAITING.computeIfAbsent(player.getServer(), ignored -> new LinkedHashSet<>()).add(live);
        live.lastSentTick = now;
        // The chosen avatar and name options become the channel's saved preferences, and the
        // message joins this device's own history with the flag false, the value poll passes while
        // the screen is open.
        data.configurePreferences(channelId, includeAvatar, includeName);
        data.append(channelId, message, false);
        commit(player, stack, data);
        // Dispatching right away lets the pulse start this tick if nothing competes.
        dispatch(player.getServer());
        return true;
    }

    /**
     * Empty means no avatar and is allowed. Otherwise the text after the five-character "item:"
     * prefix must parse as a resource location of a registered item other than air.
     */
    private static boolean registeredSenderAvatar(String avatar) {
        if (avatar == null || avatar.isEmpty()) {
            return true;
        }
        if (!avatar.startsWith("item:")) {
            return false;
        }
        var id = ResourceLocation.tryParse(avatar.substring(5));
        return id != null && BuiltInRegistries.ITEM.containsKey(id)
                && BuiltInRegistries.ITEM.get(id) != Items.AIR;
    }


    /**
     * Dispatch from a send, without the receiver window that the end-of-tick dispatch passes.
     */
    private static void dispatch(MinecraftServer server) {
        dispatch(server, false);
    }

    /**
     * Starts at most one pulse per waiting channel, taking channels in order of their oldest
     * queued sequence. A channel is skipped while it is pulsing or competes with one in
     * TRANSMITTING, and its message stays queued.
     */
    private static void dispatch(MinecraftServer server, boolean postReceiverWindow) {
        var waiting = WAITING.get(server);
        if (waiting == null || waiting.isEmpty()) {
            return;
        }
        // Oldest queued message goes first.
        var candidates = waiting.stream().filter(candidate -> !candidate.outgoing.empty())
                .sorted(Comparator.comparingLong(candidate -> candidate.outgoing.first().sequence()))
                .toList();
        for (var live : candidates) {
            // Once a pulse starts, this channel lands in TRANSMITTING, so later candidates that
            // compete with it are blocked in this same loop.
            if (live.pulseUntil != 0L || blockedByPulse(server, live)) {
                continue;
            }
            var stack = live.stack();
            if (stack.isEmpty()) {
                continue;
            }
            var data = PagerData.ensure(stack);
            var channel = data.channel(live.endpoint.identity().channelId());
            // The message leaves the queue before the wire check, so a message that fails it is
            // dropped rather than retried.
            var message = live.outgoing.take().message();
            live.runtime.queued--;
            if (live.outgoing.empty()) {
                waiting.remove(live);
            }
            // A registered long signal stretches the pulse to PULSE_TICKS; otherwise it lasts one
            // tick.
            var duration = live.endpoint.longSignalStatus().registered() ? PULSE_TICKS : MESSAGE_PULSE_TICKS;
            var wire = message.wireText();
            if (!PagerMessage.validWireText(wire)) {
                continue;
            }
            startPulse(live, ChannelValue.text(wire), duration, postReceiverWindow);
            // The endpoint's transmission revision is stored on the channel, so a recreated
            // endpoint is initialized from it in reconcile.
            channel.setTransmissionRevision(live.endpoint.transmissionRevision());
            data.changed();
            live.runtime.commit(live.player, stack, data);
            // Every receiver on the server is polled right after the pulse starts, so it can read
            // the value before the next candidate transmits.
            pollAll(server);
        }
        if (waiting.isEmpty()) {
            WAITING.remove(server);
        }
    }

    /**
     * Clears any steady transmission, then emits a strength-15 pulse carrying the value. When the
     * endpoint reports the transmission is still pending, the duration is kept in
     * delayedPulseTicks and tickPulse restarts the clock once it goes out.
     */
    private static void startPulse(LiveChannel live, ChannelValue value, int duration,
            boolean postReceiverWindow) {
        live.endpoint.setTransmission(0, null);
        ((ManagedChannelEndpoint) live.endpoint).emitPulse(15, value, duration);
        live.pulseUntil = live.runtime.level(live.player).getGameTime() + duration;
        live.delayedPulseTicks = ((ManagedChannelEndpoint) live.endpoint).hasPendingTransmission()
                ? duration : 0;
        live.highWindowOffered = postReceiverWindow;
        TRANSMITTING.computeIfAbsent(live.server, ignored -> new LinkedHashSet<>()).add(live);
    }

    /**
     * Blocked when this channel is already transmitting or when any transmitting channel competes
     * with it.
     */
    private static boolean blockedByPulse(MinecraftServer server, LiveChannel live) {
        var active = TRANSMITTING.get(server);
        return active != null && (active.contains(live)
                || active.stream().anyMatch(other -> compete(server, live, other)));
    }

    // Two channels compete when one hears the other or some receiver hears both.
    private static boolean compete(MinecraftServer server, LiveChannel first, LiveChannel second) {
        // Direct case: either key accepts the other.
        if (first.key.accepts(second.key) || second.key.accepts(first.key)) {
            return true;
        }
        // Indirect case: any receiver channel on this server, carried, in a lectern or on a
        // placard, whose key accepts both channels. Such a receiver would hear two pulses at once.
        for (var player : PLAYERS.entrySet()) {
            if (player.getKey().getServer() != server) {
                continue;
            }
            for (var runtime : player.getValue().values()) {
                for (var receiver : runtime.channels.values()) {
                    if (receiver.key.accepts(first.key) && receiver.key.accepts(second.key)) {
                        return true;
                    }
                }
            }
        }
        for (var runtime : LECTERNS.values()) {
            if (runtime.lectern.getLevel().getServer() != server) {
                continue;
            }
            for (var receiver : runtime.channels.values()) {
                if (receiver.key.accepts(first.key) && receiver.key.accepts(second.key)) {
                    return true;
                }
            }
        }
        for (var runtime : PLACARDS.values()) {
            if (runtime.placard.getLevel().getServer() != server) {
                continue;
            }
            for (var receiver : runtime.channels.values()) {
                if (receiver.key.accepts(first.key) && receiver.key.accepts(second.key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ends a pulse and frees its slot in TRANSMITTING at once.
     */
    private static void release(LiveChannel live) {
        release(live, false);
    }

    /**
     * Ends a pulse. A channel that was emitting and is not detaching has every receiver polled
     * while the signal is still high and again after its strength drops to zero. With
     * reserveLowWindow the channel stays in TRANSMITTING until finishLowWindows runs at the start
     * of the next tick, so competitors wait one more tick.
     */
    private static void release(LiveChannel live, boolean reserveLowWindow) {
        var server = live.server;
        var emitting = live.pulseUntil != 0L;
        var observe = emitting && !live.runtime.detaching;
        if (observe) {
            pollAll(server);
        }
        if (emitting) {
            live.endpoint.setTransmittedStrength(0);
        }
        live.pulseUntil = 0L;
        live.delayedPulseTicks = 0;
        live.highWindowOffered = false;
        var active = TRANSMITTING.get(server);
        if (!reserveLowWindow && active != null && active.remove(live) && active.isEmpty()) {
            TRANSMITTING.remove(server);
        }
        if (observe) {
            pollAll(server);
        }
    }

    /**
     * Advances one channel's pulse each tick. A delayed pulse waits while the endpoint still has a
     * pending transmission, then restarts its full length from now. The first call after start
     * only sets highWindowOffered, and a later call at or after pulseUntil releases it with the
     * low window reserved: with pulseUntil 101, one call marks the window offered and the next
     * call at time 101 or later releases.
     */
    private static void tickPulse(LiveChannel live, long now) {
        if (live.pulseUntil == 0L) {
            return;
        }
        if (live.delayedPulseTicks > 0) {
            if (((ManagedChannelEndpoint) live.endpoint).hasPendingTransmission()) {
                return;
            }
            live.pulseUntil = now + live.delayedPulseTicks;
            live.delayedPulseTicks = 0;
            live.highWindowOffered = false;
        }
        if (live.highWindowOffered && now >= live.pulseUntil) {
            release(live, true);
        } else {
            live.highWindowOffered = true;
        }
    }

    /**
     * Runs first in each tick and drops channels released last tick with a reserved low window,
     * which lets competing channels dispatch again.
     */
    private static void finishLowWindows(MinecraftServer server) {
        var active = TRANSMITTING.get(server);
        if (active == null) {
            return;
        }
        active.removeIf(live -> live.pulseUntil == 0L);
        if (active.isEmpty()) {
            TRANSMITTING.remove(server);
        }
    }

    /**
     * Marks only the currently selected channel read.
     */
    public static boolean markRead(ServerPlayer player, UUID deviceId) {
        var stack = resolve(player, deviceId);
        if (stack.isEmpty()) {
            return false;
        }
        var data = PagerData.ensure(stack);
        data.markRead(data.selectedId());
        commit(player, stack, data);
        return true;
    }

    /**
     * Saves the data into the stack, then refreshes exactly one view: a lectern the player views,
     * a placard the player views, or otherwise the player's inventory menu plus a pager sync
     * packet.
     */
    private static void commit(ServerPlayer player, ItemStack stack, PagerData data) {
        data.save(stack);
        var lectern = PagerLectern.viewing(player, data.id());
        if (lectern != null) {
            PagerLectern.changed(lectern);
            return;
        }
        var placard = PagerPlacard.viewing(player, data.id());
        if (placard != null) {
            PagerPlacard.changed(placard);
            return;
        }
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        PagerPackets.sync(player);
    }


    /**
     * Installed runtimes are created on demand while the player views the lectern or placard. A
     * carried runtime is only looked up, so this returns null when inventoryTick has not created
     * one.
     */
    private static Runtime runtime(ServerPlayer player, UUID deviceId) {
        var lectern = PagerLectern.viewing(player, deviceId);
        if (lectern != null) {
            return LECTERNS.computeIfAbsent(lectern, Runtime::new);
        }
        var placard = PagerPlacard.viewing(player, deviceId);
        if (placard != null) {
            return PLACARDS.computeIfAbsent(placard, Runtime::new);
        }
        var devices = PLAYERS.get(player);
        return devices == null ? null : devices.get(deviceId);
    }

    /**
     * Gets or creates the runtime that matches how the player reaches the device, and reconciles
     * it with the data. When reconcile reports long signals that are no longer registered, those
     * flags are cleared on the caller's own data object too, so later changes by the caller keep
     * the correction before the commit.
     */
    private static Runtime ensureRuntime(ServerPlayer player, ItemStack stack, PagerData data) {
        var lectern = PagerLectern.viewing(player, data.id());
        var placard = lectern == null ? PagerPlacard.viewing(player, data.id()) : null;
        var runtime = lectern != null ? LECTERNS.computeIfAbsent(lectern, Runtime::new)
                : placard != null ? PLACARDS.computeIfAbsent(placard, Runtime::new)
                        : PLAYERS.computeIfAbsent(player, ignored -> new LinkedHashMap<>())
                                .computeIfAbsent(data.id(), ignored -> new Runtime());
        var corrected = runtime.reconcile(player, data);
        if (corrected != null) {
            for (var channel : data.channels()) {
                if (channel.longSignal() && !corrected.channel(channel.id()).longSignal()) {
                    channel.setLongSignal(false);
                    data.changed();
                }
            }
            commit(player, stack, data);
        }
        return runtime;
    }


    /**
     * Brings a pager in a lectern online on the server. A second installed copy of an identity is
     * forked, any carried runtime and holder entry for the identity are dropped, and a runtime
     * left over for a different device is detached before the new one reconciles.
     */
    public static void mount(LecternBlockEntity lectern) {
        if (!(lectern.getLevel() instanceof ServerLevel level) || !PagerLectern.isPager(lectern)) {
            return;
        }
        var data = PagerData.ensure(lectern.getBook());
        var installedIdentity = data.id();
        var clonedInstall = LECTERNS.keySet().stream().anyMatch(other -> other != lectern
                && PagerLectern.valid(other)
                && other.getLevel().getServer() == level.getServer()
                && PagerData.from(other.getBook()).id().equals(installedIdentity))
                || PLACARDS.keySet().stream().anyMatch(other -> PagerPlacard.valid(other)
                && other.getLevel().getServer() == level.getServer()
                && PagerData.from(other.getHeldItem()).id().equals(installedIdentity));
        if (clonedInstall) {
            data = data.fork();
            data.save(lectern.getBook());
            lectern.setChanged();
        }
        // The entries are copied because retirePreviousHolder can remove players from PLAYERS
        // while this loop runs.
        for (var player : List.copyOf(PLAYERS.entrySet())) {
            retirePreviousHolder(player.getKey(), data.id());
        }
        var holders = HOLDERS.get(level.getServer());
        if (holders != null) {
            holders.remove(data.id());
        }
        var existing = LECTERNS.get(lectern);
        // A different pager now sits in the same lectern, so the old device's endpoints are
        // detached before the runtime is rebuilt.
        if (existing != null && existing.mountedDeviceId != null
                && !existing.mountedDeviceId.equals(data.id())) {
            unmount(lectern);
        }
        var runtime = LECTERNS.computeIfAbsent(lectern, Runtime::new);
        runtime.mountedDeviceId = data.id();
        // Installed runtimes reconcile with no player; level and position come from the block.
        var corrected = runtime.reconcile(null, data);
        if (corrected != null) {
            runtime.commit(null, lectern.getBook(), corrected);
        }
    }

    /**
     * Detaches the lectern's endpoints and forgets its runtime; nothing happens when none is
     * mounted.
     */
    public static void unmount(LecternBlockEntity lectern) {
        var runtime = LECTERNS.remove(lectern);
        if (runtime != null) {
            runtime.detach();
        }
    }

    /**
     * Placard counterpart of the lectern mount, with the same fork, retire and remount steps.
     */
    public static void mount(PlacardBlockEntity placard) {
        if (!(placard.getLevel() instanceof ServerLevel level) || !PagerPlacard.isPager(placard)) {
            return;
        }
        var data = PagerData.ensure(placard.getHeldItem());
        var installedIdentity = data.id();
        var duplicatePlacement = LECTERNS.keySet().stream().anyMatch(lectern -> PagerLectern.valid(lectern)
                && lectern.getLevel().getServer() == level.getServer()
                && PagerData.from(lectern.getBook()).id().equals(installedIdentity))
                || PLACARDS.keySet().stream().anyMatch(other -> other != placard
                && PagerPlacard.valid(other)
                && other.getLevel().getServer() == level.getServer()
                && PagerData.from(other.getHeldItem()).id().equals(installedIdentity));
        if (duplicatePlacement) {
            data = data.fork();
            data.save(placard.getHeldItem());
            PagerPlacard.changed(placard);
        }
        for (var player : List.copyOf(PLAYERS.entrySet())) {
            retirePreviousHolder(player.getKey(), data.id());
        }
        var holders = HOLDERS.get(level.getServer());
        if (holders != null) {
            holders.remove(data.id());
        }
        var existing = PLACARDS.get(placard);
        if (existing != null && existing.mountedDeviceId != null
                && !existing.mountedDeviceId.equals(data.id())) {
            unmount(placard);
        }
        var runtime = PLACARDS.computeIfAbsent(placard, Runtime::new);
        runtime.mountedDeviceId = data.id();
        var corrected = runtime.reconcile(null, data);
        if (corrected != null) {
            runtime.commit(null, placard.getHeldItem(), corrected);
        }
    }

    /**
     * Detaches the placard's endpoints and forgets its runtime.
     */
    public static void unmount(PlacardBlockEntity placard) {
        var runtime = PLACARDS.remove(placard);
        if (runtime != null) {
            runtime.detach();
        }
    }

    /**
     * Keeps PLACARDS in step with the block: it mounts when a pager appears and unmounts when the
     * held item stops being one.
     */
    public static void placardTick(PlacardBlockEntity placard) {
        if (PagerPlacard.isPager(placard)) {
            if (!PLACARDS.containsKey(placard)) {
                mount(placard);
            }
        } else if (PLACARDS.containsKey(placard)) {
            unmount(placard);
        }
    }

    /**
     * Polls receptions on every runtime of one server. Each is reconciled first when its stored
     * revision has changed, and installed runtimes are remounted when their item's identity
     * changed. Maps are copied before iteration because mount, unmount and commit can change them
     * during the pass.
     */
    private static void pollAll(MinecraftServer server) {
        for (var player : List.copyOf(PLAYERS.entrySet())) {
            if (player.getKey().getServer() != server) {
                continue;
            }
            for (var device : List.copyOf(player.getValue().entrySet())) {
                var stack = resolve(player.getKey(), device.getKey());
                // Detaching runtimes are skipped so release during detach cannot feed receptions
                // back into them.
                if (stack.isEmpty() || device.getValue().detaching) {
                    continue;
                }
                var current = PagerData.from(stack);
                if (device.getValue().revision != current.revision()) {
                    var corrected = device.getValue().reconcile(player.getKey(), current);
                    if (corrected != null) {
                        commit(player.getKey(), stack, corrected);
                    }
                }
                device.getValue().poll(player.getKey(), stack);
            }
        }
        for (var entry : List.copyOf(LECTERNS.entrySet())) {
            var lectern = entry.getKey();
            var runtime = entry.getValue();
            if (!PagerLectern.valid(lectern) || lectern.getLevel().getServer() != server
                    || runtime.detaching) {
                continue;
            }
            var data = PagerData.from(lectern.getBook());
            if (runtime.mountedDeviceId != null
                    && !runtime.mountedDeviceId.equals(data.id())) {
                unmount(lectern);
                mount(lectern);
                continue;
            }
            if (runtime.revision != data.revision()) {
                var corrected = runtime.reconcile(null, data);
                if (corrected != null) {
                    runtime.commit(null, lectern.getBook(), corrected);
                }
            }
            runtime.poll(null, lectern.getBook());
        }
        for (var entry : List.copyOf(PLACARDS.entrySet())) {
            var placard = entry.getKey();
            var runtime = entry.getValue();
            if (!PagerPlacard.valid(placard) || placard.getLevel().getServer() != server
                    || runtime.detaching) {
                continue;
            }
            var data = PagerData.from(placard.getHeldItem());
            if (runtime.mountedDeviceId != null
                    && !runtime.mountedDeviceId.equals(data.id())) {
                unmount(placard);
                mount(placard);
                continue;
            }
            if (runtime.revision != data.revision()) {
                var corrected = runtime.reconcile(null, data);
                if (corrected != null) {
                    runtime.commit(null, placard.getHeldItem(), corrected);
                }
            }
            runtime.poll(null, placard.getHeldItem());
        }
    }

    /**
     * Per tick: free reserved low windows, service lecterns, then placards, then carried devices,
     * then dispatch waiting messages with the receiver window. Every 100 server ticks, holders
     * that left or dropped their pager are pruned.
     */
    private static void onTick(ServerTickEvent.Post event) {
        finishLowWindows(event.getServer());
        for (var entry : List.copyOf(LECTERNS.entrySet())) {
            var lectern = entry.getKey();
            // Entries from other servers or from unloaded levels are left alone.
            if (lectern.getLevel() == null || lectern.getLevel().getServer() != event.getServer()) {
                continue;
            }
            var runtime = entry.getValue();
            // A lectern that no longer holds a valid pager has its runtime removed.
            if (!PagerLectern.valid(lectern)) {
                unmount(lectern);
                continue;
            }
            var data = PagerData.from(lectern.getBook());
            // The book's identity changed under the same lectern, so the runtime is rebuilt for
            // the new device.
            if (runtime.mountedDeviceId != null && !runtime.mountedDeviceId.equals(data.id())) {
                unmount(lectern);
                mount(lectern);
                continue;
            }
            if (runtime.revision != data.revision()) {
                var corrected = runtime.reconcile(null, data);
                if (corrected != null) {
                    runtime.commit(null, lectern.getBook(), corrected);
                }
            }
            // Pulse timing uses the game time of the lectern's own level.
            var now = lectern.getLevel().getGameTime();
            for (var channel : runtime.channels.values()) {
                tickPulse(channel, now);
            }
            runtime.poll(null, lectern.getBook());
            // ring reads the data again because poll may just have committed new messages.
            runtime.ring(null, PagerData.from(lectern.getBook()), now);
        }
        for (var entry : List.copyOf(PLACARDS.entrySet())) {
            var placard = entry.getKey();
            if (placard.getLevel() == null
                    || placard.getLevel().getServer() != event.getServer()) {
                continue;
            }
            var runtime = entry.getValue();
            if (!PagerPlacard.valid(placard)) {
                unmount(placard);
                continue;
            }
            var data = PagerData.from(placard.getHeldItem());
            if (runtime.mountedDeviceId != null
                    && !runtime.mountedDeviceId.equals(data.id())) {
                unmount(placard);
                mount(placard);
                continue;
            }
            if (runtime.revision != data.revision()) {
                var corrected = runtime.reconcile(null, data);
                if (corrected != null) {
                    runtime.commit(null, placard.getHeldItem(), corrected);
                }
            }
            var now = placard.getLevel().getGameTime();
            for (var channel : runtime.channels.values()) {
                tickPulse(channel, now);
            }
            runtime.poll(null, placard.getHeldItem());
            runtime.ring(null, PagerData.from(placard.getHeldItem()), now);
        }
        for (var playerEntry : List.copyOf(PLAYERS.entrySet())) {
            var player = playerEntry.getKey();
            if (player.getServer() != event.getServer()) {
                continue;
            }
            var now = player.serverLevel().getGameTime();
            for (var it = playerEntry.getValue().entrySet().iterator(); it.hasNext();) {
                var device = it.next();
                var runtime = device.getValue();
                var stack = resolve(player, device.getKey());
                // The device no longer resolves for this player (moved, duplicated or owned by
                // another holder), or the player is gone, so its endpoints are detached.
                if (stack.isEmpty() || player.isRemoved()) {
                    runtime.detach();
                    it.remove();
                    continue;
                }
                var data = PagerData.from(stack);
                // Idle pagers, with nothing unread and no usable channel, keep no endpoints.
                if (!eligible(stack, data)) {
                    runtime.detach();
                    it.remove();
                    continue;
                }
                if (runtime.revision != data.revision()) {
                    var corrected = runtime.reconcile(player, data);
                    if (corrected != null) {
                        commit(player, stack, corrected);
                    }
                }
                // Carried endpoints follow the player every ten ticks.
                if (now % 10L == 0L && !runtime.channels.isEmpty()) {
                    ManagedChannelEndpoint.moveTogether(runtime.channels.values().stream()
                            .map(live -> live.endpoint).toList(),
                            player.serverLevel(), player.blockPosition());
                }
                for (var channel : runtime.channels.values()) {
                    tickPulse(channel, now);
                }
                runtime.poll(player, stack);
                runtime.ring(player, PagerData.from(stack), now);
            }
            // Players left with no devices are dropped.
            if (playerEntry.getValue().isEmpty()) {
                PLAYERS.remove(player);
            }
        }
        // This dispatch passes postReceiverWindow, so pulses started here begin with
        // highWindowOffered already set.
        dispatch(event.getServer(), true);

        if (event.getServer().getTickCount() % 100 == 0) {
            var holders = HOLDERS.get(event.getServer());
            if (holders != null) {
                holders.entrySet().removeIf(holder -> holder.getValue().isRemoved()
                        || !holdsIdentity(holder.getValue(), holder.getKey()));
                if (holders.isEmpty()) {
                    HOLDERS.remove(event.getServer());
                }
            }
        }
    }

    /**
     * Detaches all of a player's carried runtimes and removes every holder entry that points at
     * this player entity.
     */
    private static void clear(ServerPlayer player) {
        var devices = PLAYERS.remove(player);
        if (devices != null) {
            devices.values().forEach(Runtime::detach);
        }
        var holders = HOLDERS.get(player.getServer());
        if (holders != null) {
            holders.values().removeIf(holder -> holder == player);
            if (holders.isEmpty()) {
                HOLDERS.remove(player.getServer());
            }
        }
    }

    /**
     * Logout also drops the quick-send throttle.
     */
    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            QUICK_SEND_TICKS.remove(player);
            clear(player);
        }
    }

    /**
     * The original entity is replaced on respawn, so its runtimes are detached; the new entity is
     * a different key in the identity maps.
     */
    private static void onClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    /**
     * Endpoints were created in the old level, so the carried runtimes are dropped and
     * inventoryTick builds new ones in the new level.
     */
    private static void onDimensionChanged(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    /**
     * Unmounts installed pagers and clears players that belong to the stopping server, then drops
     * its per-server queues, holders and throttle entries.
     */
    private static void onStopping(ServerStoppingEvent event) {
        for (var lectern : List.copyOf(LECTERNS.keySet())) {
            if (lectern.getLevel() != null && lectern.getLevel().getServer() == event.getServer()) {
                unmount(lectern);
            }
        }
        for (var placard : List.copyOf(PLACARDS.keySet())) {
            if (placard.getLevel() != null && placard.getLevel().getServer() == event.getServer()) {
                unmount(placard);
            }
        }
        for (var player : List.copyOf(PLAYERS.keySet())) {
            if (player.getServer() == event.getServer()) {
                clear(player);
            }
        }
        WAITING.remove(event.getServer());
        TRANSMITTING.remove(event.getServer());
        HOLDERS.remove(event.getServer());
        QUICK_SEND_TICKS.keySet().removeIf(owner -> owner.getServer() == event.getServer());
    }

    /**
     * State for one device: at most one of lectern and placard is set, and neither is set for a
     * carried pager. It owns the live channel endpoints, ringtone schedules and the count of
     * queued messages.
     */
    private static final class Runtime {
        private final LecternBlockEntity lectern;
        private final PlacardBlockEntity placard;
        /**
         * Identity of the device this installed runtime was mounted for; comparing it each tick
         * detects a swapped item.
         */
        private UUID mountedDeviceId;

        private Runtime() {
            this.lectern = null;
            this.placard = null;
        }

        private Runtime(LecternBlockEntity lectern) {
            this.lectern = lectern;
            this.placard = null;
        }

        private Runtime(PlacardBlockEntity placard) {
            this.lectern = null;
            this.placard = placard;
        }

        private boolean installed() {
            return lectern != null || placard != null;
        }

        /**
         * The player may be null only for installed runtimes; a carried runtime follows the
         * player's current level.
         */
        private ServerLevel level(ServerPlayer player) {
            if (lectern != null) {
                return (ServerLevel) lectern.getLevel();
            }
            if (placard != null) {
                return (ServerLevel) placard.getLevel();
            }
            return player.serverLevel();
        }

        private BlockPos position(ServerPlayer player) {
            if (lectern != null) {
                return lectern.getBlockPos();
            }
            if (placard != null) {
                return placard.getBlockPos();
            }
            return player.blockPosition();
        }

        /**
         * Installed devices save into the block's item and notify the block; carried devices use
         * the service commit, which also syncs the player.
         */
        private void commit(ServerPlayer player, ItemStack stack, PagerData data) {
            if (!installed()) {
                PagerService.commit(player, stack, data);
                return;
            }
            data.save(stack);
            if (lectern != null) {
                PagerLectern.changed(lectern);
            } else {
                PagerPlacard.changed(placard);
            }
        }

        /**
         * Live endpoints keyed by channel id, in insertion order.
         */
        private final Map<UUID, LiveChannel> channels = new LinkedHashMap<>();
        private final Map<UUID, PagerRingtoneSchedule> ringSchedules = new LinkedHashMap<>();
        private final Map<UUID, DiscPlayback> discPlaybacks = new LinkedHashMap<>();
        /**
         * Owner and device from the latest ring call, so stopDisc can address a stop packet even
         * when called from detach.
         */
        private ServerPlayer ringtoneOwner;
        private UUID ringtoneDevice;
        /**
         * Revision of the data last reconciled; tick and poll paths reconcile whenever the stored
         * revision differs.
         */
        private long revision = -1L;
        /**
         * Messages queued across all channels; send increments it, dispatch and discardPending
         * decrement it, and send checks it against MAX_DEVICE_PENDING.
         */
        private int queued;
        /**
         * Set while reconcile runs, because reconcile calls release, which polls all runtimes and
         * could otherwise re-enter reconcile on this one.
         */
        private boolean reconciling;
        /**
         * Set once by detach and never cleared; reconcile, poll passes and release observation
         * skip a detaching runtime.
         */
        private boolean detaching;

        // Brings live endpoints in line with the stored channels; returns corrected data or null.
        private PagerData reconcile(ServerPlayer player, PagerData data) {
            // Returns null without changes while already reconciling or detaching.
            if (reconciling || detaching) {
                return null;
            }
            reconciling = true;
            try {
                PagerData corrected = null;
                // Ringtone schedules of deleted channels are discarded.
                ringSchedules.keySet().removeIf(id -> data.channel(id) == null);
                var channels = this.channels.entrySet().iterator();
                while (channels.hasNext()) {
                    var entry = channels.next();
                    var configuration = data.channel(entry.getKey());
                    // An endpoint is closed when its channel was deleted or its frequencies
                    // changed to an unusable pair. It leaves the map only once close took effect,
                    // otherwise the next reconcile tries again.
                    if (configuration == null || !configuration.frequencies().equals(entry.getValue().frequencies)
                            && !AFNChannelApi.isUsable(configuration.frequencies())) {
                        var live = entry.getValue();
                        live.discardPending();
                        PagerService.release(live);
                        live.endpoint.close();
                        if (entry.getValue().endpoint.closed()) {
                            channels.remove();
                        }
                    }
                }
                // Second pass: create endpoints for usable channels that lack one and retune those
                // whose frequencies changed.
                for (var channel : data.channels()) {
                    var live = this.channels.get(channel.id());
                    var frequencyChanged = live == null || !channel.frequencies().equals(live.frequencies);
                    if (frequencyChanged && !AFNChannelApi.isUsable(channel.frequencies())) {
                        continue;
                    }
                    if (live == null) {
                        // New endpoints transceive at the runtime's level and position under the
                        // device and channel identity. Carried ones keep the player, and installed
                        // ones store null.
                        var endpoint = AFNChannelApi.createEndpoint(level(player), position(player),
                                channel.frequencies(), ChannelMode.TRANSCEIVE,
                                new ChannelIdentity(data.id(), channel.id()));
                        ((ManagedChannelEndpoint) endpoint).setLongSignalDeviceNameKey("item.create_afn.channel_pager");
                        live = new LiveChannel(endpoint, installed() ? null : player, data.id(), this);
                        ((ManagedChannelEndpoint) endpoint)
                                .initializeTransmissionRevision(channel.transmissionRevision());
                        this.channels.put(channel.id(), live);
                        // The long signal is restored before attach so it is in place when the
                        // endpoint joins the network.
                        if (channel.longSignal()) {
                            endpoint.restoreLongSignal();
                        }
                        endpoint.attach();
                    } else if (frequencyChanged) {
                        live.discardPending();
                        PagerService.release(live);
                        live.endpoint.setFrequencies(channel.frequencies());
                    }
                    // The delivery tracker is reset and the key recompiled from the two
                    // frequencies, because compete matches channels by key.
                    if (frequencyChanged) {
                        live.deliveries.reset();
                        var frequencies = channel.frequencies();
                        live.key = AFNKey.compile(Couple.create(
                                RedstoneLinkNetworkHandler.Frequency.of(frequencies.first()),
                                RedstoneLinkNetworkHandler.Frequency.of(frequencies.second())));
                        live.frequencies = channel.frequencies();
                    }
                    // A stored long-signal flag the endpoint could not register is cleared in a
                    // copy that the caller commits, leaving the passed data untouched.
                    if (channel.longSignal() && !live.endpoint.longSignalStatus().registered()) {
                        if (corrected == null) {
                            corrected = data.copy();
                        }
                        corrected.channel(channel.id()).setLongSignal(false);
                        corrected.changed();
                    }
                }
                // The corrected copy's revision is recorded when there is one, so the commit of
                // that copy does not trigger another reconcile.
                revision = corrected == null ? data.revision() : corrected.revision();
                return corrected;
            } finally {
                reconciling = false;
            }
        }

        /**
         * Plays ringtones for channels with unread messages, ringtone enabled and volume above
         * zero. Disc ringtones go through a per-channel disc schedule that starts or stops client
         * playback. Note ringtones go through a ringtone schedule that decides when the next chime
         * is due.
         */
        private void ring(ServerPlayer player, PagerData data, long now) {
            ringtoneOwner = player;
            ringtoneDevice = data.id();
            // Disc playback for deleted channels is stopped and removed.
            for (var obsolete = discPlaybacks.entrySet().iterator(); obsolete.hasNext(); ) {
                var entry = obsolete.next();
                if (data.channel(entry.getKey()) != null) {
                    continue;
                }
                stopDisc(entry.getKey(), entry.getValue());
                obsolete.remove();
            }
            for (var channel : data.channels()) {
                var schedule = ringSchedules.get(channel.id());
                var audible = channel.unread() > 0 && channel.ringtoneEnabled()
                        && channel.ringtoneVolume() > 0;
                var discPlayback = discPlaybacks.get(channel.id());
                // Playback stops when the channel falls silent or its disc setting changes; a new
                // one may start below.
                if (discPlayback != null
                        && (!audible || !discPlayback.disc.equals(channel.ringtoneDisc()))) {
                    stopDisc(channel.id(), discPlayback);
                    discPlaybacks.remove(channel.id());
                    discPlayback = null;
                }
                if (audible && !channel.ringtoneDisc().isEmpty()) {
                    if (schedule != null) {
                        // While a disc rings, the note schedule is reset, so it starts fresh if
                        // the channel switches back to notes.
                        schedule.reset();
                    }
                    if (discPlayback == null) {
                        var song = PagerRingtones.discSong(channel.ringtoneDisc(),
                                level(player).registryAccess());
                        // A disc id that no longer resolves to a song plays nothing.
                        if (song.isEmpty()) {
                            continue;
                        }
                        discPlayback = new DiscPlayback(
                                channel.ringtoneDisc(), song.get().value());
                        discPlaybacks.put(channel.id(), discPlayback);
                    }
                    switch (discPlayback.schedule.update(now, channel.ringtoneVolume(),
                            channel.unread(), channel.ringtoneIntervalSeconds(),
                            discPlayback.song.lengthInTicks(), channel.ringtoneMaxLoops())) {
                        case START -> playDisc(player, data.id(), channel.id(),
                                discPlayback.song.soundEvent().value(),
                                channel.ringtoneVolume());
                        case STOP -> stopPlayback(player, data.id(), channel.id());
                        default -> {
                        }
                    }
                    continue;
                }
                // Note schedules are created lazily, only once the channel becomes audible.
                if (schedule == null) {
                    if (!audible) {
                        continue;
                    }
                    schedule = new PagerRingtoneSchedule();
                    ringSchedules.put(channel.id(), schedule);
                }
                if (!schedule.due(now, channel.unread(), audible,
                        channel.ringtoneIntervalSeconds(), channel.ringtoneVolume(),
                        channel.ringtoneMaxLoops())) {
                    continue;
                }
                // Style 1 is chime, 2 pling, 3 bit, and 0 or any other value is bell.
                var sound = switch (channel.ringtoneStyle()) {
                    case 1 -> SoundEvents.NOTE_BLOCK_CHIME.value();
                    case 2 -> SoundEvents.NOTE_BLOCK_PLING.value();
                    case 3 -> SoundEvents.NOTE_BLOCK_BIT.value();
                    default -> SoundEvents.NOTE_BLOCK_BELL.value();
                };
                // A carried pager plays only to its holder; an installed one plays at the block
                // for anyone nearby. Volume 40 becomes 0.4, and the pitch is 1.5.
                if (!installed()) {
                    player.playNotifySound(sound, SoundSource.PLAYERS,
                            channel.ringtoneVolume() / 100.0f, 1.5f);
                } else {
                    level(player).playSound(null, position(player), sound, SoundSource.BLOCKS,
                            channel.ringtoneVolume() / 100.0f, 1.5f);
                }
            }
        }

        /**
         * Reads each endpoint's reception, accepting each delivery once through the channel's
         * tracker, and appends other devices' messages to a copy of the data. The copy is
         * committed once at the end. Messages count as unread unless a matching pager screen is
         * open.
         */
        private void poll(ServerPlayer player, ItemStack stack) {
            var cached = PagerData.from(stack);
            PagerData updated = null;
            Boolean screenOpen = null;
            for (var entry : channels.entrySet()) {
                var channel = cached.channel(entry.getKey());
                var live = entry.getValue();
                if (channel == null) {
                    continue;
                }
                var reception = live.endpoint.reception();
                if (!live.deliveries.accept(reception, cached.id())) {
                    continue;
                }
                var received = reception.value().orElse(null);
                // Ignore this device's own transmissions.
                if (received == null || cached.id().equals(received.originDeviceId())) {
                    continue;
                }
                var message = PagerMessage.parse(ChannelValue.asText(received.value()),
                        level(player).getGameTime());
                // Whether the screen is open is worked out once per poll, only when a message
                // arrives.
                if (screenOpen == null) {
                    // Carried pager: the holder's open menu is this pager's. Installed pager: some
                    // player in the level has a pager menu for this device open through this very
                    // lectern or placard.
                    screenOpen = !installed()
                            ? player.containerMenu instanceof PagerMenu menu
                                    && menu.pagerId().equals(cached.id()) && menu.stillValid(player)
                            : level(null).players().stream().anyMatch(viewer -> {
                                var viewerMenu = viewer.containerMenu;
                                return viewerMenu instanceof PagerMenu otherMenu
                                        && otherMenu.pagerId().equals(cached.id())
                                        && (lectern != null
                                                ? PagerLectern.viewing(viewer, cached.id()) == lectern
                                                : PagerPlacard.viewing(viewer, cached.id()) == placard);
                            });
                }
                if (updated == null) {
                    // The copy is made on the first message, so polls with nothing new commit
                    // nothing.
                    updated = cached.copy();
                }
                updated.append(entry.getKey(), message, !screenOpen);
                AFNAdvancements.pagerMessage(player);
            }
            if (updated != null) {
                commit(player, stack, updated);
            }
        }

        /**
         * The detaching flag is set first, so the release calls below skip receiver polling and
         * other passes ignore this runtime. Disc playback stops, then each endpoint loses its
         * queue, pulse and transmission before it is detached.
         */
        private void detach() {
            detaching = true;
            discPlaybacks.forEach(this::stopDisc);
            discPlaybacks.clear();
            for (var live : channels.values()) {
                live.discardPending();
                PagerService.release(live);
                live.endpoint.setTransmission(0, null);
                live.endpoint.detach();
            }
            channels.clear();
            ringSchedules.clear();
        }

        /**
         * A stop packet goes out only when the schedule reports that it was playing and a device
         * has been recorded.
         */
        private void stopDisc(UUID channel, DiscPlayback playback) {
            if (playback.schedule.stop() && ringtoneDevice != null) {
                stopPlayback(ringtoneOwner, ringtoneDevice, channel);
            }
        }

        /**
         * Carried pagers send the playback packet to the holder; installed ones send it at the
         * block position.
         */
        private void playDisc(ServerPlayer player, UUID device, UUID channel,
                SoundEvent sound, int volume) {
            if (!installed()) {
                PagerRingtonePackets.play(player, device, channel, sound, volume);
            } else {
                PagerRingtonePackets.playAt(level(null), position(null), device, channel, sound, volume);
            }
        }

        private void stopPlayback(ServerPlayer player, UUID device, UUID channel) {
            if (!installed()) {
                PagerRingtonePackets.stop(player, device, channel);
            } else {
                PagerRingtonePackets.stopAt(level(null), position(null), device, channel);
            }
        }
    }

    /**
     * A disc ringtone in progress: the disc id it was started for, the resolved song and its own
     * schedule.
     */
    private static final class DiscPlayback {
        private final String disc;
        private final JukeboxSong song;
        private final PagerDiscSchedule schedule = new PagerDiscSchedule();

        private DiscPlayback(String disc, JukeboxSong song) {
            this.disc = disc;
            this.song = song;
        }
    }

    /**
     * One channel's live endpoint together with its outgoing queue, delivery tracker and pulse
     * state. player is null for installed devices, and server is fixed from the runtime's level at
     * creation.
     */
    private static final class LiveChannel {
        private final ChannelEndpoint endpoint;
        private final ServerPlayer player;
        private final UUID deviceId;
        private final Runtime runtime;
        private final MinecraftServer server;
        private final PagerOutgoingQueue outgoing = new PagerOutgoingQueue();
        /**
         * Compiled from the channel's two frequencies in reconcile; compete compares channels by
         * it.
         */
        private AFNKey key;
        private ChannelFrequencyPair frequencies;
        private final PagerReceptionTracker deliveries = new PagerReceptionTracker();
        /**
         * Game time when the pulse may end; 0 means no pulse is running.
         */
        private long pulseUntil;
        /**
         * Pulse length still owed while the endpoint's transmission is pending; 0 when the clock
         * is already running.
         */
        private int delayedPulseTicks;
        /**
         * True once the pulse has survived at least one tickPulse, which release requires.
         */
        private boolean highWindowOffered;
        /**
         * Starts at Long.MIN_VALUE so the first send never matches the once-per-tick check.
         */
        private long lastSentTick = Long.MIN_VALUE;

        private LiveChannel(ChannelEndpoint endpoint, ServerPlayer player, UUID deviceId,
                Runtime runtime) {
            this.endpoint = endpoint;
            this.player = player;
            this.deviceId = deviceId;
            this.runtime = runtime;
            this.server = runtime.level(player).getServer();
        }

        /**
         * Installed devices read the block's item, or EMPTY when the block is no longer valid;
         * carried devices resolve through the player.
         */
        private ItemStack stack() {
            if (runtime.lectern != null) {
                return PagerLectern.valid(runtime.lectern)
                        ? runtime.lectern.getBook()
                        : ItemStack.EMPTY;
            }
            if (runtime.placard != null) {
                return PagerPlacard.valid(runtime.placard)
                        ? runtime.placard.getHeldItem()
                        : ItemStack.EMPTY;
            }
            return PagerService.resolve(player, deviceId);
        }

        /**
         * The runtime's queue count drops by this channel's queue size before the queue is
         * cleared, and the channel leaves WAITING, removing the server entry once it is empty.
         */
        private void discardPending() {
            runtime.queued -= outgoing.size();
            outgoing.clear();
            var waiting = PagerService.WAITING.get(server);
            if (waiting != null && waiting.remove(this) && waiting.isEmpty()) {
                PagerService.WAITING.remove(server);
            }
        }
    }

    /**
     * Eligibility cached against the PagerData instance it was computed from.
     */
    private record Eligibility(PagerData data, boolean active) {
    }
}

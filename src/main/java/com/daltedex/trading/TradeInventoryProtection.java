/*
 * Locks a storage block behind a trade counter to the counter's owner, with claims kept in
 * TradeWarehouseClaims for the level. Counters change claims through toggle, reconcile, release
 * and the destroy methods, and every lookup goes through ownerOf, which widens a position to the
 * whole double chest or vault via members. Non-owners are stopped by cancelling their right-clicks
 * and by guard's wrapper, which refuses extraction while locked holds. Code run inside authorized
 * sees nothing as locked. LEVELS keeps unsaved per-level state: the last breaker and which
 * counters were announced this tick.
 */
package com.daltedex.trading;

import com.daltedex.trading.counter.TradeCounterBlockEntity;
import com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "create_afn")
public final class TradeInventoryProtection {
    /**
     * Entries are created lazily by computeIfAbsent and removed only by unload.
     */
    private static final Map<ServerLevel, Protection> LEVELS = new HashMap<>();
    /**
     * TRUE only for the duration of an authorized call on this thread.
     */
    private static final ThreadLocal<Boolean> AUTHORIZED = new ThreadLocal<>();

    private TradeInventoryProtection() {}

    /**
     * A nested call finds the flag set and runs directly, so only the outermost call clears it, in
     * a finally so an exception still restores locking.
     */
    public static <T> T authorized(Supplier<T> action) {
        if (Boolean.TRUE.equals(AUTHORIZED.get())) return action.get();
        AUTHORIZED.set(true);
        try {
            return action.get();
        } finally {
            AUTHORIZED.remove();
        }
    }

    /**
     * Returns false off the server, for an unowned counter, or when another owner holds the rear.
     * A rear held by the same owner is released together with every other claim on that warehouse,
     * even claims from other counters.
     */
    public static boolean toggle(TradeCounterBlockEntity counter, Player player) {
        if (!(counter.getLevel() instanceof ServerLevel level) || counter.owner() == null) return false;
        BlockPos rear = counter.rearPosition();
        TradeWarehouseClaims data = TradeWarehouseClaims.get(level);
        TradeWarehouseClaims.Claim current = ownerOf(level, rear);
        if (current == null) {
            claim(level, data, counter);
        } else if (!current.owner().equals(counter.owner())) {
            player.displayClientMessage(Component.translatable("gui.create_afn.trading.rear_claimed"), true);
            return false;
        } else {
            releaseWarehouse(level, data, rear);
        }
        return true;
    }

    /**
     * A stored claim whose rear or owner no longer matches the counter is dropped and its old rear
     * invalidated. With legacyLock, an owned counter then claims its rear only if no claim covers
     * it yet.
     */
    public static void reconcile(TradeCounterBlockEntity counter, boolean legacyLock) {
        if (!(counter.getLevel() instanceof ServerLevel level)) return;
        TradeWarehouseClaims data = TradeWarehouseClaims.get(level);
        TradeWarehouseClaims.Claim prior = data.byCounter.get(counter.getBlockPos());
        BlockPos rear = counter.rearPosition();
        if (prior != null && (!prior.rear().equals(rear) || !prior.owner().equals(counter.owner()))) {
            data.release(prior);
            invalidate(level, prior.rear());
        }
        if (legacyLock && counter.owner() != null && ownerOf(level, rear) == null) claim(level, data, counter);
    }

    /**
     * Removes only this counter's own claim; other claims on the warehouse stay.
     */
    public static void release(TradeCounterBlockEntity counter) {
        if (!(counter.getLevel() instanceof ServerLevel level)) return;
        TradeWarehouseClaims data = TradeWarehouseClaims.get(level);
        TradeWarehouseClaims.Claim claim = data.byCounter.get(counter.getBlockPos());
        if (claim == null) return;
        data.release(claim);
        invalidate(level, claim.rear());
    }

    private static void claim(ServerLevel level, TradeWarehouseClaims data, TradeCounterBlockEntity counter) {
        BlockPos rear = counter.rearPosition();
        List<BlockPos> members = members(level, rear);
        // The first member is stored as the container: the lower-sorted double-chest half or the
        // vault's controller origin, which claimsAt uses when the controller's chunk is unloaded.
        data.claim(rear, members.getFirst(), counter.getBlockPos(), counter.owner(), counter.ownerName());
        invalidate(level, rear);
    }

    private static void releaseWarehouse(ServerLevel level, TradeWarehouseClaims data, BlockPos rear) {
        // Releases every claim on any block of the warehouse, not only the one keyed at rear.
        for (TradeWarehouseClaims.Claim claim : claimsAt(level, rear, data)) data.release(claim);
        invalidate(level, rear);
    }

    public static void unload(ServerLevel level) {
        LEVELS.remove(level);
    }

    /**
     * Does not consider who is asking; any claim locks every caller outside authorized.
     */
    public static boolean locked(ServerLevel level, BlockPos pos) {
        return !Boolean.TRUE.equals(AUTHORIZED.get()) && ownerOf(level, pos) != null;
    }

    /**
     * A null owner passes only when the rear is unclaimed, since equals against null is false.
     */
    public static boolean canUseRear(ServerLevel level, BlockPos pos, @Nullable UUID owner) {
        TradeWarehouseClaims.Claim claim = ownerOf(level, pos);
        return claim == null || claim.owner().equals(owner);
    }

    public static boolean ownedRear(ServerLevel level, BlockPos pos, @Nullable UUID owner) {
        TradeWarehouseClaims.Claim claim = ownerOf(level, pos);
        return claim != null && claim.owner().equals(owner);
    }

    // The earliest claim on any block of the warehouse wins.
    @Nullable
    private static TradeWarehouseClaims.Claim ownerOf(ServerLevel level, BlockPos pos) {
        TradeWarehouseClaims data = TradeWarehouseClaims.get(level);
        // Skips expanding the warehouse when the level has no claims.
        if (data.byRear.isEmpty()) return null;
        TradeWarehouseClaims.Claim first = null;
        for (TradeWarehouseClaims.Claim claim : claimsAt(level, pos, data)) {
            // Example: a double chest claimed with order 3 on one half and 7 on the other returns
            // the order 3 claim.
            if (first == null || claim.order() < first.order()) first = claim;
        }
        return first;
    }

    /**
     * Can return several claims, for example one per double-chest half.
     */
    private static List<TradeWarehouseClaims.Claim> claimsAt(ServerLevel level, BlockPos pos,
            TradeWarehouseClaims data) {
        List<BlockPos> members = members(level, pos);
        ArrayList<TradeWarehouseClaims.Claim> found = new ArrayList<>();
        for (BlockPos member : members) {
            TradeWarehouseClaims.Claim claim = data.byRear.get(member);
            if (claim != null) found.add(claim);
        }
        // A vault part whose controller chunk is unloaded: match claims by their stored container position.
        if (members.size() == 1
                && level.hasChunkAt(pos)
                && level.getBlockEntity(pos) instanceof ItemVaultBlockEntity vault
                && (!vault.isController() && !level.hasChunkAt(vault.getController()))) {
            for (TradeWarehouseClaims.Claim claim : data.byRear.values()) {
                // Claims keyed at pos itself were added above, so they are skipped here.
                if (!pos.equals(claim.rear()) && vault.getController().equals(claim.container())) found.add(claim);
            }
        }
        return found;
    }

    /**
     * Follows every claim change so capability caches for each block of the warehouse are rebuilt
     * with the new lock state.
     */
    private static void invalidate(ServerLevel level, BlockPos pos) {
        for (BlockPos member : members(level, pos)) level.invalidateCapabilities(member);
    }

    /**
     * Falls back to just pos when its chunk is unloaded, it is a single block, or the vault
     * controller cannot be reached.
     */
    private static List<BlockPos> members(ServerLevel level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) return List.of(pos);
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos partner = pos.relative(ChestBlock.getConnectedDirection(state));
            // Sorted so both halves give the same list and the same first element.
            return pos.compareTo(partner) < 0 ? List.of(pos, partner) : List.of(partner, pos);
        }
        if (level.getBlockEntity(pos) instanceof ItemVaultBlockEntity part) {
            BlockPos origin = part.getController();
            if (level.hasChunkAt(origin) && level.getBlockEntity(origin) instanceof ItemVaultBlockEntity controller) {
                int width = controller.getWidth();
                int length = controller.getHeight();
                boolean alongX =
                        controller.getMainConnectionAxis() == Direction.Axis.X;
                // The connection axis gets length, the other two width. Example: width 2, length 3
                // along X from (10,64,20) spans to (12,65,21), twelve positions; immutable copies
                // are needed because the stream reuses one mutable position.
                return BlockPos.betweenClosedStream(
                        origin,
                        origin.offset(
                                (alongX ? length : width) - 1,
                                width - 1,
                                (alongX ? width : length) - 1)
                ).map(BlockPos::immutable).toList();
            }
        }
        return List.of(pos);
    }

    public static IItemHandler guard(ServerLevel level, BlockPos pos, IItemHandler handler) {
        // Wraps only if locked at call time; the wrapper rechecks on each extraction.
        return locked(level, pos) ? new GuardedInventory(level, pos.immutable(), handler) : handler;
    }

    /**
     * High priority cancels the click early. Only non-owners are blocked, and only when the
     * clicked block is itself storage.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void preventOpening(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        TradeWarehouseClaims.Claim claim = ownerOf(level, event.getPos());
        if (claim != null && !event.getEntity().getUUID().equals(claim.owner())
                && isWarehouse(level, event.getPos())) {
            event.setCanceled(true);
            event.getEntity().displayClientMessage(
                    Component.translatable("gui.create_afn.trading.access_denied"), true);
        }
    }

    /**
     * Keeps only the latest breaker per level; destroyRear uses it only for the same position and
     * game tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void rememberBreaker(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (ownerOf(level, event.getPos()) != null && isWarehouse(level, event.getPos())) {
            LEVELS.computeIfAbsent(level, unused -> new Protection()).breaker =
                    new Breaker(event.getPos(), event.getPlayer().getDisplayName(), level.getGameTime());
        }
    }

    /**
     * The claim is read before clearing and releasing, since ownerOf finds nothing afterwards.
     */
    public static void destroyRear(ServerLevel level, BlockPos pos) {
        TradeWarehouseClaims.Claim claim = ownerOf(level, pos);
        if (claim == null || !isWarehouse(level, pos)) return;
        Protection protection = LEVELS.computeIfAbsent(level, unused -> new Protection());
        Breaker breaker = protection.breaker;
        // Example: a break recorded at tick 500 names the player when this runs at tick 500 for
        // that position; otherwise the environment is named.
        Component actor = breaker != null && breaker.tick == level.getGameTime()
                && breaker.pos.equals(pos) ? breaker.name : null;
        // Consumed so it cannot name the breaker of a later destruction.
        if (actor != null) protection.breaker = null;
        clearRear(level, pos);
        releaseWarehouse(level, TradeWarehouseClaims.get(level), pos);
        announce(level, claim.counter(), claim.ownerName(), pos, actor);
    }

    /**
     * Needs an owned counter with destroyStorage true. If this counter's claim wins on its rear,
     * the warehouse is emptied and all its claims released; if an earlier claim wins, only this
     * counter's claim is dropped and contents stay. No broadcast when the owner breaks their own
     * counter.
     */
    public static void destroyCounter(TradeCounterBlockEntity counter, @org.jetbrains.annotations.Nullable Player player) {
        if (!(counter.getLevel() instanceof ServerLevel level)
                || counter.owner() == null || !counter.destroyStorage()) return;
        TradeWarehouseClaims claims = TradeWarehouseClaims.get(level);
        TradeWarehouseClaims.Claim claim = claims.byCounter.get(counter.getBlockPos());
        if (claim != null) {
            if (claim.equals(ownerOf(level, claim.rear()))) {
                clearRear(level, claim.rear());
                releaseWarehouse(level, claims, claim.rear());
            } else {
                release(counter);
            }
        }
        if (player == null || !counter.owner().equals(player.getUUID())) {
            // The counter position is both the dedupe key and the device whose name is shown.
            announce(level, counter.getBlockPos(), counter.ownerName(), counter.getBlockPos(),
                    player == null ? null : player.getDisplayName());
        }
    }

    private static boolean isWarehouse(ServerLevel level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) return false;
        BlockEntity entity = level.getBlockEntity(pos);
        // Any block entity exposing an item handler, on the null side or any face, counts; the
        // lookups run inside authorized so locked reports false meanwhile.
        return entity instanceof Container || entity instanceof ItemVaultBlockEntity || (entity != null
                && authorized(() -> {
            if (level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null) != null) return true;
            for (Direction side : Direction.values()) {
                if (level.getCapability(Capabilities.ItemHandler.BLOCK, pos, side) != null) return true;
            }
            return false;
        }));
    }

    private static void clearRear(ServerLevel level, BlockPos rear) {
        if (!level.hasChunkAt(rear)) return;
        // Runs inside authorized so the lock does not block its own clearing. Non-vault,
        // non-container blocks try each face only when the null-side handler is absent.
        authorized(() -> {
            for (BlockPos member : members(level, rear)) {
                if (!level.hasChunkAt(member)) continue;
                if (level.getBlockEntity(member) instanceof ItemVaultBlockEntity vault) {
                    clearHandler(vault.getInventoryOfBlock());
                    vault.setChanged();
                } else if (level.getBlockEntity(member) instanceof Container container) {
                    container.clearContent();
                    container.setChanged();
                } else {
                    IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, member, null);
                    if (handler == null) {
                        for (Direction side : Direction.values()) {
                            clearHandler(level.getCapability(Capabilities.ItemHandler.BLOCK, member, side));
                        }
                    } else {
                        clearHandler(handler);
                    }
                }
            }
            return null;
        });
    }

    /**
     * Modifiable handlers get each slot set empty; others get one Integer.MAX_VALUE extraction per
     * non-empty slot, leaving whatever the handler refuses.
     */
    private static void clearHandler(@org.jetbrains.annotations.Nullable IItemHandler handler) {
        if (handler == null) return;
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            if (handler instanceof IItemHandlerModifiable modifiable) {
                modifiable.setStackInSlot(slot, ItemStack.EMPTY);
            } else if (!handler.getStackInSlot(slot).isEmpty()) {
                handler.extractItem(slot, Integer.MAX_VALUE, false);
            }
        }
    }

    /**
     * At most one message per counter position per game tick, so a warehouse and its counter
     * destroyed in the same tick announce once.
     */
    private static void announce(ServerLevel level, BlockPos counter, String ownerName, BlockPos device,
            @org.jetbrains.annotations.Nullable Component actor) {
        Protection data = LEVELS.computeIfAbsent(level, unused -> new Protection());
        long tick = level.getGameTime();
        if (data.broadcastTick != tick) {
            data.broadcastTick = tick;
            data.broadcasts.clear();
        }
        if (!data.broadcasts.add(counter)) return;
        Component source = actor == null ? Component.translatable("gui.create_afn.trading.environment") : actor;
        Component owner = Component.literal(ownerName);
        Component deviceName = level.getBlockState(device).getBlock().getName();
        level.getServer().getPlayerList().broadcastSystemMessage(
                Component.translatable("gui.create_afn.trading.destroyed", source, owner, deviceName), false);
    }

    private static final class Protection {
        private final Set<BlockPos> broadcasts = new HashSet<>();
        /**
         * Long.MIN_VALUE makes the first announce in a level reset the set.
         */
        private long broadcastTick = Long.MIN_VALUE;
        private Breaker breaker;
    }

    private record Breaker(BlockPos pos, Component name, long tick) {}

    /**
     * Reads return copies so callers cannot alter real stacks, inserts pass through, and
     * extraction returns empty while locked still holds.
     */
    private record GuardedInventory(ServerLevel level, BlockPos pos, IItemHandler target) implements IItemHandler {
        @Override public int getSlots() { return target.getSlots(); }
        @Override public ItemStack getStackInSlot(int slot) { return target.getStackInSlot(slot).copy(); }
        @Override public int getSlotLimit(int slot) { return target.getSlotLimit(slot); }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return target.isItemValid(slot, stack); }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return target.insertItem(slot, stack, simulate);
        }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return locked(level, pos) ? ItemStack.EMPTY : target.extractItem(slot, amount, simulate);
        }
    }
}

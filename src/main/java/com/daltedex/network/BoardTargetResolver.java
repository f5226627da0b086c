/*
 * Turns a client-supplied board target into the board stack it names plus a callback that writes
 * an edited stack back, returning null whenever the target cannot be used. Inventory targets read
 * a player slot and write back through the inventory menu. Menu targets are resolved by
 * MenuBoardSessions. Block targets need build permission, a loaded chunk, reach and a read check
 * specific to the block before a frequency slot is exposed. Callers read ResolvedTarget.stack and
 * apply edits through ResolvedTarget.update.
 */
package com.daltedex.network;

import com.daltedex.AFNItems;
import com.daltedex.block.entity.TicketingDeviceBlockEntity;
import com.daltedex.compat.propulsion.PropulsionFrequencySlots;
import com.daltedex.security.BlockFrequencySlots;
import com.daltedex.security.TerminalSecurity;
import com.daltedex.trading.cashregister.CashRegisterBlockEntity;
import com.daltedex.trading.counter.TradeCounterBlockEntity;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/** Server-authoritative resolution of authenticated and registered board targets. */
public final class BoardTargetResolver {
    /**
     * Squared so it compares directly with distanceToSqr: 64.0 is an 8-block reach.
     */
    private static final double MAX_BLOCK_EDIT_DISTANCE_SQUARED = 8 * 8.0;

    private BoardTargetResolver() {}

    public static ResolvedTarget resolve(ServerPlayer player, BoardTarget target) {
        if (target.kind() == BoardTarget.Kind.INVENTORY) {
            int slot = target.inventorySlot();
            // An out-of-range index from the client gives null before getItem is called.
            if (slot < 0 || slot >= player.getInventory().getContainerSize()) return null;
            ItemStack stack = player.getInventory().getItem(slot);
            if (!AFNItems.isBoard(stack)) {
                // The board may have moved; follow it only when exactly one other slot holds a board.
                int unique = uniqueBoardSlot(player, slot);
                // With no other board, or several, unique is -1 and the requested slot is kept as
                // it is.
                if (unique >= 0) {
                    slot = unique;
                    stack = player.getInventory().getItem(slot);
                }
            }
            // Copied into a final local because the lambda cannot capture the reassigned slot
            // variable.
            final int resolvedSlot = slot;
            // The updater writes the slot it resolved and broadcasts the inventory menu to the
            // client, always returning true.
            return new ResolvedTarget(stack, null, null, updated -> {
                player.getInventory().setItem(resolvedSlot, updated);
                player.inventoryMenu.broadcastChanges();
                return true;
            });
        }
        if (target.kind() == BoardTarget.Kind.MENU) {
            MenuBoardSessions.Resolution menu = MenuBoardSessions.resolve(player, target);
            if (menu == null) return null;
            return new ResolvedTarget(menu.stack(), null, menu, updated -> {
                menu.update(updated);
                return true;
            });
        }
        // Inventory and menu targets skip this check; only block targets require that the player
        // may build.
        if (!player.mayBuild()) return null;
        return resolveBlock(player, target);
    }

    /**
     * Runs its checks in order: link protocol present, chunk loaded, within reach, then
     * block-specific read permission; any failure returns null.
     */
    static ResolvedTarget resolveBlock(ServerPlayer player, BoardTarget target) {
        BoardTarget.BlockLink protocol = target.blockLink();
        if (protocol == null) return null;
        ServerLevel level = player.serverLevel();
        BlockPos pos = target.blockPos();
        // Refuses unloaded chunks so neither the projection nor the lookup forces a chunk load;
        // chunk coordinates are block coordinates shifted right by 4, so x 37 gives chunk 2.
        if (!level.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) return null;
        // Create links are measured from the block centre; other protocols take their point from
        // AFNLinkRange.projectedCenter.
        Vec3 targetPoint = protocol == BoardTarget.BlockLink.CREATE
                ? pos.getCenter()
                : AFNLinkRange.projectedCenter(level, pos);
        if (player.distanceToSqr(targetPoint) > MAX_BLOCK_EDIT_DISTANCE_SQUARED) return null;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // These specific block entities are matched before the generic link lookup, so their own
        // slot accessors and permission checks apply instead.
        if (protocol == BoardTarget.BlockLink.CREATE
                && blockEntity instanceof TradeCounterBlockEntity counter) {
            // firstSlot true selects slot 0, false selects slot 1.
            int counterSlot = target.firstSlot() ? 0 : 1;
            if (!counter.mayReadFrequency(player, counterSlot)) return null;
            return new ResolvedTarget(counter.installedFrequency(counterSlot), counter.frequencyLink(), null,
                    updated -> counter.editFrequency(player, counterSlot, updated));
        }
        if (protocol == BoardTarget.BlockLink.CREATE
                && blockEntity instanceof CashRegisterBlockEntity register) {
            if (!register.mayReadBoard(player)) return null;
            int registerSlot = target.firstSlot() ? 0 : 1;
            return new ResolvedTarget(register.board(registerSlot), null, null,
                    updated -> register.editBoard(player, registerSlot, updated));
        }
        if (protocol == BoardTarget.BlockLink.CREATE
                && blockEntity instanceof TicketingDeviceBlockEntity device
                && device.kind().hasExternalFrequencyPair()) {
            if (!player.mayBuild() || !device.canRead(player.getUUID())) return null;
            int extraSlot = target.firstSlot() ? 0 : 1;
            return new ResolvedTarget(device.frequencyBoard(extraSlot), device.externalFrequencyLink(), null,
                    updated -> device.editFrequencyBoard(player, extraSlot, updated));
        }
        // Generic path: frequency slots come from Create's LinkBehaviour, or from
        // PropulsionFrequencySlots for other protocols.
        BlockFrequencySlots slots;
        if (protocol == BoardTarget.BlockLink.CREATE) {
            LinkBehaviour behaviour = BlockEntityBehaviour.get(blockEntity, LinkBehaviour.TYPE);
            slots = behaviour == null ? null : BlockFrequencySlots.of(behaviour);
        } else {
            slots = PropulsionFrequencySlots.find(blockEntity, protocol);
        }
        // A block without link slots, or a player denied read access to the link, gives null.
        if (slots == null || !TerminalSecurity.canReadTerminal(slots.link(), player.getUUID())) return null;
        boolean first = target.firstSlot();
        // Reads the stack now installed in the chosen half of the link's network key.
        ItemStack current = slots.link().getNetworkKey().get(first).getStack();
        // An empty stack clears the slot through setFrequency; a non-empty one goes through
        // TerminalSecurity.updateBoardData.
        return new ResolvedTarget(current, slots.link(), null, updated -> updated.isEmpty()
                ? slots.setFrequency(first, updated)
                : TerminalSecurity.updateBoardData(slots, first, updated));
    }

    /**
     * Returns the only board slot other than ignoredSlot, or -1 for none or several; with boards
     * in slots 3 and 7 it returns -1 on reaching slot 7.
     */
    private static int uniqueBoardSlot(ServerPlayer player, int ignoredSlot) {
        int found = -1;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (slot == ignoredSlot || !AFNItems.isBoard(player.getInventory().getItem(slot))) continue;
            if (found >= 0) return -1;
            found = slot;
        }
        return found;
    }

    /** The validated stack plus the live authority whose installed identity was verified. */
    public record ResolvedTarget(ItemStack stack, IRedstoneLinkable link, MenuBoardSessions.Resolution menu,
                                 Predicate<ItemStack> updater) {
        /**
         * Inventory and menu updaters always return true; block updaters return what the block's
         * edit method reports.
         */
        public boolean update(ItemStack updated) {
            return updater.test(updated);
        }
    }
}

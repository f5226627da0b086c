/*
 * Screens Create's ghost-item submit packet on the server before its handler runs, ruling on
 * submissions that place, keep or remove an authentication board. Terminal and mailbox menus, and
 * ghost slots that map to no usable menu slot, are refused outright. Submissions with no auth
 * board on either side pass. For an auth board already in the slot, resubmitting the same board
 * needs read access. Clearing it needs slot write permission, except in a schedule editor. Placing
 * a different auth board is allowed only in schedule ghost slots 0 and 1, and only when
 * scheduleContainsReadableBoard vouches for it.
 */
package com.daltedex.mixin;

import com.daltedex.AFNItems;
import com.daltedex.data.BoardData;
import com.daltedex.menu.LogisticsMailboxMenu;
import com.daltedex.menu.PortableMapTerminalMenu;
import com.daltedex.menu.StockMailboxMenu;
import com.daltedex.network.MenuBoardAccess;
import com.daltedex.network.ScheduleBoardEdits;
import com.daltedex.trading.train.DynamicStationInstruction;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.trains.schedule.Schedule;
import com.simibubi.create.content.trains.schedule.ScheduleEntry;
import com.simibubi.create.content.trains.schedule.ScheduleMenu;
import com.simibubi.create.content.trains.schedule.condition.RedstoneLinkCondition;
import com.simibubi.create.content.trains.schedule.condition.ScheduleWaitCondition;
import com.simibubi.create.foundation.gui.menu.GhostItemMenu;
import com.simibubi.create.foundation.gui.menu.GhostItemSubmitPacket;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GhostItemSubmitPacket.class, remap = false)
public abstract class GhostItemSubmitPacketMixin {
    @Inject(method = "handle", at = @At("HEAD"), cancellable = true)
    private void dalteDex$rejectUntrustedAuthenticationBoard(ServerPlayer player, CallbackInfo ci) {
        // Packets for players without an open ghost-item menu are left to the normal handler.
        if (!(player.containerMenu instanceof GhostItemMenu<?> menu)) return;
        // Terminal and mailbox menus never accept ghost submissions through this packet
        if (menu instanceof PortableMapTerminalMenu || menu instanceof LogisticsMailboxMenu
                || menu instanceof StockMailboxMenu) {
            ci.cancel();
            return;
        }
        GhostItemSubmitPacket packet = (GhostItemSubmitPacket) (Object) this;
        int slot = packet.slot();
        int menuSlot = MenuBoardAccess.menuSlotForGhost(menu, slot);
        // Cancels when the ghost slot has no menu slot, or 36 + slot falls past the menu's slot
        // list: slot 2 in a 38-slot menu gives 38 >= 38 and is refused.
        if (menuSlot < 0 || 36 + slot >= menu.slots.size()) { ci.cancel(); return; }
        ItemStack current = menu.ghostInventory.getStackInSlot(slot);
        // From here on, at least one of the submitted item and the current item is an auth board.
        if (!AFNItems.isAuthBoard(packet.item()) && !AFNItems.isAuthBoard(current)) return;
        // Resubmitting the same auth board needs only read access to the board already present.
        // Clearing it needs write access, as a click on its slot does, except in a schedule
        // editor, whose screen clears and refills its ghost slots as each entry is opened.
        if (AFNItems.isAuthBoard(current)
                && (packet.item().isEmpty() || ItemStack.isSameItemSameComponents(packet.item(), current))) {
            // Clearing outside a schedule menu checks write permission on the resolved slot; a
            // null SlotInfo ends in cancellation. In a schedule menu, clearing falls to the read
            // check below, as a resubmission does.
            if (packet.item().isEmpty() && !(menu instanceof ScheduleMenu)) {
                MenuBoardAccess.SlotInfo info = MenuBoardAccess.resolveGhost(menu, menuSlot);
                if (info != null && MenuBoardAccess.authenticationPermissions(info, player.getUUID()).canWrite()) return;
            } else if (BoardData.from(current).canRead(player.getUUID())) return;
            // Reached when the needed permission is missing.
            ci.cancel(); return;
        }
        // A new auth board, possibly replacing another one, is accepted only through the schedule
        // check.
        if (AFNItems.isAuthBoard(packet.item())
                && scheduleContainsReadableBoard(menu, slot, packet.item(), player)) return;
        // Every other case involving an auth board is refused.
        if (AFNItems.isAuthBoard(packet.item()) || AFNItems.isAuthBoard(current)) ci.cancel();
    }

    /**
     * Decides whether a candidate auth board may enter schedule ghost slot 0 or 1. The player must
     * be able to read the board. The board must also be among the schedule edits, be a manageable
     * board in the player's inventory, or match a slot item stored in the schedule.
     */
    private static boolean scheduleContainsReadableBoard(GhostItemMenu<?> menu, int slot,
                                                         ItemStack candidate, ServerPlayer player) {
        // Menus other than a schedule, a schedule without a content holder, and slots outside 0..1
        // never qualify.
        if (!(menu instanceof ScheduleMenu schedule) || schedule.contentHolder == null || slot < 0 || slot > 1)
            return false;
        // Any RuntimeException while reading the board or parsing the schedule ends in false, so
        // failures refuse rather than allow.
        try {
            BoardData board = BoardData.from(candidate);
            if (!board.canRead(player.getUUID())) return false;
            if (ScheduleBoardEdits.contains(schedule, candidate)) return true;
            // A manageable board the player carries is accepted directly; otherwise it must already be
            // part of the stored schedule
            if ((board.owner().isEmpty() || board.canManageAcl(player.getUUID()))
                    && ScheduleBoardEdits.hasInventoryBoard(player, candidate)) return true;
            CompoundTag data = schedule.contentHolder.getOrDefault(AllDataComponents.TRAIN_SCHEDULE,
                    new CompoundTag());
            // An absent schedule component gives the empty default tag, and nothing can match it.
            if (data.isEmpty()) return false;
            Schedule parsed = Schedule.fromTag(player.registryAccess(), data);
            // The slot index picks which item of each dynamic station instruction or redstone link
            // condition is compared, by item and components.
            for (ScheduleEntry entry : parsed.entries) {
                if (entry.instruction instanceof DynamicStationInstruction dynamic
                        && ItemStack.isSameItemSameComponents(dynamic.getItem(slot), candidate)) return true;
                for (List<ScheduleWaitCondition> column : entry.conditions)
                    for (ScheduleWaitCondition condition : column)
                        if (condition instanceof RedstoneLinkCondition link
                                && ItemStack.isSameItemSameComponents(link.getItem(slot), candidate))
                            return true;
            }
        } catch (RuntimeException ignored) {}
        return false;
    }
}

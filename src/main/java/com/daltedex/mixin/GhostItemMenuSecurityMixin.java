/*
 * Guards clicks in Create ghost-item menus that involve authentication boards or
 * installation-locked boards. A refused click is cancelled, and an action-bar message is shown.
 * First, a shift-click on a non-ghost slot holding an auth board is refused. Ghost slots resolved
 * through MenuBoardAccess then pass through checks in order: build rights, cloning, write
 * permission, installation lock, and for a carried auth board the ACL and bind permission. Any
 * path that returns without deny leaves the click to proceed normally.
 */
package com.daltedex.mixin;

import com.daltedex.AFNItems;
import com.daltedex.data.BoardData;
import com.daltedex.network.MenuBoardAccess;
import com.simibubi.create.foundation.gui.menu.GhostItemMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GhostItemMenu.class, remap = false)
public abstract class GhostItemMenuSecurityMixin {
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void dalteDex$protectAuthenticationSlots(int slotId, int dragType, ClickType clickType,
                                                      Player player, CallbackInfo ci) {
        GhostItemMenu<?> menu = (GhostItemMenu<?>) (Object) this;
        // Clicks on a menu the player does not have open are not guarded here.
        if (player.containerMenu != menu) return;
        // resolveGhost returning null marks a non-ghost slot; the bounds check keeps slots.get
        // from throwing on ids such as -999, the outside-click id.
        if (clickType == ClickType.QUICK_MOVE && slotId >= 0 && slotId < menu.slots.size()
                && MenuBoardAccess.resolveGhost(menu, slotId) == null
                && AFNItems.isAuthBoard(menu.slots.get(slotId).getItem())) {
            deny(player, "message.create_afn.terminal_locked", ci);
            return;
        }
        MenuBoardAccess.SlotInfo info = MenuBoardAccess.resolveGhost(menu, slotId);
        if (info == null) return;
        ItemStack current = info.stack(), carried = menu.getCarried();
        // Ghost clicks where neither the slot nor the cursor holds an auth board, and the slot
        // board is not locked, are left alone.
        if (!BoardData.isInstallationLocked(current) && !AFNItems.isAuthBoard(current)
                && !AFNItems.isAuthBoard(carried)) return;
        if (player.isSpectator() || !player.mayBuild()) {
            deny(player, "message.create_afn.terminal_locked", ci);
            return;
        }
        // Copying an auth board with a clone click is refused, even for players who may build.
        if (clickType == ClickType.CLONE && AFNItems.isAuthBoard(current)) {
            deny(player, "message.create_afn.terminal_locked", ci);
            return;
        }
        if (AFNItems.isAuthBoard(current) && !MenuBoardAccess.authenticationPermissions(info, player.getUUID()).canWrite()) {
            deny(player, "message.create_afn.terminal_locked", ci);
            return;
        }
        // Past the earlier checks, a locked board permits only CLONE and THROW; other click types
        // get the fixed-board message instead.
        if (BoardData.isInstallationLocked(current) && clickType != ClickType.CLONE
                && clickType != ClickType.THROW) {
            deny(player, "message.create_afn.auth_board_fixed", ci);
            return;
        }
        if (AFNItems.isAuthBoard(carried)) {
            BoardData incoming = BoardData.from(carried);
            // An owned carried board requires ACL management rights, and an unowned one skips that
            // check; either way the slot must grant bind permission.
            if ((incoming.owner().isPresent() && !incoming.canManageAcl(player.getUUID()))
                    || !MenuBoardAccess.authenticationPermissions(info, player.getUUID()).canBind()) {
                deny(player, "message.create_afn.terminal_locked", ci);
            }
        }
    }

    /**
     * The true flag shows the message on the action bar rather than in chat, then cancels the
     * click.
     */
    private static void deny(Player player, String message, CallbackInfo ci) {
        player.displayClientMessage(Component.translatable(message), true);
        ci.cancel();
    }
}

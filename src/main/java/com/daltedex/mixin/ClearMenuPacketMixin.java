/*
 * Screens Create's clear-menu request on the server before it empties a ghost-item menu.
 * MenuBoardAccess decides whether the player may clear it; refused requests get an action-bar
 * message, a full resync of the menu, and cancellation of the original handler.
 */
package com.daltedex.mixin;

import com.daltedex.network.MenuBoardAccess;
import com.simibubi.create.foundation.gui.menu.ClearMenuPacket;
import com.simibubi.create.foundation.gui.menu.GhostItemMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ClearMenuPacket.class, remap = false)
public abstract class ClearMenuPacketMixin {

    @Inject(method = "handle", at = @At("HEAD"), cancellable = true)
    private void dalteDex$authorizeAuthenticationClear(ServerPlayer player, CallbackInfo ci) {
        if (player.containerMenu instanceof GhostItemMenu<?> menu) {
            MenuBoardAccess.ClearDecision decision =
                    MenuBoardAccess.authorizeClear(menu, player.getUUID());
            // By Java precedence this reads as: not allowed, or (allowed but containing
            // authentication while the player is a spectator or may not build).
            if (!decision.allowed()
                    || decision.containsAuthentication()
                    && (player.isSpectator() || !player.mayBuild())) {
                // DENY_LOCKED gets its own message; every other refusal, including the spectator
                // or build case, uses the locked-terminal message.
                player.displayClientMessage(Component.translatable(
                        decision == MenuBoardAccess.ClearDecision.DENY_LOCKED
                                ? "message.create_afn.auth_board_fixed"
                                : "message.create_afn.terminal_locked"), true);
                // Resending the full state puts back any ghost slots the client already cleared
                // locally.
                menu.broadcastFullState();
                ci.cancel();
            }
        }
    }
}

/*
 * Adds a method to ClientComputerInput, exposed through CcUtf8ClientInputAccess, that sends one
 * Unicode code point to the server as a CHAR key event for the computer menu this input is bound
 * to.
 */
package com.daltedex.compat.computercraft.utf8;

import com.daltedex.compat.computercraft.utf8support.CcUtf8ClientInputAccess;

import dan200.computercraft.client.gui.ClientComputerInput;
import dan200.computercraft.client.network.ClientNetworking;
import dan200.computercraft.shared.network.server.KeyEventServerMessage;

import net.minecraft.world.inventory.AbstractContainerMenu;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = ClientComputerInput.class, remap = false)
public class ClientComputerInputMixin implements CcUtf8ClientInputAccess {
    @Shadow
    @Final
    private AbstractContainerMenu menu;

    @Override
    public void dalteDex$sendCodePoint(int codePoint) {
        // Values outside the Unicode range, NUL, CR and LF are dropped without sending. For
        // example, 0x110000 fails isValidCodePoint.
        if (!Character.isValidCodePoint(codePoint) || codePoint == 0 || codePoint == '\r' || codePoint == '\n')
            return;
        // Lone surrogate halves (U+D800 to U+DFFF) are never sent. A supplementary character such
        // as 0x1F600 must arrive as its whole code point.
        if (codePoint >= Character.MIN_SURROGATE && codePoint <= Character.MAX_SURROGATE) return;

        ClientNetworking.sendToServer(new KeyEventServerMessage(this.menu, KeyEventServerMessage.Action.CHAR, codePoint));
    }
}

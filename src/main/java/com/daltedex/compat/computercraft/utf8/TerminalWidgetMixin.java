/*
 * Hooks the client terminal widget so extended characters reach the computer and appear on screen.
 * Typed characters above 0xFF, and clipboard text containing such characters, are sent to the
 * extended input methods instead of the widget's own handling. An input method focus object is
 * created lazily and kept in step with widget focus, and after the normal render an overlay is
 * drawn at the widget's inner origin.
 */
package com.daltedex.compat.computercraft.utf8;

import com.daltedex.compat.computercraft.utf8support.CcUtf8;
import com.daltedex.compat.computercraft.utf8support.CcUtf8ClientRender;
import com.daltedex.compat.computercraft.utf8support.CcUtf8ImeCompat;
import com.daltedex.compat.computercraft.utf8support.CcUtf8UserInputAccess;

import dan200.computercraft.client.gui.widgets.TerminalWidget;
import dan200.computercraft.core.input.UserComputerInput;
import dan200.computercraft.core.terminal.Terminal;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TerminalWidget.class, remap = false)
public abstract class TerminalWidgetMixin {
    @Shadow @Final private Terminal terminal;
    @Shadow @Final private UserComputerInput computerInput;
    @Shadow @Final private int innerX;
    @Shadow @Final private int innerY;
    /**
     * Created on first focus and reused afterward; if focus is lost before it was ever gained,
     * null is passed along.
     */
    @Unique private Object dalteDex$imeFocus;
    @Inject(method = "setFocused", at = @At("TAIL"), remap = false)
    private void dalteDex$updateImeFocus(boolean value, CallbackInfo ci) {
        if (value && this.dalteDex$imeFocus == null) this.dalteDex$imeFocus = CcUtf8ImeCompat.createTerminalFocus();
        CcUtf8ImeCompat.setTerminalFocused(this.dalteDex$imeFocus, value);
    }

    @Inject(method = "charTyped", at = @At("HEAD"), cancellable = true, remap = false)
    private void dalteDex$charTyped(char c, int modifiers, CallbackInfoReturnable<Boolean> cir) {
        // Surrogate halves and legacy characters go to the original handler; the event is consumed
        // with true only when the input object supports extended code points.
        if (c > 0xFF && !Character.isSurrogate(c) && this.computerInput instanceof CcUtf8UserInputAccess) {
            ((CcUtf8UserInputAccess) this.computerInput).dalteDex$codePointTyped(c);
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "paste()V", at = @At("HEAD"), cancellable = true, remap = false)
    private void dalteDex$paste(CallbackInfo ci) {
        String clipboard = Minecraft.getInstance().keyboardHandler.getClipboard();
        // Only clipboards with extended characters are taken over. The original paste is cancelled
        // even when encoding yields no bytes.
        if (CcUtf8.hasUnicode(clipboard) && this.computerInput instanceof CcUtf8UserInputAccess) {
            ByteBuffer encoded = CcUtf8.encodePaste(clipboard);
            if (encoded.hasRemaining()) ((CcUtf8UserInputAccess) this.computerInput).dalteDex$paste(encoded);
            ci.cancel();
        }
    }

    @Inject(method = "renderWidget", at = @At("TAIL"), remap = false)
    private void dalteDex$renderUnicode(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // Runs at TAIL, so the overlay is drawn after the base terminal rendering.
        CcUtf8ClientRender.drawWidgetOverlay(graphics, this.innerX, this.innerY, this.terminal);
    }
}

/*
 * Routes extended-character input from the user input wrapper to its delegate. When the delegate
 * supports it, typed code points above 0xFF go to dalteDex$sendCodePoint. Pastes, given as bytes
 * or as a string, are decoded and re-encoded with CcUtf8.encodePaste when they contain extended
 * characters, then passed to the delegate's paste. Input without such characters keeps the
 * original paths.
 */
package com.daltedex.compat.computercraft.utf8;

import com.daltedex.compat.computercraft.utf8support.CcUtf8;
import com.daltedex.compat.computercraft.utf8support.CcUtf8ClientInputAccess;
import com.daltedex.compat.computercraft.utf8support.CcUtf8UserInputAccess;

import dan200.computercraft.core.input.ComputerInput;
import dan200.computercraft.core.input.UserComputerInput;
import dan200.computercraft.core.util.StringUtil;

import java.nio.ByteBuffer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = UserComputerInput.class, remap = false)
public class UserComputerInputMixin implements CcUtf8UserInputAccess {
    @Shadow @Final private ComputerInput delegate;

    @Inject(method = "codepointTyped(I)V", at = @At("HEAD"), cancellable = true, remap = false)
    private void dalteDex$interceptCodePoint(int codePoint, CallbackInfo ci) {
        // Lower code points keep the original behaviour. Extended ones are cancelled only when the
        // delegate can carry them; otherwise the original handler runs.
        if (codePoint <= 0xFF) return;
        if (this.delegate instanceof CcUtf8ClientInputAccess) {
            this.dalteDex$codePointTyped(codePoint);
            ci.cancel();
        }
    }

    @Override
    public void dalteDex$codePointTyped(int codePoint) {
        // Code points that are not insertable are dropped silently.
        if (!dalteDex$isInsertable(codePoint)) return;
        if (this.delegate instanceof CcUtf8ClientInputAccess) {
            ((CcUtf8ClientInputAccess) this.delegate).dalteDex$sendCodePoint(codePoint);
        }
    }

    @Override
    public void dalteDex$paste(ByteBuffer contents) {
        if (contents == null || !contents.hasRemaining()) return;
        // A slice has its own position, so decoding leaves the caller's buffer position unchanged
        // and the original buffer can still be forwarded.
        ByteBuffer copy = contents.slice();
        String decoded = CcUtf8.decode(copy);
        if (!CcUtf8.hasUnicode(decoded)) {
            // Bytes are read by absolute index; a single untypable byte drops the whole paste.
            for (int i = contents.position(); i < contents.limit(); i++) {
                if (!StringUtil.isTypableChar(contents.get(i))) return;
            }
            this.delegate.paste(contents);
            return;
        }
        ByteBuffer encoded = dalteDex$encodePaste(decoded);
        if (encoded.hasRemaining()) this.delegate.paste(encoded);
    }

    @Inject(method = "paste(Ljava/nio/ByteBuffer;)V", at = @At("HEAD"), cancellable = true, remap = false)
    private void dalteDex$acceptUtf8Paste(ByteBuffer contents, CallbackInfo ci) {
        if (contents != null && contents.hasRemaining()) {
            ByteBuffer copy = contents.slice();
            String decoded = CcUtf8.decode(copy);
            // A null decode, or text without extended characters, falls through to the original
            // byte paste.
            if (decoded != null && CcUtf8.hasUnicode(decoded)) {
                ByteBuffer encoded = dalteDex$encodePaste(decoded);
                if (encoded.hasRemaining()) this.delegate.paste(encoded);
                ci.cancel();
            }
        }
    }

    @Inject(method = "paste(Ljava/lang/String;)V", at = @At("HEAD"), cancellable = true, remap = false)
    private void dalteDex$acceptUtf8StringPaste(String contents, CallbackInfo ci) {
        if (contents != null && CcUtf8.hasUnicode(contents)) {
            ByteBuffer encoded = dalteDex$encodePaste(contents);
            if (encoded.hasRemaining()) this.delegate.paste(encoded);
            // Cancelled even when encoding yields nothing, so the original string paste does not
            // run for such text.
            ci.cancel();
        }
    }

    /**
     * Wrapper over the shared CcUtf8 helper, as is dalteDex$encodePaste below.
     */
    @Unique
    private static boolean dalteDex$isInsertable(int codePoint) {
        return CcUtf8.isInsertable(codePoint);
    }

    @Unique
    private static ByteBuffer dalteDex$encodePaste(String value) {
        return CcUtf8.encodePaste(value);
    }
}

/*
 * Makes Cobalt's LuaString.valueOf(String) store strings that CcUtf8.hasUnicode flags as their
 * UTF-8 bytes, by calling LuaString's valueOf(byte[]) overload through reflection. That Method is
 * looked up lazily, once, with double-checked locking, and a failed lookup is remembered so it is
 * never retried. Whenever the lookup or the call fails, the original String conversion runs
 * instead.
 */
package com.daltedex.compat.computercraft.utf8;

import com.daltedex.compat.computercraft.utf8support.CcUtf8;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The target is named by string, so this mixin needs no compile-time reference to LuaString.
 */
@Mixin(targets = "org.squiddev.cobalt.LuaString", remap = false)
public abstract class LuaStringMixin {
    /**
     * Both fields are volatile so the lock-free fast path sees a Method, or the failed-attempt
     * flag, that another thread has published.
     */
    private static volatile @Unique Method dalteDex$byteValueOf;
    private static volatile @Unique boolean dalteDex$lookupAttempted;

    @Inject(method = "valueOf(Ljava/lang/String;)Lorg/squiddev/cobalt/LuaString;", at = @At("HEAD"), cancellable = true, remap = false)
    private static void dalteDex$encodeUnicode(String value, CallbackInfoReturnable<Object> cir) {
        // Strings without such content take the original path untouched.
        if (!CcUtf8.hasUnicode(value)) return;
        Method byteValueOf = dalteDex$findByteValueOf();
        if (byteValueOf == null) return;

        try {
            // The cast makes the byte array the single argument. For example, "é" becomes the two
            // bytes 0xC3 0xA9.
            Object result = byteValueOf.invoke(null, (Object) value.getBytes(StandardCharsets.UTF_8));
            // A null result leaves the original valueOf to produce the value.
            if (result != null) cir.setReturnValue(result);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    private static @Unique Method dalteDex$findByteValueOf() {
        Method byteValueOf = dalteDex$byteValueOf;
        // This is the fast path without the lock. After a failed attempt it returns null every
        // time.
        if (byteValueOf != null || dalteDex$lookupAttempted) return byteValueOf;

        synchronized (LuaStringMixin.class) {
            byteValueOf = dalteDex$byteValueOf;
            // The check is repeated under the lock because another thread may have completed the
            // lookup while this one waited.
            if (byteValueOf != null || dalteDex$lookupAttempted) return byteValueOf;

            // The flag is set before trying, so a lookup that throws is not attempted again.
            dalteDex$lookupAttempted = true;
            try {
                // initialize = false only resolves the class and does not run its static
                // initialiser.
                Class<?> luaString = Class.forName("org.squiddev.cobalt.LuaString", false, LuaStringMixin.class.getClassLoader());
                byteValueOf = luaString.getMethod("valueOf", byte[].class);
                byteValueOf.setAccessible(true);
                dalteDex$byteValueOf = byteValueOf;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
            return byteValueOf;
        }
    }
}

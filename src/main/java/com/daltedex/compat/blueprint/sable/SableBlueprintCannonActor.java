/*
 * Wraps a UI event listener in a dynamic proxy so that when a listener callback switches a
 * blueprint cannon on or off, the player who opened the menu is recorded as the cannon's operator,
 * or that record is cleared. The proxy forwards each call to the real listener and compares the
 * cannon's active flag before and after the call. If the player is not a server player, or the
 * listener interface cannot be loaded, the original listener is returned unchanged.
 */
package com.daltedex.compat.blueprint.sable;

import com.daltedex.blueprint.compat.create.CreatePrinterIdentity;

import dev.rew1nd.sableschematicapi.survival.BlueprintCannonBlockEntity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class SableBlueprintCannonActor {
    private static final String LISTENER = "com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener";
    private SableBlueprintCannonActor() {}

    public static Object wrap(Object listener, BlueprintCannonBlockEntity cannon, Player menuPlayer) {
        if (listener == null || !(menuPlayer instanceof ServerPlayer expected)) return listener;
        try {
            // Loading without initialization through the listener's own class loader means that,
            // when the interface is absent, the ClassNotFoundException handler returns the plain
            // listener.
            Class<?> type = Class.forName(LISTENER, false, listener.getClass().getClassLoader());
            if (!type.isInstance(listener)) return listener;
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    // Object methods are answered here with identity semantics, so the proxy can
                    // be compared and hashed without calling the wrapped listener; any other
                    // Object method yields null.
                    return switch (method.getName()) { case "equals" -> proxy == args[0]; case "hashCode" -> System.identityHashCode(proxy); case "toString" -> "AFN Sable cannon server callback"; default -> null; };
                }
                // The active flag is sampled before the call so that an on or off transition can
                // be detected afterwards.
                boolean playing = cannon.isActive();
                Object result;
                // Unwrapping rethrows the listener's own exception, and the capture step below is
                // then skipped.
                try { result = method.invoke(listener, args); } catch (InvocationTargetException failed) { throw failed.getCause(); }
                // The player must still be in the world and on the cannon's level, the chunk must
                // be loaded, the cannon must still be the block entity at its position, and the
                // player must be within 8 blocks of the block centre. For example, 8.6 blocks away
                // gives 73.96, which is over 64, so nothing is recorded.
                if (cannon.getLevel() instanceof ServerLevel level && (level.getServer().isSameThread()
                        && !expected.isRemoved() && expected.level() == level && level.hasChunkAt(cannon.getBlockPos())
                        && level.getBlockEntity(cannon.getBlockPos()) == cannon
                        && !(expected.distanceToSqr(cannon.getBlockPos().getX() + .5, cannon.getBlockPos().getY() + .5, cannon.getBlockPos().getZ() + .5) > 64.0))) {
                    // Only an off-to-on change records the player and only on-to-off clears the
                    // record; an unchanged state does nothing.
                    if (!playing && cannon.isActive()) CreatePrinterIdentity.capturePlay(cannon, expected);
                    else if (playing && !cannon.isActive()) CreatePrinterIdentity.clear(cannon);
                }
                return result;
            });
        } catch (ClassNotFoundException unavailable) { return listener; }
    }
}

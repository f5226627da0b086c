/*
 * Holds a per-thread server player as the current capture actor. enter installs a player and
 * returns the previous one, which callers pass to restore so that nested scopes unwind in order;
 * null removes the entry.
 */
package com.daltedex.compat.blueprint.sable;

import net.minecraft.server.level.ServerPlayer;

public final class SableBlueprintCaptureContext {
    private static final ThreadLocal<ServerPlayer> ACTOR = new ThreadLocal<>();
    private SableBlueprintCaptureContext() {}
    public static ServerPlayer actor() { return ACTOR.get(); }
    public static ServerPlayer enter(ServerPlayer actor) {
        ServerPlayer previous = ACTOR.get();
        if (actor == null) ACTOR.remove(); else ACTOR.set(actor);
        return previous;
    }
    public static void restore(ServerPlayer previous) {
        if (previous == null) ACTOR.remove(); else ACTOR.set(previous);
    }
}

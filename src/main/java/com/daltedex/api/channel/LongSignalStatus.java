/*
 * Long-distance signal state. The constructor enforces that registered implies requested, that
 * effective implies both, and that effective holds exactly when the reason is ACTIVE.
 */
package com.daltedex.api.channel;

import java.util.Objects;

/** Long-distance signal state. */
public record LongSignalStatus(boolean requested, boolean registered, boolean effective,
        LongSignalReason reason) {
    public LongSignalStatus {
        reason = Objects.requireNonNull(reason, "reason");
        if (effective && (!requested || !registered))
            throw new IllegalArgumentException("An effective AFN long signal must be requested and registered");
        if (registered && !requested)
            throw new IllegalArgumentException("A registered AFN long signal must be requested");
        // So (true, true, false, ACTIVE) throws, as does any effective status with another reason.
        if (effective != (reason == LongSignalReason.ACTIVE))
            throw new IllegalArgumentException("Only ACTIVE may describe an effective AFN long signal");
    }

    public static LongSignalStatus inactive() {
        return new LongSignalStatus(false, false, false, LongSignalReason.NOT_REQUESTED);
    }
}

/*
 * Contract for a device's channel transceiver. It covers the endpoint's identity, mode and
 * frequencies, its attachment state, the strength and optional typed value it transmits, and a
 * snapshot of what it receives.
 */
package com.daltedex.api.channel;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Host for one AFN device/channel transceiver.
 *
 * <p>The host closes the endpoint when its underlying block entity or device disappears.</p>
 */
public interface ChannelEndpoint extends AutoCloseable {
    ChannelIdentity identity();
    ChannelMode mode();
    ChannelFrequencyPair frequencies();
    boolean configured();
    boolean attachmentRequested();
    boolean attached();
    boolean closed();

    void attach();
    void detach();
    void setMode(ChannelMode mode);
    void setFrequencies(ChannelFrequencyPair frequencies);
    void moveTo(ServerLevel level, BlockPos position);

    void setTransmission(int strength, ChannelValue value);

    /**
     * Each of the three convenience setters changes one part of the transmission and resends the
     * current reading of the other part through setTransmission.
     */
    default void setTransmittedStrength(int strength) {
        setTransmission(strength, transmittedValue().orElse(null));
    }

    default void setTransmittedValue(ChannelValue value) {
        setTransmission(transmittedStrength(), value);
    }

    default void clearTransmittedValue() {
        setTransmission(transmittedStrength(), null);
    }

    int transmittedStrength();
    Optional<ChannelValue> transmittedValue();
    long transmissionRevision();

    ChannelReception reception();

    /**
     * Implementations that do not override the long-signal methods always report an inactive,
     * not-requested status.
     */
    default LongSignalStatus requestLongSignal(ServerPlayer requester) {
        return LongSignalStatus.inactive();
    }

    default LongSignalStatus restoreLongSignal() {
        return LongSignalStatus.inactive();
    }

    default LongSignalStatus disableLongSignal() {
        return LongSignalStatus.inactive();
    }

    default LongSignalStatus longSignalStatus() {
        return LongSignalStatus.inactive();
    }

    /**
     * Redeclared without a throws clause, so callers of close need not handle checked exceptions.
     */
    @Override
    void close();
}

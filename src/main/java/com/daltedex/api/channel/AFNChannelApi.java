/*
 * Public entry point for probing the channel API and for obtaining channel endpoints,
 * frequency-board checks and access rights. Version and capability probes are answered here. Every
 * other call is forwarded to ChannelApiBridge, and the endpoint and access calls reject null
 * arguments before forwarding.
 */
package com.daltedex.api.channel;

import com.daltedex.internal.channel.ChannelApiBridge;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/** Entry point for Create-AFN channel endpoints. */
public final class AFNChannelApi {
    public static final int API_MAJOR = 1;
    public static final int API_MINOR = 1;

    private AFNChannelApi() {
    }

    /**
     * Requires the same major version and a minor no higher than API_MINOR: at 1.1, supports(1, 0)
     * and supports(1, 1) are true, while supports(1, 2), supports(2, 0) and a negative minor are
     * false.
     */
    public static boolean supports(int major, int minimumMinor) {
        return major == API_MAJOR && minimumMinor >= 0 && API_MINOR >= minimumMinor;
    }

    public static boolean supports(ChannelCapability capability) {
        // A null capability throws NullPointerException; every current constant is reported as
        // supported.
        return switch (Objects.requireNonNull(capability, "capability")) {
            case SIGNAL_STRENGTH, TYPED_VALUES, DYNAMIC_MODE, LONG_SIGNAL -> true;
        };
    }

    public static ChannelEndpoint createEndpoint(ServerLevel level, BlockPos position,
            ChannelFrequencyPair frequencies, ChannelMode mode, ChannelIdentity identity) {
        return ChannelApiBridge.createEndpoint(
                Objects.requireNonNull(level, "level"),
                Objects.requireNonNull(position, "position"),
                Objects.requireNonNull(frequencies, "frequencies"),
                Objects.requireNonNull(mode, "mode"),
                Objects.requireNonNull(identity, "identity"));
    }

    public static boolean isFrequencyBoard(ItemStack stack) {
        return ChannelApiBridge.isFrequencyBoard(stack);
    }

    public static boolean isAuthenticatedFrequencyBoard(ItemStack stack) {
        return ChannelApiBridge.isAuthenticatedFrequencyBoard(stack);
    }

    public static ChannelAccess accessFor(ChannelFrequencyPair frequencies, UUID playerId) {
        return ChannelApiBridge.accessFor(
                Objects.requireNonNull(frequencies, "frequencies"),
                Objects.requireNonNull(playerId, "playerId"));
    }

    /**
     * Unlike createEndpoint and accessFor, the board checks and this call pass their argument to
     * the bridge without a null check.
     */
    public static boolean isUsable(ChannelFrequencyPair frequencies) {
        return ChannelApiBridge.isUsable(frequencies);
    }
}

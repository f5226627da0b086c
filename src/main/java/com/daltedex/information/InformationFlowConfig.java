/*
 * Declares the server-side byte budgets that pace AFN information traffic and reads them back.
 * Each reader returns a hard-coded default whenever an entry is absent or the server spec is not
 * loaded. budget() takes one snapshot of the four values InformationFlowQueue uses per tick, while
 * wireBytes and connectionBytes are read individually.
 */
package com.daltedex.information;

import com.daltedex.remote.AFNRemoteConfig;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class InformationFlowConfig {
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes per tick, the default for the large, short and wire lanes.
     */
    public static final long DEFAULT_BYTES = 8L * 1024L * 1024L;
    /**
     * 16 * 1024 = 16,384 bytes: a message of 16,384 UTF-8 bytes counts as short, and one of 16,385
     * counts as large.
     */
    public static final int DEFAULT_THRESHOLD = 16 * 1024;

    private static ModConfigSpec.LongValue largeBytes;
    private static ModConfigSpec.LongValue shortBytes;
    private static ModConfigSpec.LongValue wireBytes;
    private static ModConfigSpec.LongValue connectionBytes;
    private static ModConfigSpec.IntValue threshold;
    private static ModConfigSpec.IntValue slice;

    private InformationFlowConfig() {
    }

    /**
     * The slice default 256 * 1024 and the per-connection default 1024 * 1024 are repeated as
     * literals in the readers below. They must stay equal, or behaviour would differ depending on
     * whether the spec is loaded.
     */
    public static void define(ModConfigSpec.Builder server) {
        server.push("information_flow");
        largeBytes = server.comment("Server-wide bytes of large channel publications advanced per tick.")
                .defineInRange("large_bytes_per_tick", DEFAULT_BYTES, 1L, Long.MAX_VALUE);
        shortBytes = server.comment("Separate allowance for short messages; large messages cannot consume it.")
                .defineInRange("short_bytes_per_tick", DEFAULT_BYTES, 1L, Long.MAX_VALUE);
        threshold = server.comment("Messages at or below this UTF-8 size use the short-message allowance. Pure signals bypass both.")
                .defineInRange("short_message_bytes", DEFAULT_THRESHOLD, 1, Integer.MAX_VALUE);
        slice = server.comment("Maximum large-message bytes advanced before rotating to the next source.")
                .defineInRange("slice_bytes", 256 * 1024, 1, Integer.MAX_VALUE);
        wireBytes = server.comment("Server-wide bytes sent in paced AFN data packets per tick; small packets bypass this lane.")
                .defineInRange("wire_bytes_per_tick", DEFAULT_BYTES, 1L, Long.MAX_VALUE);
        connectionBytes = server.comment("Paced AFN bytes per connection per tick, in either direction.")
                .defineInRange("wire_bytes_per_connection_tick", 1024L * 1024L, 1L, Long.MAX_VALUE);
        server.pop();
    }

    public static int shortMessageBytes() {
        return value(threshold, DEFAULT_THRESHOLD);
    }

    public static long wireBytes() {
        return value(wireBytes, DEFAULT_BYTES);
    }

    public static long connectionBytes() {
        return value(connectionBytes, 1024L * 1024L);
    }

    public static Budget budget() {
        return new Budget(value(shortBytes, DEFAULT_BYTES), value(largeBytes, DEFAULT_BYTES),
                value(threshold, DEFAULT_THRESHOLD), value(slice, 256 * 1024));
    }

    /**
     * Both overloads return the fallback when define has not run (the entry is null) or the spec
     * is not loaded, so callers never read an unset entry.
     */
    private static long value(ModConfigSpec.LongValue value, long fallback) {
        return value == null || !AFNRemoteConfig.SERVER_SPEC.isLoaded() ? fallback : value.get();
    }

    private static int value(ModConfigSpec.IntValue value, int fallback) {
        return value == null || !AFNRemoteConfig.SERVER_SPEC.isLoaded() ? fallback : value.getAsInt();
    }

    /**
     * Every field must be at least 1. The config ranges and positive fallbacks already ensure this
     * for budget(), so the check only rejects values built elsewhere.
     */
    public record Budget(long shortBytes, long largeBytes, int threshold, int slice) {
        public Budget {
            if (shortBytes < 1L || largeBytes < 1L || threshold < 1 || slice < 1) {
                throw new IllegalArgumentException("Invalid information-flow budget");
            }
        }
    }
}

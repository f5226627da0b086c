/*
 * Builds the blueprint section of a NeoForge config spec once, in the static initializer, with
 * bounded integer limits and one boolean. Each accessor returns the configured value after SPEC is
 * loaded and a hard-coded fallback before that, so limits can be read early. Several accessors
 * only forward to another one, so they share one setting instead of having their own key.
 */
package com.daltedex.blueprint;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class BlueprintConfig {
    public static final ModConfigSpec SPEC;
    /**
     * Each handle is assigned exactly once in the static block and is read only through value or
     * copyHidden.
     */
    private static final ModConfigSpec.IntValue FILE_BYTES, EXPANDED_BYTES, JOBS, BLOCKS, DEVICES,
            ENTRIES, CAPTURE, INSTALL, QUEUE, PROOFS, RETRIES, PRINTER_CLAIMS, PRINTER_CLAIM_TTL;
    private static final ModConfigSpec.BooleanValue HIDDEN;

    static {
        var b = new ModConfigSpec.Builder();
        // push and pop nest every key below under the blueprint section. Each defineInRange takes
        // a key, a default, a minimum and a maximum.
        b.push("blueprint");
        FILE_BYTES = b.defineInRange("max_file_bytes", 16_777_216, 1024, 134_217_728);
        EXPANDED_BYTES = b.defineInRange("max_expanded_bytes", 67_108_864, 1024, 268_435_456);
        JOBS = b.defineInRange("max_concurrent_jobs", 4, 1, 32);
        BLOCKS = b.defineInRange("max_blocks", 1_000_000, 1, 4_000_000);
        DEVICES = b.defineInRange("max_devices", 16_384, 1, 65_536);
        ENTRIES = b.defineInRange("max_frequency_entries", 65_536, 1, 262_144);
        CAPTURE = b.defineInRange("capture_blocks_per_tick", 512, 1, 16_384);
        INSTALL = b.defineInRange("installations_per_tick", 32, 1, 1024);
        QUEUE = b.defineInRange("max_pending_installations", 65_536, 1, 262_144);
        PROOFS = b.defineInRange("max_authorized_blueprints", 16_384, 1, 262_144);
        // The comment text attaches only to the next defined key.
        RETRIES = b.comment("Maximum retries while a loaded bridge waits for its full rectangle; unloaded chunks do not count.")
                .defineInRange("max_loaded_installation_retries", 7_200, 1, 720_000);
        PRINTER_CLAIMS = b.comment("Maximum pending Create schematic printer identity claims kept by the server.")
                .defineInRange("max_printer_identity_claims", 8_192, 64, 65_536);
        PRINTER_CLAIM_TTL = b.comment("Lifetime in ticks of a Create schematic printer identity claim.")
                .defineInRange("printer_identity_claim_ttl", 1_200, 20, 72_000);
        HIDDEN = b.define("copy_hidden_faces", true);
        b.pop();
        SPEC = b.build();
    }

    private BlueprintConfig() {}

    /**
     * Each fallback passed here must equal the default given in the static block, or a limit would
     * change value once the config loads.
     */
    private static int value(ModConfigSpec.IntValue value, int fallback) {
        return SPEC.isLoaded() ? value.get() : fallback;
    }

    public static int maxFileBytes() { return value(FILE_BYTES, 16_777_216); }
    public static int maxExpandedBytes() { return value(EXPANDED_BYTES, 67_108_864); }
    /**
     * Shares max_expanded_bytes, with no key of its own.
     */
    public static int maxUncompressedBytes() { return maxExpandedBytes(); }
    public static int maxConcurrentJobs() { return value(JOBS, 4); }
    public static int maxConcurrentSessions() { return maxConcurrentJobs(); }
    public static int maxBlocks() { return value(BLOCKS, 1_000_000); }
    public static int maxCaptureBlocks() { return maxBlocks(); }
    public static int maxDevices() { return value(DEVICES, 16_384); }
    public static int maxEntries() { return value(ENTRIES, 65_536); }
    /**
     * Returns the device limit, not max_frequency_entries.
     */
    public static int captureEntries() { return maxDevices(); }
    public static int capturePerTick() { return value(CAPTURE, 512); }
    /**
     * Shares capture_blocks_per_tick with capturePerTick.
     */
    public static int blocksPerTick() { return capturePerTick(); }
    public static int installationsPerTick() { return value(INSTALL, 32); }
    public static int maxPendingInstallations() { return value(QUEUE, 65_536); }
    public static int maxProofs() { return value(PROOFS, 16_384); }
    public static int maxLoadedRetries() { return value(RETRIES, 7_200); }
    public static int maxPrinterClaims() { return value(PRINTER_CLAIMS, 8_192); }
    public static int printerClaimTtl() { return value(PRINTER_CLAIM_TTL, 1_200); }
    /**
     * Defaults to true until the config is loaded.
     */
    public static boolean copyHidden() { return !SPEC.isLoaded() || HIDDEN.get(); }
}

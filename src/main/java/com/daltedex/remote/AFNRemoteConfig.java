/*
 * Builds two NeoForge config specs once, in the static initializer: a server spec for the
 * infinite-range transport, the stock mailbox scan budget, the readout language and the sections
 * that three other config classes add, and a client spec for bridge confirmation, map sources and
 * the optional-mod reminder. Static getters read each value through helpers that fall back to the
 * declared default while the owning spec is not loaded, so callers get a usable value before the
 * config file is read. Client setters write and save only once the client spec is loaded.
 */
package com.daltedex.remote;

import com.daltedex.AFNDiagnosticsConfig;
import com.daltedex.information.ChannelInformationConfig;
import com.daltedex.information.InformationFlowConfig;
import com.daltedex.structured.StructuredRulesConfig;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class AFNRemoteConfig {
    /**
     * Upper bound of the default_owner_quota range, so no configured default can exceed 4096
     * devices per Owner.
     */
    public static final int MAX_OWNER_QUOTA = 4096;
    /**
     * Serves as both the default and the maximum of max_channels_per_device, so the config can
     * only lower the per-device channel count, never raise it above 10.
     */
    public static final int MAX_CHANNELS_PER_DEVICE = 10;

    public static final ModConfigSpec SERVER_SPEC;
    public static final ModConfigSpec CLIENT_SPEC;

    /**
     * Each handle is read through booleanValue, intValue or an equivalent isLoaded check rather
     * than directly, so reads before config load return the default.
     */
    private static final ModConfigSpec.BooleanValue ENABLED;
    private static final ModConfigSpec.IntValue DEFAULT_OWNER_QUOTA;
    private static final ModConfigSpec.IntValue MAX_FANOUT_PER_EMISSION;
    private static final ModConfigSpec.IntValue MAX_CHANNELS_PER_DEVICE_CONFIG;
    private static final ModConfigSpec.IntValue MAX_PENDING_WAKEUPS;
    private static final ModConfigSpec.IntValue MAX_CONCURRENT_CHUNK_LOADS;
    private static final ModConfigSpec.IntValue CHUNK_LOAD_TIMEOUT_TICKS;
    private static final ModConfigSpec.IntValue FORCE_LOAD_RELEASE_DELAY_TICKS;
    private static final ModConfigSpec.IntValue MAX_WAKEUPS_PER_TICK;
    private static final ModConfigSpec.IntValue STOCK_MAILBOX_MAX_SCANS_PER_TICK;
    private static final ModConfigSpec.BooleanValue DIAGNOSTICS;
    private static final ModConfigSpec.ConfigValue<String> READOUT_LANGUAGE;
    private static final ModConfigSpec.BooleanValue SKIP_INFINITE_RANGE_CONFIRMATION;
    private static final ModConfigSpec.BooleanValue MAP_SOURCE_XAERO;
    private static final ModConfigSpec.BooleanValue MAP_SOURCE_FTB;
    private static final ModConfigSpec.BooleanValue MAP_SOURCE_AFN;
    private static final ModConfigSpec.BooleanValue MAP_SOURCE_GRID;
    private static final ModConfigSpec.ConfigValue<String> OPTIONAL_MODS_DISMISSED_VERSION;

    static {
        ModConfigSpec.Builder server = new ModConfigSpec.Builder();
        // Each push opens a nested TOML section and must be matched by a pop before the next
        // top-level section, or later keys end up nested under the wrong table.
        server.comment("Opt-in, authenticated infinite-range AFN bridge transport.").push("infinite_range");
        ENABLED = server.comment("Master switch. Existing channel flags stay stored but are inert while false.")
                .define("enabled", true);
        // Range 0 to MAX_OWNER_QUOTA with default 15; the lower bound of zero is allowed because
        // zero switches the feature off for an Owner.
        DEFAULT_OWNER_QUOTA = server.comment("Maximum enabled infinite-range devices per authentication-board Owner. All channels sharing one device identity count once; individual SavedData overrides take precedence; zero disables the feature for an Owner.")
                .defineInRange("default_owner_quota", 15, 0, MAX_OWNER_QUOTA);
        MAX_FANOUT_PER_EMISSION = server.comment("Maximum unloaded destinations one source update may enqueue.")
                .defineInRange("max_fanout_per_emission", 64, 1, 1024);
        MAX_CHANNELS_PER_DEVICE_CONFIG = server.comment("Maximum long-signal channels one device may register. All channels of one device still count as one quota device.")
                .defineInRange("max_channels_per_device", MAX_CHANNELS_PER_DEVICE, 1, MAX_CHANNELS_PER_DEVICE);
        MAX_PENDING_WAKEUPS = server.comment("Global bound for queued remote wake-up jobs.")
                .defineInRange("max_pending_wakeups", 256, 1, 16_384);
        MAX_CONCURRENT_CHUNK_LOADS = server.comment("Maximum chunks in one legacy remote wake batch. This is a per-destination safety guard, not a global server-wide ticket limit.")
                .defineInRange("max_concurrent_chunk_loads", 8, 1, 256);
        CHUNK_LOAD_TIMEOUT_TICKS = server.comment("Ticks before an incomplete destination wake-up is cancelled and its tickets are released.")
                .defineInRange("chunk_load_timeout_ticks", 100, 20, 1_200);
        // Range 0 to 72000 ticks; at 20 ticks per second the default of 200 is the 10 seconds
        // named in the comment, and 72000 is one hour.
        FORCE_LOAD_RELEASE_DELAY_TICKS = server.comment("Ticks to retain a remote destination force-load lease after all matching signals are cleared. Zero releases it immediately; the default is 10 seconds.")
                .defineInRange("force_load_release_delay_ticks", 200, 0, 72_000);
        MAX_WAKEUPS_PER_TICK = server.comment("CPU budget: maximum queued wake-up jobs started during one server tick.")
                .defineInRange("max_wakeups_per_tick", 16, 1, 1024);
        DIAGNOSTICS = server.comment("Write bounded AFN remote-link lifecycle diagnostics to latest.log. Enable only while reproducing a remote signal problem.")
                .define("diagnostics", false);
        server.pop();
        server.comment("Stock mailbox inventory sampling budgets.").push("stock_mailbox");
        STOCK_MAILBOX_MAX_SCANS_PER_TICK = server.comment("Maximum container or logistics-summary scans started per server tick. Excess due work is deferred, not discarded.")
                .defineInRange("max_scans_per_tick", 16, 1, 1024);
        server.pop();
        server.push("readout");
        // The validator accepts only a String that is exactly "server" or matches two or three
        // lowercase letters, an underscore and two lowercase letters; "zh_cn" passes, while
        // "zh_CN" and "en-us" fail because of the uppercase letters and the hyphen.
        READOUT_LANGUAGE = server.comment("Mailbox name output: server follows the server language; use zh_cn or another locale to override.")
                .define("language", "server", value -> value instanceof String locale
                && (locale.equals("server") || locale.matches("[a-z]{2,3}_[a-z]{2}")));
        server.pop();
        // The three config classes append their own keys to the same server builder after readout
        // is popped, so they must run before build below; anything defined later would not be part
        // of SERVER_SPEC.
        ChannelInformationConfig.define(server);
        InformationFlowConfig.define(server);
        StructuredRulesConfig.define(server);
        SERVER_SPEC = server.build();

        ModConfigSpec.Builder client = new ModConfigSpec.Builder();
        client.comment("Client-only bridge confirmation preferences.").push("bridge");
        SKIP_INFINITE_RANGE_CONFIRMATION = client.comment("Do not show the second confirmation when enabling infinite range. The server still validates credentials and quota independently.")
                .define("skip_infinite_range_confirmation", false);
        // Pushed while bridge is still open, so these keys sit under bridge.map_sources; the two
        // pops that follow close map_sources and then bridge.
        client.comment("Map background providers. The first enabled available provider is used: Xaero World Map, FTB Chunks, AFN exploration map, then the lightweight grid fallback.").push("map_sources");
        MAP_SOURCE_XAERO = client.comment("Allow Xaero World Map when the optional mod is installed.").define("xaero", true);
        MAP_SOURCE_FTB = client.comment("Allow FTB Chunks when its client map is available.").define("ftb_chunks", true);
        MAP_SOURCE_AFN = client.comment("Allow the AFN persistent client exploration map.").define("afn", true);
        MAP_SOURCE_GRID = client.comment("Allow the zero-cost simple coordinate grid fallback.").define("grid", true);
        client.pop();
        client.pop();
        // Opened at the top level of the client file, after both bridge sections are closed.
        client.push("recommendations");
        // Empty default, which optionalModsDismissedVersion also returns when the client spec is
        // not loaded, so the two cases look the same to callers.
        OPTIONAL_MODS_DISMISSED_VERSION = client.comment("AFN version whose optional-mod reminder was dismissed.")
                .define("dismissed_version", "");
        client.pop();
        CLIENT_SPEC = client.build();
    }

    /**
     * Holder of static config state only; never instantiated.
     */
    private AFNRemoteConfig() {}

    /**
     * Server getters return the declared defaults until SERVER_SPEC is loaded, for example 64 for
     * max fanout.
     */
    public static boolean enabled() { return booleanValue(SERVER_SPEC, ENABLED); }
    public static int defaultOwnerQuota() { return intValue(SERVER_SPEC, DEFAULT_OWNER_QUOTA); }
    public static int maxFanoutPerEmission() { return intValue(SERVER_SPEC, MAX_FANOUT_PER_EMISSION); }
    public static int maxChannelsPerDevice() { return intValue(SERVER_SPEC, MAX_CHANNELS_PER_DEVICE_CONFIG); }
    public static int maxPendingWakeups() { return intValue(SERVER_SPEC, MAX_PENDING_WAKEUPS); }
    public static int maxConcurrentChunkLoads() { return intValue(SERVER_SPEC, MAX_CONCURRENT_CHUNK_LOADS); }
    public static int chunkLoadTimeoutTicks() { return intValue(SERVER_SPEC, CHUNK_LOAD_TIMEOUT_TICKS); }
    /** @deprecated Use {@link #forceLoadReleaseDelayTicks()}. */
    @Deprecated(forRemoval = false)
    public static int ticketRetentionTicks() { return forceLoadReleaseDelayTicks(); }
    public static int forceLoadReleaseDelayTicks() { return intValue(SERVER_SPEC, FORCE_LOAD_RELEASE_DELAY_TICKS); }
    public static int maxWakeupsPerTick() { return intValue(SERVER_SPEC, MAX_WAKEUPS_PER_TICK); }
    public static int stockMailboxMaxScansPerTick() { return intValue(SERVER_SPEC, STOCK_MAILBOX_MAX_SCANS_PER_TICK); }
    /**
     * Reads the String value with the same loaded-or-default fallback as the helpers, which only
     * handle boolean and int values.
     */
    public static String readoutLanguage() {
        return SERVER_SPEC.isLoaded() ? READOUT_LANGUAGE.get() : READOUT_LANGUAGE.getDefault();
    }
    /**
     * Both the global diagnostics switch and this server key must be true; if the global switch is
     * false, this key has no effect.
     */
    public static boolean diagnostics() {
        return AFNDiagnosticsConfig.enabled() && booleanValue(SERVER_SPEC, DIAGNOSTICS);
    }
    public static boolean skipInfiniteRangeConfirmation() { return booleanValue(CLIENT_SPEC, SKIP_INFINITE_RANGE_CONFIRMATION); }
    /**
     * Does nothing before the client spec is loaded; otherwise save writes the new value to the
     * client config file straight away.
     */
    public static void setSkipInfiniteRangeConfirmation(boolean skip) {
        if (!CLIENT_SPEC.isLoaded()) return;
        SKIP_INFINITE_RANGE_CONFIRMATION.set(skip);
        SKIP_INFINITE_RANGE_CONFIRMATION.save();
    }
    public static boolean mapSourceXaeroEnabled() { return booleanValue(CLIENT_SPEC, MAP_SOURCE_XAERO); }
    public static boolean mapSourceFtbEnabled() { return booleanValue(CLIENT_SPEC, MAP_SOURCE_FTB); }
    public static boolean mapSourceAfnEnabled() { return booleanValue(CLIENT_SPEC, MAP_SOURCE_AFN); }
    public static boolean mapSourceGridEnabled() { return booleanValue(CLIENT_SPEC, MAP_SOURCE_GRID); }
    /**
     * Unlike the helpers, this returns a literal empty string when unloaded rather than calling
     * getDefault.
     */
    public static String optionalModsDismissedVersion() {
        return CLIENT_SPEC.isLoaded() ? OPTIONAL_MODS_DISMISSED_VERSION.get() : "";
    }
    public static void dismissOptionalModsForVersion(String version) {
        // A null or blank version is ignored, so this method can never overwrite a stored
        // dismissal with an empty value.
        if (!CLIENT_SPEC.isLoaded() || version == null || version.isBlank()) return;
        OPTIONAL_MODS_DISMISSED_VERSION.set(version);
        OPTIONAL_MODS_DISMISSED_VERSION.save();
    }

    /**
     * Picks the live value once the spec is loaded and the built-in default otherwise; intValue
     * below does the same for ints.
     */
    private static boolean booleanValue(ModConfigSpec spec, ModConfigSpec.BooleanValue value) {
        return spec.isLoaded() ? value.getAsBoolean() : value.getDefault();
    }

    private static int intValue(ModConfigSpec spec, ModConfigSpec.IntValue value) {
        return spec.isLoaded() ? value.getAsInt() : value.getDefault();
    }
}

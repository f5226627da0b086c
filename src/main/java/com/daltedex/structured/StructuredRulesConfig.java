/*
 * Declares the structured-rule section of the AFN server config spec and serves its values through
 * static getters, bundled records and a revision counter. define must run once while that spec is
 * being built; it keeps the returned value handles in static fields, and each getter first calls
 * ensureDefined, then reads the live value once the spec is loaded or its declared default before
 * that. Some getters merge the configured value with ChannelTextLimits. register hooks config
 * events so any event for the server spec bumps configurationRevision, letting readers notice
 * changed values.
 */
package com.daltedex.structured;

import com.daltedex.api.channel.ChannelTextLimits;
import com.daltedex.remote.AFNRemoteConfig;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Thin facade over the AFN-owned server spec. */
public final class StructuredRulesConfig {
    /**
     * Value handles filled in by define and null until it runs, which is why the getters call
     * ensureDefined before touching them.
     */
    private static ModConfigSpec.BooleanValue enabled;
    private static ModConfigSpec.IntValue maxSourceUtf8Bytes, maxSourceCodePoints, maxDeviceRuleSourceUtf8Bytes;
    private static ModConfigSpec.IntValue maxAstNodes, maxJsonDepth, maxJsonNodes, maxArrayElements;
    private static ModConfigSpec.IntValue maxObjectMembers, maxPathDepth, maxFunctionDepth, maxReferencesPerRule;
    private static ModConfigSpec.IntValue maxLiteralArgumentsPerFunction, maxStringLiteralUtf8Bytes;
    private static ModConfigSpec.IntValue maxJoinSeparatorUtf8Bytes;
    private static ModConfigSpec.IntValue maxNumberTokenUtf8Bytes, maxNumberSignificantDigits, maxNumberAbsoluteExponent;
    private static ModConfigSpec.IntValue maxIntermediateUtf8Bytes, maxIntermediateNodes, maxNodeVisitsPerRule;
    private static ModConfigSpec.IntValue maxOutputUtf8Bytes, maxOutputCodePoints, maxRealComponents, maxRoundDigits;
    private static ModConfigSpec.IntValue maxRulesPerDeviceTick, maxNodeVisitsPerDeviceTick, maxDevicesPerServerTick;
    private static ModConfigSpec.IntValue maxRulesPerServerTick, maxNodeVisitsPerServerTick;
    private static ModConfigSpec.IntValue previewIntervalTicks, maxPreviewEvaluationsPerServerTick;
    private static ModConfigSpec.IntValue oscillationWindowTicks, oscillationChangeThreshold, oscillationResetStableTicks;
    /**
     * defined makes a second define call throw; registered turns repeat register calls into
     * no-ops. Both are written only inside the synchronized methods.
     */
    private static boolean defined, registered;
    /**
     * volatile so a reader on another thread sees the latest increment; it starts at 0 and only
     * invalidate changes it.
     */
    private static volatile long configurationRevision;

    private StructuredRulesConfig() {
    }

    /**
     * Idempotent, so calling it twice never adds a second listener that would bump the revision
     * twice per event.
     */
    public static synchronized void register(IEventBus modBus) {
        if (registered) return;
        registered = true;
        modBus.addListener(StructuredRulesConfig::onConfigEvent);
    }

    private static void onConfigEvent(ModConfigEvent event) {
        // The listener receives config events for other specs too; only events for the AFN server
        // spec should change the revision.
        if (event.getConfig().getSpec() != AFNRemoteConfig.SERVER_SPEC) return;
        invalidate();
    }

    /** Bumps the configuration revision so readers can detect changed values. */
    public static void invalidate() {
        // Saturates at Long.MAX_VALUE instead of wrapping to a negative number, so a reader
        // comparing revisions never sees the value go backwards.
        if (configurationRevision < Long.MAX_VALUE) configurationRevision++;
    }

    /**
     * ensureDefined runs first, so asking for the revision also forces the spec to be defined.
     */
    public static long configurationRevision() {
        ensureDefined();
        return configurationRevision;
    }

    /**
     * Must run exactly once against the builder of the AFN server spec, because ensureDefined
     * relies on that spec's class initialization having called it. Every push needs a matching
     * pop: the keys end up as structured_rules.<section>.<name>, and the final two pops close the
     * last subsection and structured_rules itself.
     */
    public static synchronized void define(ModConfigSpec.Builder server) {
        if (defined) throw new IllegalStateException("Structured rule config was defined more than once");
        defined = true;
        server.comment("Bounded, local and side-effect-free structured channel rules.").push("structured_rules");
        enabled = server.comment("Master switch for structured rules. Stored rule source is retained but inert while false.")
                .define("enabled", true);
        server.comment("Hard parser, structure and evaluation limits. Exceeding one invalidates only that rule.")
                .push("limits");
        // Arguments after the name are default, minimum, maximum; here the default sits at the
        // upper bound, so an operator can only lower it.
        maxSourceUtf8Bytes = bounded(server, "max_source_utf8_bytes", 4096, 256, 4096,
                "Maximum UTF-8 bytes in one rule source and in one structured TEXT/JSON input view.");
        maxSourceCodePoints = bounded(server, "max_source_code_points", 1024, 64, 1024,
                "Maximum Unicode code points in one rule source and in one structured TEXT/JSON input view.");
        maxDeviceRuleSourceUtf8Bytes = bounded(server, "max_device_rule_source_utf8_bytes", 16384, 256, 262144,
                "Maximum combined UTF-8 bytes of all rule sources stored by one device.");
        maxAstNodes = bounded(server, "max_ast_nodes_per_rule", 128, 8, 1024,
                "Maximum compiled AST nodes in one rule.");
        maxJsonDepth = bounded(server, "max_json_depth", 8, 1, 32,
                "Maximum nesting depth of an input, literal or intermediate JSON value.");
        maxJsonNodes = bounded(server, "max_json_nodes", 256, 8, 4096,
                "Maximum total nodes in one parsed JSON view or JSON literal.");
        maxArrayElements = bounded(server, "max_array_elements", 128, 1, 1024,
                "Maximum elements in one JSON array.");
        maxObjectMembers = bounded(server, "max_object_members", 64, 1, 1024,
                "Maximum members in one JSON object.");
        maxPathDepth = bounded(server, "max_path_depth", 8, 1, 32,
                "Maximum object/array steps in one statically compiled path.");
        maxFunctionDepth = bounded(server, "max_function_call_depth", 8, 1, 32,
                "Maximum nested function-call depth in one rule.");
        maxReferencesPerRule = bounded(server, "max_references_per_rule", 16, 1, 64,
                "Maximum statically bound channel/path references in one rule.");
        maxLiteralArgumentsPerFunction = bounded(server, "max_literal_arguments_per_function", 8, 1, 32,
                "Maximum literal arguments accepted by one function call.");
        maxStringLiteralUtf8Bytes = bounded(server, "max_string_literal_utf8_bytes", 1024, 1, 4096,
                "Maximum decoded UTF-8 bytes in one JSON string literal.");
        maxJoinSeparatorUtf8Bytes = bounded(server, "max_join_separator_utf8_bytes", 64, 1, 256,
                "Maximum decoded UTF-8 bytes in a join separator (the empty separator remains valid).");
        maxNumberTokenUtf8Bytes = bounded(server, "max_number_token_utf8_bytes", 64, 8, 256,
                "Maximum UTF-8 bytes in one JSON number token.");
        maxNumberSignificantDigits = bounded(server, "max_number_significant_digits", 34, 1, 128,
                "Maximum significant decimal digits retained for one structured number.");
        maxNumberAbsoluteExponent = bounded(server, "max_number_absolute_exponent", 308, 1, 4096,
                "Maximum absolute base-10 exponent accepted from a structured number.");
        maxIntermediateUtf8Bytes = bounded(server, "max_intermediate_utf8_bytes", 4096, 64, 16384,
                "Maximum stable JSON size of a function intermediate value.");
        maxIntermediateNodes = bounded(server, "max_intermediate_nodes", 256, 8, 4096,
                "Maximum nodes in a function intermediate array or object.");
        maxNodeVisitsPerRule = bounded(server, "max_node_visits_per_rule", 1024, 16, 16384,
                "Hard maximum value/path node visits during one rule evaluation.");
        // The config allows up to Integer.MAX_VALUE, but the getter still caps any non-default
        // value at the channel byte limit.
        maxOutputUtf8Bytes = bounded(server, "max_output_utf8_bytes", 4096, 1, Integer.MAX_VALUE,
                "Maximum UTF-8 bytes emitted by one structured rule.");
        maxOutputCodePoints = bounded(server, "max_output_code_points", 1024, 1, Integer.MAX_VALUE,
                "Maximum Unicode code points emitted by one structured rule.");
        // The default equals the maximum, so this limit can only be lowered.
        maxRealComponents = bounded(server, "max_real_array_components", 128, 1, 128,
                "Maximum numeric components that may be projected back to an AFN REAL value.");
        maxRoundDigits = bounded(server, "max_round_digits", 3, 0, 3,
                "Maximum digits accepted by round(source,digits).");
        // Closes limits so the scheduler keys land beside it under structured_rules, not inside
        // it.
        server.pop();
        server.comment("Fair tick scheduler budgets. Exhaustion defers dirty rules; it is not a rule error.")
                .push("scheduler");
        maxRulesPerDeviceTick = bounded(server, "max_rules_per_device_tick", 16, 1, 64,
                "Maximum dirty rules evaluated for one device in one server tick.");
        maxNodeVisitsPerDeviceTick = bounded(server, "max_node_visits_per_device_tick", 4096, 128, 262144,
                "Maximum aggregate node visits charged to one device in one server tick.");
        maxDevicesPerServerTick = bounded(server, "max_devices_per_server_tick", 64, 1, 8192,
                "Maximum devices admitted by the fair structured-rule scheduler in one server tick.");
        maxRulesPerServerTick = bounded(server, "max_rules_per_server_tick", 256, 1, 65536,
                "Maximum live dirty-rule evaluations admitted server-wide in one tick.");
        maxNodeVisitsPerServerTick = bounded(server, "max_node_visits_per_server_tick", 65536, 1024, 16777216,
                "Maximum aggregate structured node visits charged server-wide in one tick.");
        server.pop();
        server.comment("GUI preview throttling. Current previews are client-local, read-only, and never publish a result. "
                        + "The server-wide cap is reserved for a future authoritative preview endpoint;")
                .push("preview");
        previewIntervalTicks = bounded(server, "interval_ticks", 10, 2, 1200,
                "Minimum ticks between accepted previews for the same player and edited field.");
        maxPreviewEvaluationsPerServerTick = bounded(server, "max_evaluations_per_server_tick", 8, 1, 256,
                "Reserved server-wide admission cap for future authoritative previews. Current client-local "
                        + "previews do not consume it; live device work will take priority.");
        server.pop();
        server.comment("Persistent protection for result changes without new input.").push("oscillation_guard");
        // The window's minimum (40) equals the threshold's maximum (40), so any in-range pair
        // satisfies the OscillationPolicy rule that the threshold never exceeds the window.
        oscillationWindowTicks = bounded(server, "window_ticks", 40, 40, 1200,
                "Rolling window for result changes without a new input.");
        oscillationChangeThreshold = bounded(server, "change_threshold", 12, 2, 40,
                "Result-change threshold within the rolling window before the output is latched off.");
        oscillationResetStableTicks = bounded(server, "reset_stable_ticks", 100, 20, 72000,
                "Source stability required before an explicit player/admin reset may clear a latched guard.");
        server.pop();
        server.pop();
    }

    /**
     * Puts the comment on the entry and declares it with a default and an inclusive range,
     * returning the handle the getters later read.
     */
    private static ModConfigSpec.IntValue bounded(ModConfigSpec.Builder builder, String name, int defaultValue, int minimum,
                                                  int maximum, String comment) {
        return builder.comment(comment).defineInRange(name, defaultValue, minimum, maximum);
    }

    /**
     * Reports the configured value once loaded and the default true before that; it does not
     * delete stored rule source.
     */
    public static boolean enabled() { ensureDefined(); return booleanValue(enabled); }
    public static int maxSourceUtf8Bytes() { ensureDefined(); return intValue(maxSourceUtf8Bytes); }
    public static int maxSourceCodePoints() { ensureDefined(); return intValue(maxSourceCodePoints); }
    /**
     * Old names kept as plain delegates to the source getters, so they return the same values.
     */
    @Deprecated(forRemoval = false) public static int maxRuleSourceUtf8Bytes() { return maxSourceUtf8Bytes(); }
    @Deprecated(forRemoval = false) public static int maxRuleSourceCodePoints() { return maxSourceCodePoints(); }
    public static int maxDeviceRuleSourceUtf8Bytes() { ensureDefined(); return intValue(maxDeviceRuleSourceUtf8Bytes); }
    public static int maxAstNodes() { ensureDefined(); return intValue(maxAstNodes); }
    public static int maxJsonDepth() { ensureDefined(); return intValue(maxJsonDepth); }
    public static int maxJsonNodes() { ensureDefined(); return intValue(maxJsonNodes); }
    public static int maxArrayElements() { ensureDefined(); return intValue(maxArrayElements); }
    public static int maxObjectMembers() { ensureDefined(); return intValue(maxObjectMembers); }
    public static int maxPathDepth() { ensureDefined(); return intValue(maxPathDepth); }
    public static int maxFunctionDepth() { ensureDefined(); return intValue(maxFunctionDepth); }
    public static int maxReferencesPerRule() { ensureDefined(); return intValue(maxReferencesPerRule); }
    public static int maxLiteralArgumentsPerFunction() { ensureDefined(); return intValue(maxLiteralArgumentsPerFunction); }
    /**
     * The default 1024 is treated as "follow the channel": when the channel allows more than 1024
     * code points, the channel's UTF-8 byte limit is returned instead. For example, with a channel
     * limit of 2048 code points and 8192 bytes, a configured 1024 yields 8192, even above the
     * config maximum of 4096. Any other configured value, even 1023, is returned unchanged.
     */
    public static int maxStringLiteralUtf8Bytes() {
        ensureDefined();
        int configured = intValue(maxStringLiteralUtf8Bytes);
        return configured == 1024 && ChannelTextLimits.maximumCodePoints() > 1024
                ? ChannelTextLimits.maximumUtf8Bytes()
                : configured;
    }
    public static int maxJoinSeparatorUtf8Bytes() { ensureDefined(); return intValue(maxJoinSeparatorUtf8Bytes); }
    public static int maxNumberTokenUtf8Bytes() { ensureDefined(); return intValue(maxNumberTokenUtf8Bytes); }
    public static int maxNumberSignificantDigits() { ensureDefined(); return intValue(maxNumberSignificantDigits); }
    public static int maxNumberAbsoluteExponent() { ensureDefined(); return intValue(maxNumberAbsoluteExponent); }
    public static int maxIntermediateUtf8Bytes() {
        ensureDefined();
        int configured = intValue(maxIntermediateUtf8Bytes);
        // The default 4096 is swapped for the channel's UTF-8 byte limit unconditionally, whether
        // that limit is larger or smaller. Any other value is returned as configured.
        return configured == 4096 ? ChannelTextLimits.maximumUtf8Bytes() : configured;
    }
    public static int maxIntermediateNodes() { ensureDefined(); return intValue(maxIntermediateNodes); }
    /**
     * Caps the per-rule budget by the per-device and server-wide tick budgets, so a single rule
     * never needs more visits than one tick can grant. For example, rule 16384, device 4096 and
     * server 65536 give 4096.
     */
    public static int maxNodeVisitsPerRule() {
        ensureDefined();
        return Math.min(intValue(maxNodeVisitsPerRule),
                Math.min(intValue(maxNodeVisitsPerDeviceTick), intValue(maxNodeVisitsPerServerTick)));
    }
    /**
     * The default 4096 means "use the channel limit"; any other value is clamped to it. For
     * example, with a channel limit of 8192, 2000 gives 2000 and 10000 gives 8192.
     */
    public static int maxOutputUtf8Bytes() {
        ensureDefined();
        int configured = intValue(maxOutputUtf8Bytes);
        int channel = ChannelTextLimits.maximumUtf8Bytes();
        return configured == 4096 ? channel : Math.min(configured, channel);
    }
    /**
     * Same rule as the byte limit: the default 1024 follows the channel code-point limit, and
     * other values are capped by it.
     */
    public static int maxOutputCodePoints() {
        ensureDefined();
        int configured = intValue(maxOutputCodePoints);
        int channel = ChannelTextLimits.maximumCodePoints();
        return configured == 1024 ? channel : Math.min(configured, channel);
    }
    public static int maxRealComponents() { ensureDefined(); return intValue(maxRealComponents); }
    public static int maxRoundDigits() { ensureDefined(); return intValue(maxRoundDigits); }
    public static int maxRulesPerDeviceTick() { ensureDefined(); return intValue(maxRulesPerDeviceTick); }
    public static int maxNodeVisitsPerDeviceTick() { ensureDefined(); return intValue(maxNodeVisitsPerDeviceTick); }
    public static int maxDevicesPerServerTick() { ensureDefined(); return intValue(maxDevicesPerServerTick); }
    public static int maxRulesPerServerTick() { ensureDefined(); return intValue(maxRulesPerServerTick); }
    public static int maxNodeVisitsPerServerTick() { ensureDefined(); return intValue(maxNodeVisitsPerServerTick); }
    public static int previewIntervalTicks() { ensureDefined(); return intValue(previewIntervalTicks); }
    public static int maxPreviewEvaluationsPerServerTick() { ensureDefined(); return intValue(maxPreviewEvaluationsPerServerTick); }
    public static int oscillationWindowTicks() { ensureDefined(); return intValue(oscillationWindowTicks); }
    public static int oscillationChangeThreshold() { ensureDefined(); return intValue(oscillationChangeThreshold); }
    public static int oscillationResetStableTicks() { ensureDefined(); return intValue(oscillationResetStableTicks); }

    /**
     * Arguments are positional, so their order must match the StructuredLimits components. The
     * node-visit cap comes before the intermediate limits here, and the last two pass the raw
     * channel limits. Each getter reads its value separately, so the result reflects the merged
     * values described above.
     */
    public static StructuredLimits limits() {
        ensureDefined();
        return new StructuredLimits(maxSourceUtf8Bytes(), maxSourceCodePoints(), maxDeviceRuleSourceUtf8Bytes(), maxAstNodes(),
                maxJsonDepth(), maxJsonNodes(), maxArrayElements(), maxObjectMembers(), maxPathDepth(),
                maxFunctionDepth(), maxReferencesPerRule(), maxLiteralArgumentsPerFunction(),
                maxStringLiteralUtf8Bytes(), maxJoinSeparatorUtf8Bytes(), maxNodeVisitsPerRule(),
                maxIntermediateUtf8Bytes(), maxIntermediateNodes(), maxNumberTokenUtf8Bytes(),
                maxNumberSignificantDigits(), maxNumberAbsoluteExponent(), maxOutputUtf8Bytes(),
                maxOutputCodePoints(), maxRealComponents(), maxRoundDigits(), ChannelTextLimits.maximumUtf8Bytes(),
                ChannelTextLimits.maximumCodePoints());
    }

    /** Equivalent to {@link #limits()}. */
    public static StructuredLimits snapshotLimits() { return limits(); }

    /**
     * Builds a new record on each call; ensureDefined runs inside each getter. The config minima
     * are all at least 1, so the record's positivity checks pass for configured values.
     */
    public static SchedulerBudget schedulerBudget() {
        return new SchedulerBudget(maxRulesPerDeviceTick(), maxNodeVisitsPerDeviceTick(), maxDevicesPerServerTick(),
                maxRulesPerServerTick(), maxNodeVisitsPerServerTick());
    }

    public static PreviewBudget previewBudget() {
        return new PreviewBudget(previewIntervalTicks(), maxPreviewEvaluationsPerServerTick());
    }

    public static OscillationPolicy oscillationPolicy() {
        return new OscillationPolicy(oscillationWindowTicks(), oscillationChangeThreshold(),
                oscillationResetStableTicks());
    }

    /**
     * Snapshot of the five scheduler budgets; the compact constructor rejects zero or negative
     * values from any caller.
     */
    public record SchedulerBudget(int maxRulesPerDevice, int maxNodeVisitsPerDevice, int maxDevicesServerWide,
                                  int maxRulesServerWide, int maxNodeVisitsServerWide) {
        public SchedulerBudget {
            requirePositive(maxRulesPerDevice, "maxRulesPerDevice");
            requirePositive(maxNodeVisitsPerDevice, "maxNodeVisitsPerDevice");
            requirePositive(maxDevicesServerWide, "maxDevicesServerWide");
            requirePositive(maxRulesServerWide, "maxRulesServerWide");
            requirePositive(maxNodeVisitsServerWide, "maxNodeVisitsServerWide");
        }

        /**
         * Aliases that expose the same components under the getter names used by
         * StructuredRulesConfig.
         */
        public int maxRulesPerDeviceTick() { return maxRulesPerDevice; }
        public int maxNodeVisitsPerDeviceTick() { return maxNodeVisitsPerDevice; }
        public int maxDevicesPerServerTick() { return maxDevicesServerWide; }
        public int maxRulesPerServerTick() { return maxRulesServerWide; }
        public int maxNodeVisitsPerServerTick() { return maxNodeVisitsServerWide; }
    }

    /**
     * Rejects a non-positive interval or cap. The config minimum for the interval is 2, so
     * configured values always pass.
     */
    public record PreviewBudget(int intervalTicks, int maxEvaluationsServerWide) {
        public PreviewBudget {
            requirePositive(intervalTicks, "intervalTicks");
            requirePositive(maxEvaluationsServerWide, "maxEvaluationsServerWide");
        }
    }

    /**
     * Snapshot of the oscillation guard settings, checked when constructed.
     */
    public record OscillationPolicy(int windowTicks, int changeThreshold, int resetStableTicks) {
        public OscillationPolicy {
            requirePositive(windowTicks, "windowTicks");
            requirePositive(changeThreshold, "changeThreshold");
            requirePositive(resetStableTicks, "resetStableTicks");
            // The config ranges already guarantee this ordering, but direct construction such as
            // (10, 12, 100) throws here.
            if (changeThreshold > windowTicks) throw new IllegalArgumentException("changeThreshold must not exceed windowTicks");
        }
    }

    /**
     * Zero counts as invalid as well as negatives, since the check is value < 1.
     */
    private static void requirePositive(int value, String name) {
        if (value < 1) throw new IllegalArgumentException(name + " must be positive");
    }

    /**
     * Reading SERVER_SPEC below triggers AFNRemoteConfig's class initialization if it has not
     * happened yet; that initialization is expected to call define. If defined is still false
     * afterwards, the structured section was never declared and the call fails instead of
     * dereferencing null handles.
     */
    private static void ensureDefined() {
        if (!defined) {
            // Reading the spec forces AFNRemoteConfig to be initialized.
            ModConfigSpec spec = AFNRemoteConfig.SERVER_SPEC;
        }
        if (!defined) {
            throw new IllegalStateException("AFN server config did not define structured rules");
        }
    }

    private static boolean booleanValue(ModConfigSpec.BooleanValue value) {
        // Falls back to the declared default while the spec is not loaded, so callers get a usable
        // value before the config file has been read.
        return AFNRemoteConfig.SERVER_SPEC.isLoaded() ? value.getAsBoolean() : value.getDefault();
    }

    private static int intValue(ModConfigSpec.IntValue value) {
        // Same load check as for booleans. Once loaded, getAsInt returns the live configured
        // value.
        return AFNRemoteConfig.SERVER_SPEC.isLoaded() ? value.getAsInt() : value.getDefault();
    }
}

/*
 * Holds one config flag, "diagnostics.enabled", which defaults to false, and mirrors it into a
 * volatile field so that enabled() can be read from any thread without querying the spec. The
 * mirror is refreshed only by onConfigEvent, which register adds to the mod bus.
 */
package com.daltedex;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class AFNDiagnosticsConfig {
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.BooleanValue ENABLED;

    private static volatile boolean enabled;

    static {
        var builder = new ModConfigSpec.Builder();
        builder.push("diagnostics");
        ENABLED = builder
            .comment("Enable AFN diagnostic logs while reproducing a problem.")
            .define("enabled", false);
        builder.pop();
        SPEC = builder.build();
    }

    private AFNDiagnosticsConfig() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(AFNDiagnosticsConfig::onConfigEvent);
    }

    private static void onConfigEvent(ModConfigEvent event) {
        // Config events from other specs are ignored.
        if (event.getConfig().getSpec() != SPEC) {
            return;
        }

        // Unloading events and an unloaded spec force the flag to false, so no stale value is
        // reported once the config is gone.
        enabled = !(event instanceof ModConfigEvent.Unloading)
            && SPEC.isLoaded()
            && ENABLED.getAsBoolean();
    }

    public static boolean enabled() {
        return enabled;
    }
}

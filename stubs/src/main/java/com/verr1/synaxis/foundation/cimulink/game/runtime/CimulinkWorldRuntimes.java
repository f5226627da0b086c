// Stand-in for SynaXis (Cimulink): finds the runtime of each level and the shared component registry.
package com.verr1.synaxis.foundation.cimulink.game.runtime;

import com.verr1.synaxis.foundation.cimulink.core.component.ComponentRegistry;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

public final class CimulinkWorldRuntimes {
    private static final ComponentRegistry COMPONENTS = new ComponentRegistry();
    private static final CimulinkWorldRuntime WORLD = new CimulinkWorldRuntime();
    private static final Map<ServerLevel, CimulinkLevelRuntime> LEVELS = new WeakHashMap<>();

    private CimulinkWorldRuntimes() {
    }

    public static ComponentRegistry componentRegistry() {
        return COMPONENTS;
    }

    public static synchronized CimulinkLevelRuntime forLevel(ServerLevel level) {
        return LEVELS.computeIfAbsent(level, l -> new CimulinkLevelRuntime(l, WORLD));
    }
}

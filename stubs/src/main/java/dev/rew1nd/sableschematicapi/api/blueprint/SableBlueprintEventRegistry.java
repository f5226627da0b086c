// Stand-in for Sable Schematic API: the registered blueprint events, by id.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class SableBlueprintEventRegistry {
    private static final Map<ResourceLocation, SableBlueprintEvent> EVENTS = new LinkedHashMap<>();

    private SableBlueprintEventRegistry() {
    }

    public static synchronized void register(SableBlueprintEvent event) {
        if (EVENTS.putIfAbsent(event.id(), event) != null) {
            throw new IllegalStateException("Duplicate blueprint event " + event.id());
        }
    }

    public static synchronized Collection<SableBlueprintEvent> events() {
        return List.copyOf(EVENTS.values());
    }
}

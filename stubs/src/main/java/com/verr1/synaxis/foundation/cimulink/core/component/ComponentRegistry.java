// Stand-in for SynaXis (Cimulink): the registry of component types by id.
package com.verr1.synaxis.foundation.cimulink.core.component;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class ComponentRegistry {
    private final Map<ComponentTypeId, ComponentType> types = new LinkedHashMap<>();

    public synchronized void register(ComponentType type) {
        if (types.putIfAbsent(type.id(), type) != null) {
            throw new IllegalStateException("Duplicate component type " + type.id());
        }
    }

    public synchronized Optional<ComponentType> get(ComponentTypeId id) {
        return Optional.ofNullable(types.get(id));
    }
}

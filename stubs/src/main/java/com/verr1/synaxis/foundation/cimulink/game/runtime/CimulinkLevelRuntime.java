// Stand-in for SynaXis (Cimulink): the signal runtime of one level, keeping its registered endpoints.
package com.verr1.synaxis.foundation.cimulink.game.runtime;

import com.verr1.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

public final class CimulinkLevelRuntime {
    private final ServerLevel level;
    private final CimulinkWorldRuntime runtime;
    private final Map<EndpointId, CimulinkEndpoint> endpoints = new LinkedHashMap<>();
    private int revision;

    public CimulinkLevelRuntime(ServerLevel level, CimulinkWorldRuntime runtime) {
        this.level = level;
        this.runtime = runtime;
    }

    public ServerLevel level() {
        return level;
    }

    public CimulinkWorldRuntime runtime() {
        return runtime;
    }

    public synchronized void registerEndpoint(CimulinkEndpoint endpoint) {
        endpoints.put(endpoint.id(), endpoint);
        revision++;
    }

    public synchronized void refreshEndpoint(CimulinkEndpoint endpoint) {
        endpoints.put(endpoint.id(), endpoint);
        revision++;
    }

    public synchronized void unregisterEndpoint(EndpointId id) {
        if (endpoints.remove(id) != null) revision++;
    }

    public synchronized Optional<CimulinkEndpoint> endpoint(EndpointId id) {
        return Optional.ofNullable(endpoints.get(id));
    }

    public synchronized Collection<CimulinkEndpoint> endpoints() {
        return List.copyOf(endpoints.values());
    }

    public synchronized int revision() {
        return revision;
    }
}

/*
 * Indexes each Synaxis runtime's resolved links by the endpoint ids they touch, so a bridge can
 * look up its own links without scanning the whole graph. Each index is cached per runtime and
 * rebuilt when it is 20 or more ticks old. The cache map has weak keys, so the index for a
 * discarded runtime can be collected. All access goes through the synchronized touching method.
 */
package com.daltedex.compat.synaxis;

import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.verr1.synaxis.foundation.cimulink.game.graph.LinkRecord;
import com.verr1.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Cached bridge-local view of Synaxis links. */
final class AFNSynaxisConnections {

    private static final long AUDIT_INTERVAL_TICKS = 20L;

    private static final Map<CimulinkWorldRuntime, Cache> CACHES = new WeakHashMap<>();

    private AFNSynaxisConnections() {
    }

    static synchronized List<LinkRecord> touching(CimulinkWorldRuntime runtime, EndpointId endpointId, long gameTick) {
        Cache cache = CACHES.get(runtime);
        // For example, a cache built at tick 100 is reused for ticks 100 to 119 and rebuilt at
        // tick 120. A tick below 100, such as after the game time is reset, also forces a rebuild.
        if (cache == null || gameTick < cache.builtAt() || gameTick - cache.builtAt() >= AUDIT_INTERVAL_TICKS) {
            cache = rebuild(runtime, gameTick);
            CACHES.put(runtime, cache);
        }
        // An endpoint with no links gets an empty list, never null.
        return cache.touching().getOrDefault(endpointId, List.of());
    }

    private static Cache rebuild(CimulinkWorldRuntime runtime, long gameTick) {
        Map<EndpointId, List<LinkRecord>> builders = new HashMap<>();
        for (var link : runtime.savedGraph().resolvedLinks()) {
            builders.computeIfAbsent(link.from().endpointId(), ignored -> new ArrayList<>()).add(link);
            // A link from an endpoint to itself is added to that endpoint's list only once.
            if (link.from().endpointId().equals(link.to().endpointId())) {
                continue;
            }
            builders.computeIfAbsent(link.to().endpointId(), ignored -> new ArrayList<>()).add(link);
        }
        // The lists and the map are copied into unmodifiable forms, so callers cannot change the
        // shared cache.
        Map<EndpointId, List<LinkRecord>> immutable = new HashMap<>();
        builders.forEach((endpoint, links) -> immutable.put(endpoint, List.copyOf(links)));
        return new Cache(gameTick, Map.copyOf(immutable));
    }

    private record Cache(long builtAt, Map<EndpointId, List<LinkRecord>> touching) {
    }
}

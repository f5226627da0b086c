// Stand-in for SynaXis (Cimulink): whether the runtime may bind an endpoint into the graph.
package com.verr1.synaxis.foundation.cimulink.game.endpoint;

public record EndpointRuntimeBinding(boolean allowed) {
    private static final EndpointRuntimeBinding ALLOWING = new EndpointRuntimeBinding(true);

    public static EndpointRuntimeBinding allowing() {
        return ALLOWING;
    }
}

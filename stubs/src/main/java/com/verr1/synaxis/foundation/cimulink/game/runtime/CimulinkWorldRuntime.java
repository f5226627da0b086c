// Stand-in for SynaXis (Cimulink): the world-wide signal runtime holding the saved link graph.
package com.verr1.synaxis.foundation.cimulink.game.runtime;

import com.verr1.synaxis.foundation.cimulink.game.graph.LinkGraph;

public final class CimulinkWorldRuntime {
    private final LinkGraph savedGraph = new LinkGraph();

    public LinkGraph savedGraph() {
        return savedGraph;
    }
}

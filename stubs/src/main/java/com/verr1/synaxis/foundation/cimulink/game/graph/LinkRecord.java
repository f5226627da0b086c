// Stand-in for SynaXis (Cimulink): a saved wire from one endpoint port to another.
package com.verr1.synaxis.foundation.cimulink.game.graph;

import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointId;

public record LinkRecord(PortRef from, PortRef to, LinkState state) {
    public record PortRef(EndpointId endpointId, String port) {
    }
}

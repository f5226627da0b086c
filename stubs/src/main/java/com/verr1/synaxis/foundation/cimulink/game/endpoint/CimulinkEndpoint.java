// Stand-in for SynaXis (Cimulink): a block-side device that takes part in the signal graph.
package com.verr1.synaxis.foundation.cimulink.game.endpoint;

public interface CimulinkEndpoint {
    EndpointId id();

    EndpointAddress address();

    String displayName();

    EndpointDefinition definition();

    default EndpointRuntimeBinding binding() {
        return EndpointRuntimeBinding.allowing();
    }
}

// Stand-in for SynaXis (Cimulink): a block entity that offers an endpoint.
package com.verr1.synaxis.foundation.cimulink.game.endpoint;

public interface CimulinkEndpointProvider {
    CimulinkEndpoint endpoint();
}

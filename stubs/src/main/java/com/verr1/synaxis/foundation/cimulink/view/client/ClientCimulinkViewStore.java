// Stand-in for SynaXis (Cimulink): the client's store of the view, and the port under the cursor.
package com.verr1.synaxis.foundation.cimulink.view.client;

import com.verr1.synaxis.foundation.cimulink.view.CimulinkViewSnapshot;

public final class ClientCimulinkViewStore {
    public record HoveredPort(CimulinkViewSnapshot.EndpointSummary endpoint, CimulinkViewSnapshot.PortSummary port) {
    }

    private ClientCimulinkViewStore() {
    }
}

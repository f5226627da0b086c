// Stand-in for SynaXis (Cimulink): the client's copy of the view snapshot and the port under the cursor.
package com.verr1.synaxis.foundation.cimulink.view.client;

import com.verr1.synaxis.foundation.cimulink.view.CimulinkViewSnapshot;

public final class ClientCimulinkViewStore {
    public record HoveredPort(CimulinkViewSnapshot.EndpointSummary endpoint, CimulinkViewSnapshot.PortSummary port) {
    }

    private static CimulinkViewSnapshot snapshot = new CimulinkViewSnapshot(java.util.List.of());
    private static HoveredPort hovered;

    private ClientCimulinkViewStore() {
    }

    public static CimulinkViewSnapshot snapshot() {
        return snapshot;
    }

    public static void accept(CimulinkViewSnapshot value) {
        snapshot = value;
    }

    public static HoveredPort hovered() {
        return hovered;
    }

    public static void setHovered(HoveredPort value) {
        hovered = value;
    }
}

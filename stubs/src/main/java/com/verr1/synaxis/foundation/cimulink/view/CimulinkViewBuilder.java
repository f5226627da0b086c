// Stand-in for SynaXis (Cimulink): builds the client view of endpoints from a level runtime.
package com.verr1.synaxis.foundation.cimulink.view;

import com.verr1.synaxis.foundation.cimulink.core.signal.PortDef;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointDefinition;
import com.verr1.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;

import java.util.List;

import net.minecraft.core.Direction;

public final class CimulinkViewBuilder {
    private CimulinkViewBuilder() {
    }

    public static CimulinkViewSnapshot.EndpointSummary endpointSummary(CimulinkLevelRuntime runtime, CimulinkEndpoint endpoint) {
        EndpointDefinition definition = endpoint.definition();
        return new CimulinkViewSnapshot.EndpointSummary(endpoint.id(), endpoint.address(), Direction.UP,
                endpoint.displayName(), List.of(), ports(definition.schema().inputs()), ports(definition.schema().outputs()));
    }

    private static List<CimulinkViewSnapshot.PortSummary> ports(List<PortDef> defs) {
        return defs.stream().map(p -> new CimulinkViewSnapshot.PortSummary(p.name(), p.input(), p.type(), "", 0,
                null, null, new CimulinkViewSnapshot.PortAnchorView(0.5, 0.5, 0.5))).toList();
    }
}

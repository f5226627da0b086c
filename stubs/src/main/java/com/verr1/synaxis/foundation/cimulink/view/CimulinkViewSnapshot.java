// Stand-in for SynaXis (Cimulink): what the client is shown of endpoints and their ports.
package com.verr1.synaxis.foundation.cimulink.view;

import com.verr1.synaxis.foundation.cimulink.core.signal.SignalType;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointAddress;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;

public record CimulinkViewSnapshot(List<EndpointSummary> endpoints) {
    public record EndpointSummary(EndpointId endpointId, EndpointAddress address, Direction outward,
            String displayName, List<String> diagnostics, List<PortSummary> inputs, List<PortSummary> outputs) {
    }

    public record PortSummary(String name, boolean input, SignalType type, String preview, int previewSignature,
            CompoundTag valueTag, CompoundTag defaultValueTag, PortAnchorView anchor) {
    }

    public record PortAnchorView(double x, double y, double z) {
    }
}

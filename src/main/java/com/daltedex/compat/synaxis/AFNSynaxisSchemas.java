/*
 * Translates a bridge port snapshot into Synaxis terms: compile turns each port into an input or
 * output PortDef typed by its format, and labels maps port keys to their display labels.
 */
package com.daltedex.compat.synaxis;

import com.daltedex.bridge.synaxis.SynaxisEndpointSnapshot;
import com.verr1.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.verr1.synaxis.foundation.cimulink.core.signal.PortDef;
import com.verr1.synaxis.foundation.cimulink.core.signal.SignalType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

final class AFNSynaxisSchemas {

    private AFNSynaxisSchemas() {}

    static ComponentSchema compile(SynaxisEndpointSnapshot snapshot) {
        var inputs = new ArrayList<PortDef>();
        var outputs = new ArrayList<PortDef>();
        snapshot.ports().forEach(port -> {
            // The switch has no default, so every format needs a SignalType case here.
            SignalType type = switch (port.format()) {
                case REAL -> SignalType.REAL;
                case BOOLEAN -> SignalType.BOOLEAN;
                case VEC3 -> SignalType.VEC3;
                case QUATERNION -> SignalType.QUATERNION;
                case POSE -> SignalType.POSE;
                case TWIST -> SignalType.TWIST;
            };
            // Any port whose direction is not input becomes an output.
            if (port.direction().input()) inputs.add(PortDef.input(port.key(), type));
            else outputs.add(PortDef.output(port.key(), type));
        });
        return ComponentSchema.of(inputs, outputs);
    }

    static Map<String, String> labels(SynaxisEndpointSnapshot snapshot) {
        var labels = new LinkedHashMap<String, String>();
        // A later port with a repeated key overwrites the earlier label, and the copy returned is
        // unmodifiable.
        snapshot.ports().forEach(port -> labels.put(port.key(), port.label()));
        return Map.copyOf(labels);
    }
}

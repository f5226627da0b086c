// Stand-in for SynaXis (Cimulink): the input and output ports of a component.
package com.verr1.synaxis.foundation.cimulink.core.component;

import com.verr1.synaxis.foundation.cimulink.core.signal.PortDef;

import java.util.List;

public record ComponentSchema(List<PortDef> inputs, List<PortDef> outputs) {
    public ComponentSchema {
        inputs = List.copyOf(inputs);
        outputs = List.copyOf(outputs);
    }

    public static ComponentSchema of(List<PortDef> inputs, List<PortDef> outputs) {
        return new ComponentSchema(inputs, outputs);
    }
}

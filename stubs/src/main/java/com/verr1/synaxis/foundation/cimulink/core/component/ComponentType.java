// Stand-in for SynaXis (Cimulink): a kind of component: its schema, memory and evaluation.
package com.verr1.synaxis.foundation.cimulink.core.component;

import com.verr1.synaxis.foundation.cimulink.core.signal.SignalReader;
import com.verr1.synaxis.foundation.cimulink.core.signal.SignalWriter;

public interface ComponentType {
    ComponentTypeId id();

    ComponentSchema schema(ComponentConfig config);

    ComponentConfig defaultConfig();

    ComponentMemory createMemory(ComponentConfig config);

    ComponentSemantics semantics(ComponentConfig config);

    void evaluate(EvalContext context, ComponentConfig config, ComponentMemory memory, SignalReader reader,
            SignalWriter writer);

    default void step(EvalContext context, ComponentConfig config, ComponentMemory memory, SignalReader reader,
            SignalWriter writer) {
    }
}

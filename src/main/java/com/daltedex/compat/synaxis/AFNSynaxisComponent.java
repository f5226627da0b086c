/*
 * Defines the Cimulink component type used by every bridge endpoint. The type is a stateless
 * singleton, and each endpoint's data is held in Config: the endpoint, its snapshot and its
 * compiled schema. evaluate reads every publish port's current value from the bridge and writes it
 * to the matching output port. step runs the other way: for each connected receive port it reads
 * the input and either submits it to the bridge or clears it. Without a Config or an endpoint,
 * both methods do little or nothing.
 */
package com.daltedex.compat.synaxis;

import com.daltedex.bridge.model.SynaxisFormat;
import com.daltedex.bridge.synaxis.SynaxisEndpointSnapshot;
import com.daltedex.bridge.synaxis.SynaxisPortDescriptor;
import com.daltedex.bridge.synaxis.SynaxisSignal;
import com.verr1.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.verr1.synaxis.foundation.cimulink.core.component.ComponentMemory;
import com.verr1.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.verr1.synaxis.foundation.cimulink.core.component.ComponentSemantics;
import com.verr1.synaxis.foundation.cimulink.core.component.ComponentType;
import com.verr1.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.verr1.synaxis.foundation.cimulink.core.component.EmptyComponentMemory;
import com.verr1.synaxis.foundation.cimulink.core.component.EvalContext;
import com.verr1.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.verr1.synaxis.foundation.cimulink.core.signal.InputPort;
import com.verr1.synaxis.foundation.cimulink.core.signal.OutputPort;
import com.verr1.synaxis.foundation.cimulink.core.signal.SignalReader;
import com.verr1.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.verr1.synaxis.foundation.cimulink.core.signal.SignalWriter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Publishes bridge outputs and forwards connected inputs for one bridge endpoint. */
public final class AFNSynaxisComponent implements ComponentType {

    public static final ComponentTypeId ID = ComponentTypeId.of("create_afn:bridge");
    public static final AFNSynaxisComponent INSTANCE = new AFNSynaxisComponent();

    /**
     * A schema with no inputs and no outputs, used for the default config and for any config that
     * is not a Config.
     */
    private static final ComponentSchema EMPTY_SCHEMA = ComponentSchema.of(List.of(), List.of());

    private AFNSynaxisComponent() {
    }

    @Override
    public ComponentTypeId id() {
        return ID;
    }

    @Override
    public ComponentSchema schema(ComponentConfig config) {
        // A config of any other type yields the empty schema, so it exposes no ports.
        return config instanceof Config cfg ? cfg.schema() : EMPTY_SCHEMA;
    }

    @Override
    public ComponentConfig defaultConfig() {
        return Config.empty();
    }

    @Override
    public ComponentMemory createMemory(ComponentConfig config) {
        // No per-instance memory is used; the signal state lives in the bridge itself.
        return EmptyComponentMemory.INSTANCE;
    }

    @Override
    public ComponentSemantics semantics(ComponentConfig config) {
        // Every output maps to an empty dependency set, so no output is declared to depend on any
        // input. Execution is limited to the game-tick domain.
        ComponentSchema schema = schema(config);
        Map<String, Set<String>> dependencies = new LinkedHashMap<>();
        schema.outputs().forEach(output -> dependencies.put(output.name(), Set.of()));
        return new ComponentSemantics(true, true, true, Set.of(ExecutionDomain.GAME_TICK), dependencies);
    }

    @Override
    public void evaluate(
            EvalContext context,
            ComponentConfig config,
            ComponentMemory memory,
            SignalReader reader,
            SignalWriter writer
    ) {
        // A config of another type writes nothing.
        if (!(config instanceof Config cfg)) {
            return;
        }
        AFNSynaxisEndpoint endpoint = cfg.endpoint();
        for (SynaxisPortDescriptor publish : cfg.snapshot().publishPorts()) {
            // When there is no endpoint, BOOLEAN ports publish false and other formats publish a
            // value built from an empty component list.
            SynaxisSignal value = endpoint == null
                    ? AFNSynaxisEndpoint.safeDefault(publish)
                    : endpoint.readOutput(publish.key());
            writer.write(new OutputPort(publish.key()), typedValue(publish.format(), value));
        }
    }

    @Override
    public void step(
            EvalContext context,
            ComponentConfig config,
            ComponentMemory memory,
            SignalReader reader,
            SignalWriter writer
    ) {
        // step needs a live endpoint because it writes into the bridge; the default config has a
        // null endpoint and returns here.
        if (!(config instanceof Config cfg) || cfg.endpoint() == null) {
            return;
        }
        AFNSynaxisEndpoint endpoint = cfg.endpoint();
        for (SynaxisPortDescriptor receive : cfg.snapshot().receivePorts()) {
            // Receive ports with no resolved link are skipped. Inputs that become disconnected are
            // cleared by the endpoint's connection audit, not here.
            if (!endpoint.inputConnected(receive.key())) {
                continue;
            }
            SignalValue value = reader.read(new InputPort(receive.key()));
            // A null read means no signal arrived this step, so the bridge input is cleared rather
            // than left at a stale value.
            if (value == null) {
                endpoint.clearInput(receive.key());
                continue;
            }
            endpoint.submitInput(receive.key(), AFNSynaxisSignals.fromSynaxis(value));
        }
    }

    private static SignalValue typedValue(SynaxisFormat format, SynaxisSignal signal) {
        return AFNSynaxisSignals.toSynaxis(format, signal);
    }

    public record Config(
            AFNSynaxisEndpoint endpoint,
            SynaxisEndpointSnapshot snapshot,
            ComponentSchema schema
    ) implements ComponentConfig {
        /**
         * Default config with a fixed endpoint UUID, no endpoint and the empty schema. Because the
         * endpoint is null, step returns at once.
         */
        static Config empty() {
            SynaxisEndpointSnapshot snapshot = SynaxisEndpointSnapshot.empty(UUID.fromString("b47c1677-4ea5-423d-9d9e-95856494c621"));
            return new Config(null, snapshot, EMPTY_SCHEMA);
        }
    }
}

/*
 * Attaches bridges to the Synaxis runtime. attach gives each bridge a Handle that wraps an
 * endpoint obtained from the provider. Handle.tick does nothing on client levels or for removed
 * bridges. On its first server tick it registers the endpoint; after a schema change it refreshes
 * the registration; and it audits linked ports when at least 20 ticks have passed. close
 * unregisters and resets every flag, so a later tick registers the endpoint again from scratch.
 */
package com.daltedex.compat.synaxis;

import com.daltedex.bridge.BridgeBlockEntity;
import com.daltedex.bridge.synaxis.SynaxisDriver;
import com.daltedex.bridge.synaxis.SynaxisEndpointSnapshot;
import com.verr1.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;
import com.verr1.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;

import net.minecraft.server.level.ServerLevel;

/**
 * Attaches bridges to the Synaxis runtime. Each handle registers one Synaxis
 * endpoint and periodically audits which of its ports are linked.
 */
enum AFNSynaxisDriver implements SynaxisDriver {
    INSTANCE;

    private static final long CONNECTION_AUDIT_INTERVAL_TICKS = 20L;

    @Override
    public SynaxisEndpointHandle attach(BridgeBlockEntity bridge, SynaxisEndpointSnapshot initialSnapshot) {
        return new Handle(bridge, initialSnapshot);
    }

    private static final class Handle implements SynaxisEndpointHandle {
        private final BridgeBlockEntity bridge;
        private final AFNSynaxisEndpoint endpoint;
        private boolean registered;
        private boolean dirty;
        /**
         * Long.MIN_VALUE means no audit has run yet, which forces one on the first registered
         * tick.
         */
        private long lastConnectionAuditTick = Long.MIN_VALUE;

        private Handle(BridgeBlockEntity bridge, SynaxisEndpointSnapshot initialSnapshot) {
            this.bridge = bridge;
            this.endpoint = AFNSynaxisEndpointProviders.attach(bridge, initialSnapshot);
        }

        @Override
        public void tick() {
            if (!(bridge.getLevel() instanceof ServerLevel level) || bridge.isRemoved()) {
                return;
            }
            CimulinkLevelRuntime runtime = CimulinkWorldRuntimes.forLevel(level);
            // Registration waits for a tick because it needs the bridge's server level and that
            // level's runtime.
            if (!registered) {
                runtime.registerEndpoint(endpoint);
                registered = true;
                // A fresh registration already carries the current schema, so any pending refresh
                // is dropped.
                dirty = false;
            } else if (dirty) {
                runtime.refreshEndpoint(endpoint);
                dirty = false;
            }
            long now = level.getGameTime();
            if (auditDue(now)) {
                // The audit passes the links touching this endpoint to the endpoint, which updates
                // its connected-port sets.
                endpoint.updateConnectedPorts(AFNSynaxisConnections.touching(runtime.runtime(), endpoint.id(), now));
                lastConnectionAuditTick = now;
            }
        }

        private boolean auditDue(long now) {
            // For example, with the last audit at tick 40, tick 59 skips and tick 60 audits. A
            // tick below 40 audits at once so that a game-time reset cannot stall the audits.
            return lastConnectionAuditTick == Long.MIN_VALUE
                    || now < lastConnectionAuditTick
                    || now - lastConnectionAuditTick >= CONNECTION_AUDIT_INTERVAL_TICKS;
        }

        @Override
        public void configurationChanged(SynaxisEndpointSnapshot snapshot) {
            // The comparison must run before update, because update replaces the snapshot that is
            // being compared.
            boolean schemaChanged = !endpoint.snapshot().sameSchema(snapshot);
            endpoint.update(snapshot);
            // Only schema changes trigger a runtime refresh; other snapshot changes take effect
            // through update alone.
            if (schemaChanged) {
                dirty = true;
            }
        }

        @Override
        public void close() {
            // The endpoint is unregistered only if it was registered and the bridge is still in a
            // server level.
            if (registered && bridge.getLevel() instanceof ServerLevel level) {
                CimulinkWorldRuntimes.forLevel(level).unregisterEndpoint(endpoint.id());
            }
            // The bridge-side connection state is cleared even when no unregistration happened.
            endpoint.clearConnectedPorts();
            registered = false;
            dirty = false;
            lastConnectionAuditTick = Long.MIN_VALUE;
        }
    }
}

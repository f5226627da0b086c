/*
 * Connects the AFN bridge to Synaxis. init adds a common-setup listener and ignores any later
 * calls. The setup step then registers three things: the bridge component type, a PlantPort
 * provider for the bridge block entity type, and the driver that attaches bridges to the runtime.
 */
package com.daltedex.compat.synaxis;

import com.daltedex.AFNBlockEntities;
import com.daltedex.DalteDex;
import com.daltedex.bridge.AdaptiveBridgeBlockEntity;
import com.daltedex.bridge.synaxis.SynaxisIntegration;
import com.verr1.synaxis.foundation.cimulink.game.body.PlantPortProviders;
import com.verr1.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

public final class AFNSynaxisCompat {

    private static final AtomicBoolean INITIALISED = new AtomicBoolean();

    private AFNSynaxisCompat() {
    }

    public static void init(IEventBus modBus) {
        // compareAndSet lets only the first caller add the listener, so calling init more than
        // once never registers the setup twice.
        if (INITIALISED.compareAndSet(false, true)) {
            modBus.addListener(AFNSynaxisCompat::commonSetup);
        }
    }

    private static void commonSetup(FMLCommonSetupEvent event) {
        // The registrations run as queued work rather than directly inside the parallel setup
        // dispatch, so they run one after another.
        event.enqueueWork(() -> {
            CimulinkWorldRuntimes.componentRegistry().register(AFNSynaxisComponent.INSTANCE);
            // The provider returns an empty Optional unless the block entity is an adaptive bridge
            // with a loaded controller. The plant port wraps that controller.
            PlantPortProviders.register(AFNBlockEntities.BRIDGE.get(), (blockEntity, endpointId, displayName) ->
                    Optional.ofNullable(blockEntity instanceof AdaptiveBridgeBlockEntity bridge && bridge.loadedController() != null
                            ? new AFNSynaxisPlantPort(bridge.loadedController(), endpointId, displayName)
                            : null));
            SynaxisIntegration.install(AFNSynaxisDriver.INSTANCE);
            DalteDex.LOGGER.info("Registered AFN bridge Synaxis endpoint and PlantPort provider");
        });
    }
}

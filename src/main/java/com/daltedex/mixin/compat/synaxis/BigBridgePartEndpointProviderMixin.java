/*
 * Makes each BigBridgePartBlockEntity act as a Cimulink endpoint provider by adding an endpoint()
 * method that forwards to the part's controller.
 */
package com.daltedex.mixin.compat.synaxis;

import com.daltedex.bridge.BigBridgePartBlockEntity;
import com.daltedex.compat.synaxis.AFNSynaxisEndpointProviders;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpointProvider;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(BigBridgePartBlockEntity.class)
abstract class BigBridgePartEndpointProviderMixin implements CimulinkEndpointProvider {
    @Override
    public CimulinkEndpoint endpoint() {
        // Converts the controller with AFNSynaxisEndpointProviders.endpoint; a part without a
        // controller yields null.
        return ((BigBridgePartBlockEntity) (Object) this)
                .controller()
                .map(AFNSynaxisEndpointProviders::endpoint)
                .orElse(null);
    }
}

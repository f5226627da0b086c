/*
 * Lets every BridgeBlockEntity act as a Cimulink endpoint provider.
 */
package com.daltedex.mixin.compat.synaxis;

import com.daltedex.bridge.BridgeBlockEntity;
import com.daltedex.compat.synaxis.AFNSynaxisEndpointProviders;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpointProvider;

import org.spongepowered.asm.mixin.Mixin;

// Makes bridges Cimulink endpoint providers; the endpoint itself is built in
// AFNSynaxisEndpointProviders.
@Mixin(BridgeBlockEntity.class)
abstract class BridgeEndpointProviderMixin implements CimulinkEndpointProvider {
    @Override public CimulinkEndpoint endpoint() {
        // The cast through Object is needed because the compiler sees this as the mixin class, not
        // as BridgeBlockEntity.
        return AFNSynaxisEndpointProviders.endpoint((BridgeBlockEntity) (Object) this);
    }
}

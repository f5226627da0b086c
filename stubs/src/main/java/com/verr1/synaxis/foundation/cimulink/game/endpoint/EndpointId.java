// Stand-in for SynaXis (Cimulink): the stable id of an endpoint.
package com.verr1.synaxis.foundation.cimulink.game.endpoint;

import java.util.UUID;

public record EndpointId(UUID value) {
    public static EndpointId of(UUID value) {
        return new EndpointId(value);
    }
}

// Stand-in for SynaXis (Cimulink): display labels for an endpoint's ports.
package com.verr1.synaxis.foundation.cimulink.game.endpoint;

import java.util.Map;

public record EndpointUiHints(Map<String, String> portLabels) {
}

// Stand-in for Simulated: the service that hands out Simulated's server config.
package dev.simulated_team.simulated.service;

import dev.simulated_team.simulated.config.server.SimServer;

public class SimConfigService {
    public static final SimConfigService INSTANCE = new SimConfigService();
    private final SimServer server = new SimServer();

    public SimServer server() {
        return server;
    }
}

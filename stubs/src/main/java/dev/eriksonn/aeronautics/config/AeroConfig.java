// Stand-in for Aeronautics: the holder of Aeronautics' server config.
package dev.eriksonn.aeronautics.config;

import dev.eriksonn.aeronautics.config.server.AeroServer;

public class AeroConfig {
    private static final AeroServer SERVER = new AeroServer();

    public static AeroServer server() {
        return SERVER;
    }
}

// Stand-in for Aeronautics: its server config, holding the block settings.
package dev.eriksonn.aeronautics.config.server;

import net.createmod.catnip.config.ConfigBase;

public class AeroServer extends ConfigBase {
    public final AeroBlockConfigs blocks = new AeroBlockConfigs();
}

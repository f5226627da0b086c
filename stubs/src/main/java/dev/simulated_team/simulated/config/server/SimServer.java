// Stand-in for Simulated: its server config, holding the block settings.
package dev.simulated_team.simulated.config.server;

import dev.simulated_team.simulated.config.server.blocks.SimBlockConfigs;
import net.createmod.catnip.config.ConfigBase;

public class SimServer extends ConfigBase {
    public final SimBlockConfigs blocks = new SimBlockConfigs();
}

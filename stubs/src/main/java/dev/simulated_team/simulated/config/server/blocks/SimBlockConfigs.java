// Stand-in for Simulated: the server config's block settings (laser_pointer_max_range, default 100).
package dev.simulated_team.simulated.config.server.blocks;

import net.createmod.catnip.config.ConfigBase;

public class SimBlockConfigs extends ConfigBase {
    public final ConfigInt laserPointerRange = new ConfigInt(100);
}

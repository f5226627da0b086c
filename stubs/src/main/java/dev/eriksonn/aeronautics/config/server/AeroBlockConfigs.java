// Stand-in for Aeronautics: the server config's block settings (hot_air_burner_max, default 500).
package dev.eriksonn.aeronautics.config.server;

import net.createmod.catnip.config.ConfigBase;

public class AeroBlockConfigs extends ConfigBase {
    public final ConfigInt hotAirBurnerMaxHotAir = new ConfigInt(500);
}

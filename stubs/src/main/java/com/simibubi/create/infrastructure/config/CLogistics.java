// Stand-in for Create: Create's logistics settings.
package com.simibubi.create.infrastructure.config;

import com.simibubi.create.foundation.config.ConfigBase;

public class CLogistics extends ConfigBase {
    public final ConfigInt linkRange = new ConfigInt(256);
    public final ConfigInt packagePortRange = new ConfigInt(5);
    public final ConfigInt mechanicalArmRange = new ConfigInt(5);
}

// Stand-in for Create: Create's kinetics settings.
package com.simibubi.create.infrastructure.config;

import com.simibubi.create.foundation.config.ConfigBase;

public class CKinetics extends ConfigBase {
    public final ConfigInt maxRotationSpeed = new ConfigInt(256);
    public final ConfigInt maxEjectorDistance = new ConfigInt(32);
}

// Stand-in for Create: Create's server settings.
package com.simibubi.create.infrastructure.config;

import com.simibubi.create.foundation.config.ConfigBase;

public class CServer extends ConfigBase {
    public final CLogistics logistics = new CLogistics();
    public final CKinetics kinetics = new CKinetics();
}

// Stand-in for Flywheel: the library's instance types.
package dev.engine_room.flywheel.lib.instance;

import dev.engine_room.flywheel.api.instance.InstanceType;

public final class InstanceTypes {
    public static final InstanceType<OrientedInstance> ORIENTED = new InstanceType<>(OrientedInstance::new);

    private InstanceTypes() {
    }
}

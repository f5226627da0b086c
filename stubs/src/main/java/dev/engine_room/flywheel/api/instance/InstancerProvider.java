// Stand-in for Flywheel: hands out instancers by instance type and model.
package dev.engine_room.flywheel.api.instance;

import dev.engine_room.flywheel.api.model.Model;

public interface InstancerProvider {
    <I extends Instance> Instancer<I> instancer(InstanceType<I> type, Model model);
}

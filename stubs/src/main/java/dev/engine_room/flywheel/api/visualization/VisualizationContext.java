// Stand-in for Flywheel: what a visual is given to make its instances.
package dev.engine_room.flywheel.api.visualization;

import dev.engine_room.flywheel.api.instance.InstancerProvider;

public interface VisualizationContext {
    InstancerProvider instancerProvider();
}

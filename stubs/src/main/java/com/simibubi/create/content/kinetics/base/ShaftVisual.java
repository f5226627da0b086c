// Stand-in for Create: the visual of a block entity drawn with a turning shaft.
package com.simibubi.create.content.kinetics.base;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;

public class ShaftVisual<T extends KineticBlockEntity> extends KineticBlockEntityVisual<T> {
    public ShaftVisual(VisualizationContext context, T blockEntity, float partialTick) {
        super(context, blockEntity, partialTick);
    }
}

// Stand-in for Create: the press's visual: its head instance.
package com.simibubi.create.content.kinetics.press;

import com.simibubi.create.content.kinetics.base.ShaftVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.OrientedInstance;
import dev.engine_room.flywheel.lib.model.Models;
import com.simibubi.create.AllPartialModels;

public class PressVisual extends ShaftVisual<MechanicalPressBlockEntity> {
    private final OrientedInstance pressHead;

    public PressVisual(VisualizationContext context, MechanicalPressBlockEntity blockEntity, float partialTick) {
        super(context, blockEntity, partialTick);
        pressHead = instancerProvider().instancer(InstanceTypes.ORIENTED, Models.partial(AllPartialModels.MECHANICAL_PRESS_HEAD))
                .createInstance();
        // The head is placed only once, here; Create's press visual also moves the head every
        // frame as the stroke runs.
        transformModels(partialTick);
    }

    private void transformModels(float pt) {
        float offset = blockEntity.getPressingBehaviour() == null ? 0 : blockEntity.getPressingBehaviour().getRenderedHeadOffset(pt);
        pressHead.position(getVisualPosX(), getVisualPosY() - offset, getVisualPosZ()).setChanged();
    }

    private float getVisualPosX() { return blockEntity.getBlockPos().getX(); }
    private float getVisualPosY() { return blockEntity.getBlockPos().getY(); }
    private float getVisualPosZ() { return blockEntity.getBlockPos().getZ(); }

    @Override
    protected void _delete() {
        pressHead.delete();
    }
}

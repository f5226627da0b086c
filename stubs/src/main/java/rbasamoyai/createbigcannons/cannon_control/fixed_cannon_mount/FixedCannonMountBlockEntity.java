// Stand-in for Create Big Cannons: the fixed cannon mount, whose yaw and pitch scroll slots turn its mounted cannon from its base angles.
package rbasamoyai.createbigcannons.cannon_control.fixed_cannon_mount;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

public class FixedCannonMountBlockEntity extends SmartBlockEntity {
    private ScrollValueBehaviour yawSlot;
    private ScrollValueBehaviour pitchSlot;
    private boolean running;
    private float cannonYaw;
    private float cannonPitch;
    private PitchOrientedContraptionEntity mountedContraption;

    public FixedCannonMountBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        yawSlot = new ScrollValueBehaviour(Component.literal("yaw"), this, null).between(-45, 45);
        pitchSlot = new ScrollValueBehaviour(Component.literal("pitch"), this, null).between(-45, 45);
        behaviours.add(yawSlot);
        behaviours.add(pitchSlot);
    }

    public PitchOrientedContraptionEntity getContraption() { return mountedContraption; }

    /** Assembly (engine work) is done by the caller; the mount keeps the entity and runs. */
    public void setContraption(PitchOrientedContraptionEntity entity) {
        mountedContraption = entity;
        running = entity != null;
    }

    /** Turns the mounted cannon to the base angles plus the slots' offsets. */
    protected void applyRotation() {
        if (mountedContraption == null) return;
        mountedContraption.prevYaw = mountedContraption.yaw;
        mountedContraption.prevPitch = mountedContraption.pitch;
        mountedContraption.yaw = cannonYaw + yawSlot.getValue();
        mountedContraption.pitch = cannonPitch + pitchSlot.getValue();
    }
}

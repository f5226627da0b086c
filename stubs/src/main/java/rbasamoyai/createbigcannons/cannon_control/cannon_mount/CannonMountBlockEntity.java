// Stand-in for Create Big Cannons: the cannon mount, holding the cannon's yaw and pitch and turning at its speeds.
package rbasamoyai.createbigcannons.cannon_control.cannon_mount;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import rbasamoyai.createbigcannons.cannon_control.ControlPitchContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

public class CannonMountBlockEntity extends KineticBlockEntity implements ControlPitchContraption {
    protected float cannonYaw;
    protected float cannonPitch;
    protected boolean running;
    protected PitchOrientedContraptionEntity mountedContraption;

    public CannonMountBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean isRunning() { return running; }
    public PitchOrientedContraptionEntity getContraption() { return mountedContraption; }

    /** Assembly (engine work) is done by the caller; the mount keeps the entity and runs. */
    public void setContraption(PitchOrientedContraptionEntity entity) {
        mountedContraption = entity;
        running = entity != null;
        if (entity != null) entity.setController(this);
    }

    public float getYawSpeed() { return getSpeed() / 8f; }
    public float getPitchSpeed() { return getSpeed() / 8f; }

    /** Passes the mount's angles to the mounted cannon. */
    protected void applyRotation() {
        if (mountedContraption == null) return;
        mountedContraption.prevYaw = mountedContraption.yaw;
        mountedContraption.prevPitch = mountedContraption.pitch;
        mountedContraption.yaw = cannonYaw;
        mountedContraption.pitch = cannonPitch;
    }

    public void setAngles(float yaw, float pitch) {
        cannonYaw = yaw;
        cannonPitch = pitch;
    }
}

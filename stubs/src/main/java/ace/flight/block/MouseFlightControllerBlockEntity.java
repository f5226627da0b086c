// Stand-in for Create Flight Control: the mouse flight controller, whose aim, PD gains and speed limits are set together.
package ace.flight.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class MouseFlightControllerBlockEntity extends BlockEntity {
    public boolean defaultEnabled;
    public Direction bodyForwardFacing = Direction.NORTH;
    public double mouseSensitivity = 0.2;
    public double maxAimAngleDegrees = 45.0;
    public double pitchKp = 1.0;
    public double pitchKd = 0.5;
    public double yawKp = 1.0;
    public double yawKd = 0.5;
    public double rollKp = 1.0;
    public double rollKd = 0.5;
    public double maxPitchAcceleration = 1.0;
    public double maxYawAcceleration = 1.0;
    public double maxRollAcceleration = 1.0;
    public double maxBankDegrees = 30.0;
    public double aggressiveTurnDegrees = 90.0;
    public double noseCrosshairDistance = 64.0;
    public double maxPitchVelocity = 1.0;
    public double maxYawVelocity = 1.0;
    public double maxRollVelocity = 1.0;
    public double redstonePitchKp = 1.0;
    public double redstonePitchKd = 0.5;
    public double redstoneYawKp = 1.0;
    public double redstoneYawKd = 0.5;
    public double redstoneRollKp = 1.0;
    public double redstoneRollKd = 0.5;
    public double redstoneMaxPitchVelocity = 1.0;
    public double redstoneMaxYawVelocity = 1.0;
    public double redstoneMaxRollVelocity = 1.0;
    public double sableCameraCenterYOffset;
    public double mouseTargetYOffset;
    public boolean syncRedstoneMaxAngularVelocity;

    public MouseFlightControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void setConfig(boolean defaultEnabled, Direction bodyForwardFacing, double mouseSensitivity, double maxAimAngleDegrees, double pitchKp, double pitchKd, double yawKp, double yawKd, double rollKp, double rollKd, double maxPitchAcceleration, double maxYawAcceleration, double maxRollAcceleration, double maxBankDegrees, double aggressiveTurnDegrees, double noseCrosshairDistance, double maxPitchVelocity, double maxYawVelocity, double maxRollVelocity, double redstonePitchKp, double redstonePitchKd, double redstoneYawKp, double redstoneYawKd, double redstoneRollKp, double redstoneRollKd, double redstoneMaxPitchVelocity, double redstoneMaxYawVelocity, double redstoneMaxRollVelocity, double sableCameraCenterYOffset, double mouseTargetYOffset, boolean syncRedstoneMaxAngularVelocity) {
        this.defaultEnabled = defaultEnabled;
        this.bodyForwardFacing = bodyForwardFacing;
        this.mouseSensitivity = mouseSensitivity;
        this.maxAimAngleDegrees = maxAimAngleDegrees;
        this.pitchKp = pitchKp;
        this.pitchKd = pitchKd;
        this.yawKp = yawKp;
        this.yawKd = yawKd;
        this.rollKp = rollKp;
        this.rollKd = rollKd;
        this.maxPitchAcceleration = maxPitchAcceleration;
        this.maxYawAcceleration = maxYawAcceleration;
        this.maxRollAcceleration = maxRollAcceleration;
        this.maxBankDegrees = maxBankDegrees;
        this.aggressiveTurnDegrees = aggressiveTurnDegrees;
        this.noseCrosshairDistance = noseCrosshairDistance;
        this.maxPitchVelocity = maxPitchVelocity;
        this.maxYawVelocity = maxYawVelocity;
        this.maxRollVelocity = maxRollVelocity;
        this.redstonePitchKp = redstonePitchKp;
        this.redstonePitchKd = redstonePitchKd;
        this.redstoneYawKp = redstoneYawKp;
        this.redstoneYawKd = redstoneYawKd;
        this.redstoneRollKp = redstoneRollKp;
        this.redstoneRollKd = redstoneRollKd;
        this.redstoneMaxPitchVelocity = redstoneMaxPitchVelocity;
        this.redstoneMaxYawVelocity = redstoneMaxYawVelocity;
        this.redstoneMaxRollVelocity = redstoneMaxRollVelocity;
        this.sableCameraCenterYOffset = sableCameraCenterYOffset;
        this.mouseTargetYOffset = mouseTargetYOffset;
        this.syncRedstoneMaxAngularVelocity = syncRedstoneMaxAngularVelocity;
        setChanged();
    }
}

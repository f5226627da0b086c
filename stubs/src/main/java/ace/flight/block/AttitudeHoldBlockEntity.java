// Stand-in for Create Flight Control: the attitude hold block, whose PD gains, mode and body facing are set together.
package ace.flight.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class AttitudeHoldBlockEntity extends BlockEntity {
    public enum Mode { LEVEL_NO_YAW, LEVEL, HOLD_CURRENT }

    public double kp = 1.0;
    public double kd = 0.5;
    public Mode mode = Mode.LEVEL;
    public Direction bodyForwardFacing = Direction.NORTH;
    public boolean defaultEnabled;

    public AttitudeHoldBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void setConfig(double kp, double kd, Mode mode, Direction bodyForwardFacing, boolean defaultEnabled) {
        this.kp = kp;
        this.kd = kd;
        this.mode = mode;
        this.bodyForwardFacing = bodyForwardFacing;
        this.defaultEnabled = defaultEnabled;
        setChanged();
    }
}

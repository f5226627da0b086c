// Stand-in for Create Flight Control: the linear velocity coupler, whose per-axis PD gains and speed limits are set together.
package ace.flight.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class VelocityCouplerBlockEntity extends BlockEntity {
    public boolean defaultEnabled;
    public double kpX = 1.0;
    public double kpY = 1.0;
    public double kpZ = 1.0;
    public double kdX = 0.5;
    public double kdY = 0.5;
    public double kdZ = 0.5;
    public double maxVxPos = 1.0;
    public double maxVxNeg = 1.0;
    public double maxVyPos = 1.0;
    public double maxVyNeg = 1.0;
    public double maxVzPos = 1.0;
    public double maxVzNeg = 1.0;

    public VelocityCouplerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void setConfig(boolean defaultEnabled, double kpX, double kpY, double kpZ, double kdX, double kdY, double kdZ, double maxVxPos, double maxVxNeg, double maxVyPos, double maxVyNeg, double maxVzPos, double maxVzNeg) {
        this.defaultEnabled = defaultEnabled;
        this.kpX = kpX;
        this.kpY = kpY;
        this.kpZ = kpZ;
        this.kdX = kdX;
        this.kdY = kdY;
        this.kdZ = kdZ;
        this.maxVxPos = maxVxPos;
        this.maxVxNeg = maxVxNeg;
        this.maxVyPos = maxVyPos;
        this.maxVyNeg = maxVyNeg;
        this.maxVzPos = maxVzPos;
        this.maxVzNeg = maxVzNeg;
        setChanged();
    }
}

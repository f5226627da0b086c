// Stand-in for Create Flight Control: the angular velocity coupler, whose per-axis PD gains and speed limits are set together.
package ace.flight.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class AngularVelocityCouplerBlockEntity extends BlockEntity {
    public boolean defaultEnabled;
    public double kpX = 1.0;
    public double kpY = 1.0;
    public double kpZ = 1.0;
    public double kdX = 0.5;
    public double kdY = 0.5;
    public double kdZ = 0.5;
    public double maxWxPos = 1.0;
    public double maxWxNeg = 1.0;
    public double maxWyPos = 1.0;
    public double maxWyNeg = 1.0;
    public double maxWzPos = 1.0;
    public double maxWzNeg = 1.0;

    public AngularVelocityCouplerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void setConfig(boolean defaultEnabled, double kpX, double kpY, double kpZ, double kdX, double kdY, double kdZ, double maxWxPos, double maxWxNeg, double maxWyPos, double maxWyNeg, double maxWzPos, double maxWzNeg) {
        this.defaultEnabled = defaultEnabled;
        this.kpX = kpX;
        this.kpY = kpY;
        this.kpZ = kpZ;
        this.kdX = kdX;
        this.kdY = kdY;
        this.kdZ = kdZ;
        this.maxWxPos = maxWxPos;
        this.maxWxNeg = maxWxNeg;
        this.maxWyPos = maxWyPos;
        this.maxWyNeg = maxWyNeg;
        this.maxWzPos = maxWzPos;
        this.maxWzNeg = maxWzNeg;
        setChanged();
    }
}

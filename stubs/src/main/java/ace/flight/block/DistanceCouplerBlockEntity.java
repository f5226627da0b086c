// Stand-in for Create Flight Control: the distance coupler, whose PD gains, distance range and distance mode are set together.
package ace.flight.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class DistanceCouplerBlockEntity extends BlockEntity {
    public enum DistanceMode { AVERAGE, MAX, MIN }

    public boolean defaultEnabled;
    public double kp = 1.0;
    public double kd = 0.5;
    public double lowerDistance;
    public double upperDistance = 16.0;
    public boolean invertedRange;
    public DistanceMode distanceMode = DistanceMode.AVERAGE;

    public DistanceCouplerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void setConfig(boolean defaultEnabled, double kp, double kd, double lowerDistance, double upperDistance, boolean invertedRange, DistanceMode distanceMode) {
        this.defaultEnabled = defaultEnabled;
        this.kp = kp;
        this.kd = kd;
        this.lowerDistance = lowerDistance;
        this.upperDistance = upperDistance;
        this.invertedRange = invertedRange;
        this.distanceMode = distanceMode;
        setChanged();
    }
}

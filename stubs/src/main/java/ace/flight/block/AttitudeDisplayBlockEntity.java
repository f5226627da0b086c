// Stand-in for Create Flight Control: the attitude display, whose projection size, ground plane and axes are set together.
package ace.flight.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class AttitudeDisplayBlockEntity extends BlockEntity {
    public double displayHeight = 1.0;
    public double displayScale = 1.0;
    public double groundPlaneHeight;
    public boolean showGroundPlane = true;
    public boolean showAxes = true;

    public AttitudeDisplayBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void setConfig(double displayHeight, double displayScale, double groundPlaneHeight, boolean showGroundPlane, boolean showAxes) {
        this.displayHeight = displayHeight;
        this.displayScale = displayScale;
        this.groundPlaneHeight = groundPlaneHeight;
        this.showGroundPlane = showGroundPlane;
        this.showAxes = showAxes;
        setChanged();
    }
}

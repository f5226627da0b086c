// Stand-in for Create Flight Control: the HUD projector, whose projection place, size and body facing are set together.
package ace.flight.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class HudProjectorBlockEntity extends BlockEntity {
    public double projectionHeight = 1.0;
    public double projectionDepth;
    public double hudScale = 1.0;
    public Direction bodyForwardFacing = Direction.NORTH;

    public HudProjectorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void setConfig(double projectionHeight, double projectionDepth, double hudScale, Direction bodyForwardFacing) {
        this.projectionHeight = projectionHeight;
        this.projectionDepth = projectionDepth;
        this.hudScale = hudScale;
        this.bodyForwardFacing = bodyForwardFacing;
        setChanged();
    }
}

// Stand-in for Dashpanels: base of Dashpanels' block entities.
package moth.boxxed.panels.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseBlockEntity extends BlockEntity {
    protected BaseBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Sends the block's new data to clients (no clients here). */
    public void blockChanged() {
        setChanged();
    }
}

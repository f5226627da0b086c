// Stand-in for Sable Schematic API: the blueprint cannon that prints a survival build, on or off.
package dev.rew1nd.sableschematicapi.survival;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BlueprintCannonBlockEntity extends BlockEntity {
    private boolean active;

    public BlueprintCannonBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}

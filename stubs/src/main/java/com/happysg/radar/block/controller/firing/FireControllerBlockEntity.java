// Stand-in for Create Radar: the fire controller, powering its weapons on command; its weapons fire while it is powered.
package com.happysg.radar.block.controller.firing;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class FireControllerBlockEntity extends BlockEntity {
    private boolean powered;

    public FireControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean isPowered() { return powered; }
    public boolean isFiring() { return powered; }

    public void setPowered(boolean powered) {
        this.powered = powered;
        setChanged();
    }
}

// Stand-in for Diesel Generators: the chemical turret, turning toward its targeted rotation and spraying from its tank on a redstone signal or a single shot.
package com.jesz.createdieselgenerators.content.turret;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public class ChemicalTurretBlockEntity extends BlockEntity {
    public float targetedHorizontalRotation;
    public float targetedVerticalRotation;
    public int redstoneSignal;
    public boolean shootNextTick;
    public float horizontalRotation;
    public float verticalRotation;
    public boolean wasShootingLastTick;
    protected final FluidTank tank = new FluidTank(1000);

    public ChemicalTurretBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Where the turret points now, as its turning leaves it. */
    public void setRotation(float horizontal, float vertical) {
        horizontalRotation = horizontal;
        verticalRotation = vertical;
    }

    /** Whether the turret sprayed on its last tick. */
    public void setShooting(boolean shooting) { wasShootingLastTick = shooting; }
}

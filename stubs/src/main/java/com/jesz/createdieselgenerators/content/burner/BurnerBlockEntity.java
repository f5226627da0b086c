// Stand-in for Diesel Generators: the burner, burning fuel from its tank at its valve's rate, with its heat and redstone output.
package com.jesz.createdieselgenerators.content.burner;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public class BurnerBlockEntity extends BlockEntity {
    public float valveState;
    protected int heat;
    protected int redstoneOutput;
    protected final FluidTank tank = new FluidTank(1000);

    public BurnerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }


    /** The heat the burning fuel gives, and the redstone signal the burner puts out for it. */
    public void setHeat(int heat, int redstoneOutput) {
        this.heat = heat;
        this.redstoneOutput = redstoneOutput;
    }
}

// Stand-in for Create Crafts & Additions: the modular accumulator, a multiblock whose controller holds the energy.
package com.mrh0.createaddition.blocks.modular_accumulator;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

public class ModularAccumulatorBlockEntity extends BlockEntity {
    public static final BlockEntityType<ModularAccumulatorBlockEntity> TYPE =
            new BlockEntityType<>(ModularAccumulatorBlockEntity::new, Set.of(), null);
    private BlockPos controller;
    private int capacity = 2_000_000;
    private int stored;

    public ModularAccumulatorBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
        controller = pos;
    }

    public BlockPos getController() { return controller; }

    public void setController(BlockPos controller) { this.controller = controller; }

    public ModularAccumulatorBlockEntity getControllerBE() {
        if (getLevel() == null || controller == null) return null;
        return getLevel().getBlockEntity(controller) instanceof ModularAccumulatorBlockEntity be ? be : null;
    }

    /**
     * Energy here sits in each block's own fields, with a fixed 2,000,000 cap, and the controller
     * is ignored; in Crafts & Additions the controller holds one store for the whole multiblock,
     * with capacity that grows with its size.
     */
    public IEnergyStorage getEnergy() {
        return new IEnergyStorage() {
            @Override public int receiveEnergy(int amount, boolean simulate) {
                int accepted = Math.max(0, Math.min(amount, capacity - stored));
                if (!simulate) stored += accepted;
                return accepted;
            }
            @Override public int extractEnergy(int amount, boolean simulate) {
                int taken = Math.max(0, Math.min(amount, stored));
                if (!simulate) stored -= taken;
                return taken;
            }
            @Override public int getEnergyStored() { return stored; }
            @Override public int getMaxEnergyStored() { return capacity; }
            @Override public boolean canExtract() { return true; }
            @Override public boolean canReceive() { return true; }
        };
    }
}

// Stand-in for Create: an item in flight from the schematicannon to its target, enough for the mod's code to run.
package com.simibubi.create.content.schematics.cannon;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class LaunchedItem {
    public int totalTicks;
    public int ticksRemaining;
    public BlockPos target;
    public ItemStack stack;

    protected LaunchedItem(BlockPos target, ItemStack stack, int ticksLeft, int total) {
        this.target = target;
        this.stack = stack;
        this.totalTicks = total;
        this.ticksRemaining = ticksLeft;
    }

    public boolean update(Level world) {
        if (ticksRemaining > 0) {
            ticksRemaining--;
            return false;
        }
        if (!world.isClientSide)
            place(world);
        return true;
    }

    abstract void place(Level world);

    public static class ForBlockState extends LaunchedItem {
        public BlockState state;
        public CompoundTag data;

        public ForBlockState(BlockPos start, BlockPos target, ItemStack stack, BlockState state, CompoundTag data) {
            // start is ignored and the flight takes zero ticks here; Create sets both tick counts
            // from the distance to the target.
            super(target, stack, 0, 0);
            this.state = state;
            this.data = data;
        }

        @Override
        void place(Level world) {
            // data is not applied here; Create also loads it into the placed block entity.
            world.setBlock(target, state, 18);
        }
    }

    public static class ForBelt extends ForBlockState {
        public int length;

        public ForBelt(BlockPos start, BlockPos target, ItemStack stack, BlockState state, int length, CompoundTag data) {
            super(start, target, stack, state, data);
            this.length = length;
        }

        @Override
        void place(Level world) {
            super.place(world);
        }
    }
}

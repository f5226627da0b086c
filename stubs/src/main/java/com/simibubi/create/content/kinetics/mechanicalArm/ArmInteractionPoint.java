// Stand-in for Create: a place a mechanical arm takes items from or puts them to.
package com.simibubi.create.content.kinetics.mechanicalArm;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ArmInteractionPoint {
    public enum Mode {
        DEPOSIT, TAKE
    }

    protected final Level level;
    protected final BlockPos pos;
    protected BlockState cachedState;
    protected Mode mode = Mode.DEPOSIT;

    public ArmInteractionPoint(Level level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.cachedState = state;
    }

    /** A point for the block at pos; which blocks an arm can use is the host's data, so any block is taken. */
    public static ArmInteractionPoint create(Level level, BlockPos pos, BlockState state) {
        if (state == null || state.isAir()) return null;
        return new ArmInteractionPoint(level, pos, state);
    }

    public BlockPos getPos() { return pos; }

    public Level getLevel() { return level; }

    public Mode getMode() { return mode; }

    public void cycleMode() { mode = Mode.values()[(mode.ordinal() + 1) % Mode.values().length]; }

    public void setMode(Mode mode) { this.mode = mode; }

    public CompoundTag serialize(BlockPos anchor) {
        CompoundTag nbt = new CompoundTag();
        nbt.put("Pos", NbtUtils.writeBlockPos(pos.subtract(anchor)));
        nbt.putString("Mode", mode.name());
        return nbt;
    }
}

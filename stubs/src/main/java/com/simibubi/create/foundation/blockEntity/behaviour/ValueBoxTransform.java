// Stand-in for Create: where a behaviour's value box sits on a block.
package com.simibubi.create.foundation.blockEntity.behaviour;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.function.Function;
import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class ValueBoxTransform {
    protected float scale = getScale();

    public abstract Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state);

    /** Turns the pose to the box (drawing business: nothing to do here). */
    public void rotate(LevelAccessor level, BlockPos pos, BlockState state, PoseStack ms) {
    }

    public boolean testHit(LevelAccessor level, BlockPos pos, BlockState state, Vec3 localHit) {
        Vec3 offset = getLocalOffset(level, pos, state);
        if (offset == null) return false;
        return localHit.distanceTo(offset) < scale / 2;
    }

    public float getScale() { return .5f; }

    public boolean shouldRender(LevelAccessor level, BlockPos pos, BlockState state) { return true; }

    public abstract static class Dual extends ValueBoxTransform {
        protected boolean first;

        public Dual(boolean first) { this.first = first; }

        public boolean isFirst() { return first; }

        public static Pair<ValueBoxTransform, ValueBoxTransform> makeSlots(Function<Boolean, ? extends Dual> factory) {
            return Pair.of(factory.apply(true), factory.apply(false));
        }
    }
}

// Stand-in for Create: one of the two frequency slots on a Redstone Link, enough for the mod's code to run.
package com.simibubi.create.content.redstone.link;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class RedstoneLinkFrequencySlot extends ValueBoxTransform.Dual {
    public RedstoneLinkFrequencySlot(boolean first) {
        super(first);
    }

    /** The slot sits on the link's face, the first one to one side of the centre, the second to the other. */
    @Override
    public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
        Direction facing = state.hasProperty(RedstoneLinkBlock.FACING) ? state.getValue(RedstoneLinkBlock.FACING) : Direction.UP;
        Vec3 normal = Vec3.atLowerCornerOf(facing.getNormal());
        Vec3 face = new Vec3(0.5, 0.5, 0.5).subtract(normal.scale(0.5 - 3 / 16.0));
        Direction side = facing.getAxis().isVertical() ? Direction.SOUTH : Direction.UP;
        Vec3 lateral = Vec3.atLowerCornerOf(side.getNormal()).scale(isFirst() ? 2.5 / 16.0 : -2.5 / 16.0);
        return face.add(lateral);
    }

    /**
     * The pose is left unturned, unlike Create, which turns the slot to face the way the link
     * faces.
     */
    @Override
    public void rotate(LevelAccessor level, BlockPos pos, BlockState state, PoseStack ms) {}
}

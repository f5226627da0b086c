/*
 * Positions, hit-tests and orients one of the two frequency value boxes on a mailbox. The socket
 * geometry comes from MailboxFrequencySockets for the current block state, and the boolean given
 * at construction selects the first or the second socket.
 */
package com.daltedex.block.entity;

import com.daltedex.block.MailboxFrequencySockets;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

final class MailboxFrequencySlot extends ValueBoxTransform.Dual {
    MailboxFrequencySlot(boolean first) { super(first); }

    @Override public Vec3 getLocalOffset(
            LevelAccessor level, BlockPos pos, BlockState state) {
        var sockets = MailboxFrequencySockets.forState(state);
        // Example: with outward NORTH the normal is (0,0,-1), so scaling by -0.030625 adds
        // (0,0,+0.030625) to the surface point.
        var outward = sockets.outward(state);
        // Pull the box slightly back from the socket surface along the outward normal.
        return sockets.surface(state, isFirst())
                .add(Vec3.atLowerCornerOf(outward.getNormal()).scale(-0.030625));
    }

    @Override public boolean testHit(LevelAccessor level, BlockPos pos, BlockState local, Vec3 hit) {
        // A hit counts only inside this box's own socket region, so each of the two boxes claims
        // its own socket.
        return MailboxFrequencySockets.forState(local).contains(local, isFirst(), hit);
    }

    /** Turns the box to the mailbox front and tilts it up or down for vertical sockets. */
    @Override public void rotate(LevelAccessor level, BlockPos pos, BlockState local, PoseStack ms) {
        var front = MailboxFrequencySockets.front(local);
        var outward = MailboxFrequencySockets.forState(local).outward(local);
        // The yaw is 180 minus the front's rotation. An outward UP socket then pitches the box 90
        // degrees, and DOWN pitches it 270.
        ms.mulPose(Axis.YP.rotationDegrees(180F - front.toYRot()));
        if (outward.getAxis().isVertical())
            ms.mulPose(Axis.XP.rotationDegrees(outward == Direction.UP ? 90F : 270F));
    }

    @Override public float getScale() { return .4975f; }
}

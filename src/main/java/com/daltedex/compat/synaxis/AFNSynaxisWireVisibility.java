package com.daltedex.compat.synaxis;

import com.daltedex.bridge.AdaptiveBridgeBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/// Hides Synaxis wires while the player aims at an adaptive bridge away from its screen face,
/// and for a short grace period after looking away.
public final class AFNSynaxisWireVisibility {

    /**
     * Wires stay hidden for up to 6 game ticks after the aim leaves the bridge.
     */
    private static final long LEAVE_GRACE_TICKS = 6L;
    /**
     * MIN_VALUE marks "never aimed", so no grace applies before the first aim.
     */
    private static long lastBridgeAimTick = Long.MIN_VALUE;

    private AFNSynaxisWireVisibility() {}

    public static boolean hideWires() {
        var minecraft = Minecraft.getInstance();
        // Without a client level and player there is nothing to hide.
        if (minecraft.level == null || minecraft.player == null) return false;
        var now = minecraft.level.getGameTime();
        HitResult hit = minecraft.hitResult;
        if (hit instanceof BlockHitResult blockHit) {
            var state = minecraft.level.getBlockState(blockHit.getBlockPos());
            var front = screenFacing(state);
            if (front != null) {
                lastBridgeAimTick = now;
                // Wires stay visible only when looking at the face opposite FACING, which is
                // treated as the screen face.
                return blockHit.getDirection() != front.getOpposite();
            }
        }
        long elapsed = now - lastBridgeAimTick;
        // Negative elapsed, such as after a world change rewinds game time, ends the grace instead
        // of extending it.
        return lastBridgeAimTick != Long.MIN_VALUE && elapsed >= 0 && elapsed <= LEAVE_GRACE_TICKS;
    }

    private static Direction screenFacing(BlockState state) {
        if (state == null || !state.hasProperty(AdaptiveBridgeBlock.FACING)) return null;
        // The property check alone is not enough, since other blocks may share FACING.
        if (!(state.getBlock() instanceof AdaptiveBridgeBlock)) return null;
        return state.getValue(AdaptiveBridgeBlock.FACING);
    }
}

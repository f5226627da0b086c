package com.daltedex.client.render;

import net.minecraft.core.Direction;

/**
 * Render-thread context for the Create Frequency Link board renderer.
 */
public final class FrequencyBoardRenderContext {
    // Label roll applied when the link faces a horizontal direction (wall-mounted).
    static final float WALL_LABEL_ROLL_DEGREES = -90.0F;

    /**
     * Per-thread, so a facing set for one link cannot leak to other threads.
     */
    private static final ThreadLocal<Direction> LINK_FACING = new ThreadLocal<>();

    private FrequencyBoardRenderContext() {
    }

    /**
     * A null facing clears any previous value rather than storing null.
     */
    public static void beginLink(Direction facing) {
        if (facing == null) {
            LINK_FACING.remove();
        } else {
            LINK_FACING.set(facing);
        }
    }

    /**
     * Call after each link so its facing does not carry over to the next draw on this thread.
     */
    public static void endLink() {
        LINK_FACING.remove();
    }

    public static float linkLabelRollDegrees() {
        return linkLabelRollDegrees(LINK_FACING.get());
    }

    /**
     * Horizontal facings give the wall roll. Vertical facings, or no facing set, give no roll.
     */
    static float linkLabelRollDegrees(Direction facing) {
        return facing != null && facing.getAxis().isHorizontal() ? WALL_LABEL_ROLL_DEGREES : 0.0F;
    }
}

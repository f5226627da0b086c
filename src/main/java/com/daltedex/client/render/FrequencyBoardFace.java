package com.daltedex.client.render;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.LinkedHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;

/** Paints the owner's current frequency on a frequency board's front face. */
final class FrequencyBoardFace {
    /** Label center height on the board face. */
    static final float LABEL_CENTER_Y = 0.4875f;
    /** Label depth on a normal board's front face. */
    static final float NORMAL_LABEL_Z = 0.5496875f;
    /** Label depth on an auth board's front face. */
    static final float AUTH_LABEL_Z = 0.371875f;

    private static final float MAX_LABEL_WIDTH = 0.50f;
    private static final float MAX_LABEL_HEIGHT = 0.4375f;
    private static final int MAX_LABEL_LINES = 5;
    private static final int LABEL_COLOR = 0xFF3B2A17;

    private FrequencyBoardFace() {}

    /** Draw the board, plus its front text on the shared item-face plane when {@code title} is set. */
    static void render(String title, boolean auth, PoseStack poseStack, MultiBufferSource buffers, int light,
               Consumer<MultiBufferSource> drawBoard) {
        // With no title nothing is drawn over the board, so it goes into the caller's buffers with
        // no extra flush.
        if (title.isEmpty()) {
            drawBoard.accept(buffers);
            return;
        }
        // Flush the board model before drawing the text over it; a private shared buffer keeps
        // the two batches apart from the caller's buffers.
        MultiBufferSource.BufferSource immediate = BoardBuffers.INSTANCE;
        try {
            drawBoard.accept(immediate);
            // The board must be flushed before the text, or the label could be drawn beneath the
            // board it sits on.
            immediate.endBatch();
            ItemFaceText.drawCenteredOnPaper(title, 0.50f, LABEL_CENTER_Y, auth ? AUTH_LABEL_Z : NORMAL_LABEL_Z,
                MAX_LABEL_WIDTH, MAX_LABEL_HEIGHT, MAX_LABEL_LINES, LABEL_COLOR,
                poseStack, immediate, light, Minecraft.getInstance().font);
        } finally {
            // Emit anything still pending, also when drawing fails partway.
            immediate.endBatch();
        }
    }

    private static final class BoardBuffers extends MultiBufferSource.BufferSource {
        /**
         * One shared buffer for all boards; render is not reentrant, because a nested call would
         * flush the outer board's pending batch.
         */
        private static final BoardBuffers INSTANCE = new BoardBuffers();

        private BoardBuffers() {
            // The builder starts at 16,384 bytes.
            super(new ByteBufferBuilder(16_384), new LinkedHashMap<>());
        }
    }
}

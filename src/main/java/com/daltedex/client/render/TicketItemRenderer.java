/*
 * Draws ticket paper stacks for item slots, hands, surfaces, card holders, price tags, thrown
 * tickets and dropped item entities. Each path reads a Print (face plus owner name) from the
 * stack's ticket data component, draws the paper body through TicketPaperMesh, then adds ink
 * textures and an owner-name watermark for the front and the back. Dropped entities keep flight
 * state in a weak map, so the flutter can fade out over a few ticks after landing and a scatter of
 * extra pieces can be drawn around them. Three static counters cap extra pieces, fine meshes and
 * uncached print parses per frame, and they only go back to zero in finishFrame or
 * clearPrintCache.
 */
package com.daltedex.client.render;

import com.daltedex.AFNDataComponents;
import com.daltedex.ticket.TicketData;
import com.daltedex.ticket.TicketFace;
import com.daltedex.ticket.TicketPileShape;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/// Renders ticket items in hand, in GUIs, on surfaces and as dropped entities.
public final class TicketItemRenderer extends DynamicItemRenderer {

    /// Face and depth scale of tickets lying on the workbench.
    private static final float TABLE_FACE_SCALE = 6f / 7f;
    /**
     * Also used by paperSurfaceHeight, so the pile height it reports matches the depth renderFlat
     * draws on the workbench.
     */
    private static final float TABLE_DEPTH_SCALE = 0.35f;

    /// Grip point used to place and stretch held paper.
    private static final float GRIP_X = 1f / 16f;
    /**
     * Third-person layers are stretched vertically about this height, so the gripped edge stays in
     * place while the free end grows.
     */
    private static final float GRIP_Y = 9f / 32f;
    // Depth gap between stacked paper layers.
    private static final float LAYER_GAP = 0.002f;
    private static final float PIXEL = 7f / 256f;
    /**
     * Both distances are compared against squared camera distances, so each is squared at the
     * point of use.
     */
    private static final float SCATTER_DISTANCE = 12f;
    private static final float PRINT_DISTANCE = 20f;
    /**
     * The four budgets below only refill when finishFrame runs.
     */
    private static final int EXTRA_DROP_PIECES_PER_FRAME = 64;
    private static final int MAX_GROUND_PIECES = 3;
    private static final int FINE_MESH_LIMIT_PER_FRAME = 32;
    private static final int DROP_PRINT_MISSES_PER_FRAME = 16;

    /**
     * Watermark box in the unit ticket square; renderWatermark starts the text at WATERMARK_LEFT
     * minus WATERMARK_WIDTH.
     */
    private static final float WATERMARK_LEFT = 0.8828125f;
    private static final float WATERMARK_TOP = 0.37968752f;
    private static final float WATERMARK_WIDTH = 329f / 512f;
    private static final float WATERMARK_HEIGHT = 35f / 512f;
    private static final float WATERMARK_DEPTH = 0.495f;
    private static final int WATERMARK_COLOR = 0x945A4936;

    /// Parsed prints keyed by the ticket's data tag.
    private static final Cache<CompoundTag, Print> PRINTS =
            CacheBuilder.newBuilder().weakKeys().maximumSize(768).build();

    /// Flight state of dropped tickets, released together with their entities.
    private static final Map<ItemEntity, DropMotion> DROPS = new WeakHashMap<>();
    /**
     * Per-frame counters for the three budgets, reset by finishFrame.
     */
    private static int extraDropPieces;
    private static int fineMeshes;
    private static int dropPrintMisses;

    /**
     * Any context other than a first- or third-person hand (GUI, ground, fixed and the like) draws
     * one flat sheet, whatever the stack count.
     */
    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
                             MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        boolean first = context.firstPerson();
        boolean third = context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        if (!first && !third) {
            draw(print(stack, false), 1, TicketPaperMesh.Bend.FLAT, false, poseStack, bufferSource,
                    packedLight, packedOverlay);
            return;
        }
        // -1 mirrors the pose for the left hand; every other hand context uses +1.
        float side = context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND ? -1 : 1;
        if (first) {
            // A fresh paper is posed for each call, with the last four pose arguments left at
            // zero.
            HeldTicketPaper paper = new HeldTicketPaper();
            paper.pose(side, stack.getCount(), 0, 0, 0, 0);
            drawHandStack(print(stack, false), stack.getCount(), paper, poseStack,
                    bufferSource, packedLight, packedOverlay);
        } else {
            drawThirdPerson(print(stack, false), stack.getCount(), side, poseStack,
                    bufferSource, packedLight, packedOverlay);
        }
    }

    /// Draws a held stack shaped by the given paper pose.
    static void renderInHand(ItemStack stack, HeldTicketPaper paper, PoseStack poseStack,
                             MultiBufferSource bufferSource, int packedLight) {
        int count = stack.getCount();
        // Centre the stack on its own depth.
        poseStack.translate(-GRIP_X, -0.5f, -0.49625f - heldDepth(count) / 2);
        drawHandStack(print(stack, false), count, paper, poseStack, bufferSource, packedLight,
                OverlayTexture.NO_OVERLAY);
    }

    /**
     * For example, count 1 adds nothing to the mesh thickness, count 32 adds 0.06 * 31/63 ≈
     * 0.0295, and count 64 or more adds the full 0.06.
     */
    private static float heldDepth(int count) {
        // Bigger stacks get up to 0.06 of extra depth.
        return TicketPaperMesh.thickness(count) + 0.06f
                * Math.clamp((count - 1f) / 63f, 0f, 1f);
    }

    /**
     * The body, the front print and the back print all share one HeldTicketPaper deformation and
     * depth, so ink stays on the bent surface.
     */
    private static void drawHandStack(Print print, int count, HeldTicketPaper paper,
                                      PoseStack poseStack, MultiBufferSource bufferSource,
                                      int packedLight, int packedOverlay) {
        float depth = heldDepth(count);
        TicketPaperMesh.drawLayer(poseStack.last(), TicketPaperMesh.paperBuffer(bufferSource),
                packedLight, packedOverlay, depth, paper, TicketPaperMesh.edgeBands(count));
        drawHandPrint(print.face().front(), false, print.ownerName(), paper, depth, poseStack,
                bufferSource, packedLight, packedOverlay);
        drawHandPrint(print.face().back(), true, print.ownerName(), paper, depth, poseStack,
                bufferSource, packedLight, packedOverlay);
    }

    /**
     * Ink is skipped when the face has none or no texture is available. The watermark needs both
     * the face flag and a non-empty owner name.
     */
    private static void drawHandPrint(TicketFace face, boolean back, String ownerName,
                                      HeldTicketPaper paper, float depth, PoseStack poseStack,
                                      MultiBufferSource bufferSource, int packedLight,
                                      int packedOverlay) {
        if (face.hasInk()) {
            ResourceLocation texture = TicketPrintTextures.get(face);
            if (texture != null) {
                TicketPaperMesh.drawInk(poseStack.last(),
                        TicketPaperMesh.inkBuffer(bufferSource, texture), packedLight, packedOverlay,
                        depth, paper, false, back);
            }
        }
        if (face.watermark() && !ownerName.isEmpty()) {
            // The current pose is handed to paper.watermarkBuffers, so renderWatermark is given a
            // fresh PoseStack rather than the caller's.
            renderWatermark(ownerName, new PoseStack(), paper.watermarkBuffers(
                            poseStack.last(), bufferSource, back), packedLight, depth, back);
        }
    }

    private static void drawThirdPerson(Print print, int count, float side, PoseStack poseStack,
                                        MultiBufferSource bufferSource, int packedLight,
                                        int packedOverlay) {
        // At most two layers are drawn; stacks of two or more always get both.
        int layers = Math.min(count, 2);
        // The layers share 82% of the stack thickness, minus the gaps between them. Each layer
        // then takes a share in proportion to its sheets out of count.
        float paperDepth = TicketPaperMesh.thickness(count) * 0.82f
                - LAYER_GAP * (layers - 1);
        float offset = 0f;
        for (int layer = 0; layer < layers; layer++) {
            int sheets = sheetsInPiece(count, layers, layer);
            float depth = paperDepth * sheets / count;
            // With bias -0.112 the second layer's twist becomes side * (0.015 - 0.03024) = side *
            // -0.01524, the reverse of the first layer's side * 0.015.
            float bias = layer == 0 ? 0f : -0.112f;
            float warp = 0.021f + 0.014f * layer;
            float twist = side * (0.015f + 0.27f * bias);
            float lift = 0.092f + 0.062f * layer;
            TicketPaperMesh.Bend bend = new TicketPaperMesh.Bend(
                    warp, twist, false, lift, side * bias);
            poseStack.pushPose();
            try {
                // Stretch each layer vertically about the grip line.
                float scale = 1f + 0.032f * layer;
                // offset moves each later layer along z, past the earlier one's depth plus
                // LAYER_GAP.
                poseStack.translate(0.5f, GRIP_Y, 0.49625f + offset);
                poseStack.scale(1f, scale, 1f);
                poseStack.translate(-0.5f, -GRIP_Y, -0.49625f);
                TicketPaperMesh.drawLayer(poseStack.last(),
                        TicketPaperMesh.paperBuffer(bufferSource), packedLight, packedOverlay,
                        depth, bend, Math.min(sheets, 2));
                // Only the first layer carries the front watermark; the last one draws the back.
                drawSide(print.face().front(), false, layer == 0 ? print.ownerName() : "",
                        depth, bend, poseStack, bufferSource, packedLight, packedOverlay);
                // Only the last layer draws the back face, so the back print appears once on the
                // outer sheet.
                if (layer == layers - 1) {
                    drawSide(print.face().back(), true, print.ownerName(), depth, bend,
                            poseStack, bufferSource, packedLight, packedOverlay);
                }
            } finally {
                poseStack.popPose();
            }
            // Advances past this layer so the next one starts beyond it.
            offset += depth + LAYER_GAP;
        }
    }

    static void renderInCardHolder(ItemStack stack, PoseStack pose, MultiBufferSource buffers,
                                   int packedLight, int packedOverlay) {
        Print print = print(stack, false);
        // print() returns the shared BLANK instance for missing or unparseable data, so this
        // identity check catches both.
        if (print == Print.BLANK) {
            // Blank tickets are not shown in the holder.
            return;
        }
        pose.pushPose();
        try {
            pose.translate(0.5f, 0.5f, 0.5f);
            // Scales about the block centre; the 4.2 factor thickens the single sheet in depth.
            pose.scale(0.84f, 0.84f, 4.2f);
            pose.translate(-0.5f, -0.5f, -0.5f);
            draw(print, 1, TicketPaperMesh.Bend.FLAT, false, pose, buffers,
                    packedLight, packedOverlay);
        } finally {
            pose.popPose();
        }
    }

    /// Draws a flat pile of tickets on top of the workbench.
    public static void renderOnWorkbench(TicketFace face, String ownerName, int count, PoseStack pose,
                                         MultiBufferSource buffers, int packedLight,
                                         int packedOverlay, float angle) {
        // An empty or negative pile draws nothing.
        if (count <= 0) {
            return;
        }
        pose.pushPose();
        try {
            // Centre of the workbench top.
            pose.translate(0.5f, 15f / 16f, 0.5f);
            // A Print built here is not stored in the print cache.
            renderFlat(new Print(face, ownerName), count, angle,
                    TABLE_FACE_SCALE, TABLE_DEPTH_SCALE, pose, buffers, packedLight,
                    packedOverlay);
        } finally {
            pose.popPose();
        }
    }

    /// Draws a flat pile of tickets on a surface at the given height offset.
    public static void renderOnSurface(ItemStack stack, int count, float angle,
                                       float surfaceOffset, PoseStack pose,
                                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        pose.pushPose();
        try {
            pose.translate(0, surfaceOffset, 0);
            // Surface piles use a 0.44 face scale and a 0.35 depth scale instead of the workbench
            // values.
            renderFlat(print(stack, false), count, angle, 0.44f, 0.35f, pose, buffers,
                    packedLight, packedOverlay);
        } finally {
            pose.popPose();
        }
    }

    /// Draws a single flat ticket for a price tag.
    public static void renderPriceTag(ItemStack stack, PoseStack pose,
                                      MultiBufferSource buffers, int packedLight,
                                      int packedOverlay) {
        pose.pushPose();
        try {
            pose.translate(0, 0, -0.1f);
            pose.scale(0.62f, 0.62f, 0.62f);
            // Only the single sheet is centred here, after the shrink, so the scale pivots about
            // the sheet's corner frame.
            center(pose, 1);
            draw(print(stack, false), 1, TicketPaperMesh.Bend.FLAT, false, pose, buffers,
                    packedLight, packedOverlay);
        } finally {
            pose.popPose();
        }
    }

    /// Lays a stack flat, rotated by the given angle about the vertical axis.
    private static void renderFlat(Print print, int count, float angle, float face, float stack,
                                   PoseStack pose, MultiBufferSource buffers, int packedLight,
                                   int packedOverlay) {
        // Lifts the pile by half its scaled depth plus 0.000625, so its underside sits just above
        // the surface. It then applies the yaw, tips the sheet 90° onto its back, scales and
        // centres it. The layered flag draws the body as a pile.
        float depth = TicketPaperMesh.thickness(count);
        pose.translate(0, 0.000625f + stack * depth / 2, 0);
        pose.mulPose(Axis.YP.rotationDegrees(angle));
        pose.mulPose(Axis.XP.rotationDegrees(90f));
        pose.scale(face, face, stack);
        center(pose, count);
        draw(print, count, TicketPaperMesh.Bend.FLAT, true, pose, buffers, packedLight, packedOverlay);
    }

    static float paperSurfaceHeight(int count) {
        // 0.938125 is 15/16 plus renderFlat's 0.000625 gap, so the result is the top of a
        // workbench pile. For example, with thickness t it is 0.938125 + 0.35 * t, and an empty
        // pile gives the bare 0.938125.
        return 0.938125f + (count > 0 ? TABLE_DEPTH_SCALE * TicketPaperMesh.thickness(count) : 0);
    }

    public static void renderLaunched(ItemStack stack, float time, PoseStack pose,
                                      MultiBufferSource buffers, int packedLight,
                                      int packedOverlay) {
        int count = stack.getCount();
        // flexibility gives 1 for one ticket, 0.5 for four and 0.125 for 64, so big stacks wobble
        // less in flight.
        float flex = flexibility(count);
        // Curl and twist oscillate over time, weaker for bigger stacks.
        float warp = flex * (0.045f + 0.05f * Mth.sin(time * 0.83f));
        float twist = flex * 0.095f * Mth.sin(time * 1.16f + 0.9f);
        pose.pushPose();
        try {
            // Rocks up to 24 degrees around the flight axis.
            pose.mulPose(Axis.ZP.rotationDegrees(24f * flex * Mth.sin(time * 0.82f)));
            // Turns the sheet around before it is shrunk and centred.
            pose.mulPose(Axis.YP.rotationDegrees(180f));
            pose.scale(0.88f, 0.88f, 0.88f);
            center(pose, count);
            // Flight rendering uses the budgeted print lookup, so a stack may fly blank for a
            // frame when too many prints were parsed.
            draw(print(stack, true), count,
                    new TicketPaperMesh.Bend(warp, twist, false), false, pose, buffers, packedLight,
                    packedOverlay);
        } finally {
            pose.popPose();
        }
    }

    public static void renderDropped(ItemEntity entity, float partialTick, PoseStack pose,
                                     MultiBufferSource buffers, int packedLight) {
        ItemStack stack = entity.getItem();
        int count = stack.getCount();
        // Fractional ticks since spawn drive every oscillation below.
        float time = entity.tickCount + partialTick;
        DropMotion motion = updateDropMotion(entity, time);
        // landingImpulse is 1 in the air and fades from 1 to 0 over seven ticks after landing. It
        // is 0 for an entity with no tracked flight.
        float landingImpulse = !entity.onGround() ? 1f
                : motion == null ? 0f : motion.damping(time);
        // This is the squared distance; every range check below compares it with squared values.
        float rawCameraDistance = (float) Minecraft.getInstance().gameRenderer.getMainCamera()
                .getPosition().distanceToSqr(entity.position());
        // The seed comes from the entity UUID, so its yaw and scatter stay the same across frames.
        int seed = TicketPileShape.seed(entity.getUUID());
        // After landing, noise freezes at the last airborne time, so the pose holds still while
        // only its amplitude fades.
        float noise = (motion == null ? time : motion.lastAirTime) * 0.66f
                + unitNoise(seed) * Mth.TWO_PI;
        float flex = flexibility(count);
        float speed = motion == null ? 0f : motion.airSpeed;
        float yaw = unitNoise(seed) * 360f + 48f * landingImpulse * Mth.sin(noise * 0.44f);
        // A fine mesh is asked for only while the paper still moves and the camera is within 9
        // blocks. Past 32 per frame the rest fall back to the coarse mesh.
        boolean fineRequest = landingImpulse > 0f && rawCameraDistance < 9f * 9f;
        boolean fine = fineRequest && fineMeshes < FINE_MESH_LIMIT_PER_FRAME;
        if (fine) {
            fineMeshes++;
        }
        // Beyond PRINT_DISTANCE the paper is drawn flat, with no bend.
        TicketPaperMesh.Bend wave = rawCameraDistance < PRINT_DISTANCE * PRINT_DISTANCE
                ? new TicketPaperMesh.Bend(flex * landingImpulse
                        * (0.042f + 0.063f * Mth.sin(noise * 1.1f)),
                flex * landingImpulse * 0.11f * Mth.sin(noise * 0.91f + 1.7f), fine)
                : TicketPaperMesh.Bend.FLAT;
        // A pitch of 90° lays the sheet flat, which is what a fully settled drop uses.
        float pitch = 90f + landingImpulse * (57f * Mth.sin(noise * 0.72f)
                + 63f * speed * Mth.cos(noise));
        float roll = flex * landingImpulse * 40f * Mth.sin(noise * 0.83f);
        boolean cheapRange = rawCameraDistance < SCATTER_DISTANCE * SCATTER_DISTANCE;
        // Within SCATTER_DISTANCE up to three settled pieces are shown; farther away the stack is
        // one piece.
        int settled = cheapRange
                ? Math.min(count, MAX_GROUND_PIECES) : 1;
        int airborne = cheapRange && landingImpulse > 0f
                ? allocateDropPieces(count, settled) : settled;
        // Fades the piece count from airborne to settled. For example, count 20 gives settled 3
        // and airborne 10 when the budget allows; an impulse of 0.5 gives 3 + round(3.5) = 7
        // pieces.
        int renderPieces = settled + Math.round(landingImpulse * (airborne - settled));
        // The central piece gets the sheet share of index 0 out of renderPieces.
        int parentSheets = sheetsInPiece(count, renderPieces, 0);

        // Resting stacks use the pile's own thickness scale; in flight it rises to 1.
        float thicknessScale = Mth.lerp(landingImpulse,
                TicketPileShape.droppedThicknessScale(count), 1f);
        // Far drops skip the print lookup entirely, so no ink or watermark is drawn.
        Print print = rawCameraDistance < PRINT_DISTANCE * PRINT_DISTANCE ? print(stack, true) : Print.BLANK;
        Scatter scatter = null;
        if (airborne > 1) {
            // burst ramps from 0 at tick -1 to 1 at tick 4. fade is 1 within 7 blocks and 0 beyond
            // 12. For example, at 9.5 blocks it gives smooth(0.5) = 0.5.
            float scatteredAge = (time + 1f) / 5f;
            float burst = smooth(Mth.clamp(scatteredAge, 0f, 1f));
            float fade = 1f - smooth(Mth.clamp((Mth.sqrt(rawCameraDistance) - 7f) / 5f, 0f, 1f));
            scatter = new Scatter(count, airborne, settled, renderPieces, seed, noise, burst, fade,
                    landingImpulse, thicknessScale);
        }
        pose.pushPose();
        try {
            // All paper bodies, central and scattered, go out before either ink pass.
            placeDroppedPaper(pose, parentSheets, pitch, roll, yaw, wave, thicknessScale);
            TicketPaperMesh.drawBody(pose.last(), TicketPaperMesh.paperBuffer(buffers),
                    packedLight, OverlayTexture.NO_OVERLAY, parentSheets, wave, false);
        } finally {
            pose.popPose();
        }
        if (scatter != null) {
            scatter.draw(false, false, pose, TicketPaperMesh.paperBuffer(buffers), packedLight);
        }

        drawDroppedSide(print.face().front(), false, scatter, parentSheets,
                pitch, roll, yaw, wave, thicknessScale, print.ownerName(), cheapRange, pose, buffers,
                packedLight);
        drawDroppedSide(print.face().back(), true, scatter, parentSheets,
                pitch, roll, yaw, wave, thicknessScale, print.ownerName(), cheapRange, pose, buffers,
                packedLight);
    }

    /**
     * Ink needs an available texture. The watermark needs near (the scatter range), the face flag
     * and an owner name, and it only goes on the central piece.
     */
    private static void drawDroppedSide(TicketFace side, boolean back, Scatter scatter,
                                        int parentSheets, float pitch, float roll, float yaw,
                                        TicketPaperMesh.Bend wave, float thicknessScale,
                                        String ownerName, boolean near, PoseStack pose,
                                        MultiBufferSource buffers, int packedLight) {
        ResourceLocation texture = side.hasInk() ? TicketPrintTextures.get(side) : null;
        boolean watermark = near && side.watermark() && !ownerName.isEmpty();
        if (texture == null && !watermark) {
            return;
        }
        pose.pushPose();
        try {
            placeDroppedPaper(pose, parentSheets, pitch, roll, yaw, wave, thicknessScale);
            if (texture != null) {
                TicketPaperMesh.drawInk(pose.last(), TicketPaperMesh.inkBuffer(buffers, texture),
                        packedLight, OverlayTexture.NO_OVERLAY, parentSheets, wave, false, back);
            }
            if (watermark) {
                renderWatermark(ownerName, pose, buffers, packedLight,
                        TicketPaperMesh.thickness(parentSheets), back);
            }
        } finally {
            pose.popPose();
        }
        // Scattered pieces reuse this side's ink texture, drawn through Scatter.draw in ink mode.
        if (texture != null && scatter != null) {
            scatter.draw(true, back, pose,
                    TicketPaperMesh.inkBuffer(buffers, texture), packedLight);
        }
    }

    /**
     * While airborne the entry is created or refreshed and landedAt is reset to NaN. The first
     * grounded call records the landing time. Once damping has run out, the entry is removed and
     * null is returned. An entity never seen in the air gets null.
     */
    private static DropMotion updateDropMotion(ItemEntity entity, float time) {
        if (!entity.onGround()) {
            DropMotion motion = DROPS.computeIfAbsent(entity, e -> new DropMotion());
            motion.lastAirTime = time;
            // Faster flight gives a stronger flutter, capped at 1.
            motion.airSpeed = Mth.clamp((float) entity.getDeltaMovement().length() * 2f, 0f, 1f);
            motion.landedAt = Float.NaN;
            return motion;
        }
        DropMotion motion = DROPS.get(entity);
        if (motion == null) {
            // No tracked flight means the drop is drawn at rest.
            return null;
        }
        if (Float.isNaN(motion.landedAt)) {
            motion.landedAt = time;
        }
        if (motion.damping(time) > 0f) {
            return motion;
        }
        DROPS.remove(entity);
        return null;
    }

    private static int dropPieces(int count) {
        // For example, count 3 gives 3, count 8 gives 8, count 20 gives 8 + 17/6 = 10, and count
        // 38 reaches 13, which is capped at 12.
        return Math.min(count, Math.min(12, 8 + (Math.max(0, count - 8) + 5) / 6));
    }

    /**
     * Only pieces beyond settled are charged against the 64 per frame. An exhausted budget returns
     * exactly settled, which turns off the airborne scatter.
     */
    private static int allocateDropPieces(int count, int settled) {
        int extraBudget = EXTRA_DROP_PIECES_PER_FRAME - extraDropPieces;
        int allocated = Math.min(dropPieces(count), settled + extraBudget);
        extraDropPieces += allocated - settled;
        return allocated;
    }

    private static int sheetsInPiece(int count, int pieces, int index) {
        return TicketPileShape.sheetsInPiece(count, pieces, index);
    }

    /// Extra pieces fanned out around a dropped stack.
    private record Scatter(int count, int pieces, int groundPieces, int groupedPieces, int seed,
                           float phase, float enter, float fade, float damping,
                           float thicknessScale) {

        /**
         * Index 0 is the central piece drawn by renderDropped, so the loop starts at 1.
         */
        void draw(boolean ink, boolean back, PoseStack pose, VertexConsumer out, int light) {
            // The thrown radius in the air grows with stack size: 0.3325 for one ticket, up to
            // 0.70 for 64 or more.
            float farAirThrow = 0.28f + 0.42f * Mth.sqrt(
                    Math.min(count, 64) / 64f);
            // Settled pieces spread to 0.38; airborne ones reach farAirThrow. Both are scaled by
            // the burst ramp.
            float maximum = enter * Mth.lerp(damping, 0.38f, farAirThrow);
            for (int index = 1; index < pieces; index++) {
                // Ground pieces split sheets over groupedPieces, and airborne ones over the full
                // pieces count.
                boolean air = index >= groundPieces;
                int sheets = sheetsInPiece(count, air ? pieces : groupedPieces, index);
                // Ground pieces keep full size; airborne ones shrink away as the landing settles.
                float settle = air ? damping : 1f;
                float alpha = fade * settle;
                // Pieces below 1% visibility are skipped entirely.
                if (alpha < 0.01f) {
                    continue;
                }
                float direction = TicketPileShape.scatterAngle(seed, index);
                float variant = TicketPileShape.scatterVariant(seed, index);
                float localSample = phase + 10f * variant;
                // variant spreads each piece between 58% and 100% of the maximum radius.
                float depth = maximum * (0.58f + 0.42f * variant) * settle;
                // Lies flat unless still settling.
                float pitch = 90f;
                float roll = 0f;
                float yaw = direction * Mth.RAD_TO_DEG;
                TicketPaperMesh.Bend bend = TicketPaperMesh.Bend.FLAT;
                // Only while the landing settles do pieces tumble, bend and spread wider; at rest
                // they lie flat at their fixed angle.
                if (this.damping > 0f) {
                    depth *= 1f + this.damping * (0.28f + 0.23f * Mth.sin(localSample));
                    float entangled = this.damping
                            * (0.5f + 0.5f * flexibility(sheets));
                    pitch += entangled * 73f * Mth.sin(localSample * 0.88f);
                    roll = entangled * 60f * Mth.sin(localSample * 1.08f);
                    yaw += entangled * 66f * Mth.cos(localSample);
                    bend = new TicketPaperMesh.Bend(
                            entangled * 0.063f * Mth.sin(localSample * 1.5f),
                            entangled * 0.125f * Mth.sin(localSample * 0.96f), false);
                }

                pose.pushPose();
                try {
                    // The 0.0015 * index rise stacks ground pieces slightly apart. The settle
                    // factor drops airborne pieces back to the ground as damping fades.
                    pose.translate(depth * Mth.cos(direction),
                            (0.0015f * index + this.damping * maximum * (0.03f + 0.21f * variant))
                                    * settle,
                            depth * Mth.sin(direction));
                    // Fading shrinks the piece rather than making it transparent.
                    if (alpha < 1f) {
                        pose.scale(alpha, alpha, alpha);
                    }
                    placeDroppedPaper(pose, sheets, pitch, roll, yaw, bend, thicknessScale);
                    if (ink) {
                        TicketPaperMesh.drawInk(pose.last(), out, light, OverlayTexture.NO_OVERLAY,
                                sheets, bend, true, back);
                    } else {
                        TicketPaperMesh.drawScatteredPaper(pose.last(), out, light,
                                OverlayTexture.NO_OVERLAY, sheets, bend);
                    }
                } finally {
                    pose.popPose();
                }
            }
        }
    }

    /// Lifts the paper so it clears the ground at its current tilt, then orients and centres it.
    private static void placeDroppedPaper(PoseStack pose, int count, float pitch, float roll, float yaw,
                                          TicketPaperMesh.Bend bend, float thicknessScale) {
        // For example, at pitch 0° and roll 0° the radius is 0.4375 / 2 = 0.21875, half the short
        // side. At pitch 90° it is (half thickness + |lift| + |twist| / 2) * thicknessScale.
        float radians = pitch * Mth.DEG_TO_RAD;
        float pitchCos = Math.abs(Mth.cos(radians));
        float pitchSin = Math.abs(Mth.sin(radians));
        float rollRadians = roll * Mth.DEG_TO_RAD;
        float flatHalfWidth = (0.4375f * Math.abs(Mth.cos(rollRadians))
                + 0.875f * Math.abs(Mth.sin(rollRadians))) / 2f;
        float halfThickness = TicketPaperMesh.thickness(count) / 2f;
        // Half the footprint when upright, half the bent thickness when lying flat.
        float radius = pitchCos * flatHalfWidth
                + pitchSin * (halfThickness + Math.abs(bend.lift()) + Math.abs(bend.twist()) / 2f)
                * thicknessScale;
        float scale = 0.63f;
        // The 0.63 shrink also applies to the lift, and 0.004 keeps the lowest point off the
        // ground.
        pose.translate(0, 0.004f + scale * radius, 0);
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        pose.mulPose(Axis.ZP.rotationDegrees(roll));
        // Only depth takes thicknessScale, so the face size stays the same.
        pose.scale(scale, scale, scale * thicknessScale);
        center(pose, count);
    }

    /// Deterministic noise derived from the seed.
    private static float unitNoise(int seed) {
        return TicketPileShape.noise(seed);
    }

    /// Places a resting pile piece relative to the camera.
    static void groundPose(PoseStack pose, TicketPileShape.Piece piece, boolean scattered,
                           long total, Vec3 cameraPosition) {
        // The position is camera-relative, and the pile's bottom rests 0.004 above the piece
        // location.
        float thickness = piece.height(scattered, total);
        float scale = 0.63f;
        Vec3 location = piece.position();
        pose.translate(location.x - cameraPosition.x,
                location.y - cameraPosition.y + thickness / 2 + 0.004f,
                location.z - cameraPosition.z);
        pose.mulPose(Axis.YP.rotationDegrees(piece.angle()));
        pose.mulPose(Axis.XP.rotationDegrees(90f));
        // Depth is rescaled so the mesh of piece.count() sheets ends up exactly piece.height
        // thick.
        pose.scale(scale, scale, thickness
                / TicketPaperMesh.thickness(piece.count()));
        center(pose, piece.count());
    }

    /// Smoothstep over a 0..1 fraction.
    private static float smooth(float value) {
        // For example, 0.25 maps to 0.15625 and 0.5 stays 0.5; both ends stay fixed at 0 and 1.
        return value * value * (3f - 2f * value);
    }

    /**
     * Refills the per-frame budgets for extra drop pieces, fine meshes and uncached print parses.
     */
    static void finishFrame() {
        extraDropPieces = 0;
        fineMeshes = 0;
        dropPrintMisses = 0;
    }

    /**
     * Also forgets every tracked drop and resets the frame budgets.
     */
    static void clearPrintCache() {
        PRINTS.invalidateAll();
        DROPS.clear();
        finishFrame();
    }

    /// Bigger stacks bend less.
    private static float flexibility(int count) {
        // max(1, count) keeps zero or negative counts at full flexibility instead of dividing by
        // zero.
        return 1f / Mth.sqrt(Math.max(1, count));
    }

    private static void center(PoseStack pose, int count) {
        // Moves the unit sheet so its centre sits at the origin. -0.49625 is the base depth and
        // half the mesh thickness is added for the stack.
        pose.translate(-0.5f, -0.5f, -0.49625f - TicketPaperMesh.thickness(count) / 2);
    }

    /**
     * Missing data returns BLANK without touching the cache. A failed parse is cached as BLANK.
     * With budgetedSurface set, the 17th and later misses in a frame return BLANK uncached, so
     * they are parsed again on a later frame.
     */
    private static Print print(ItemStack stack, boolean budgetedSurface) {
        CompoundTag data = stack.get(AFNDataComponents.TICKET_DATA);
        if (data == null) {
            return Print.BLANK;
        }
        Print cached = PRINTS.getIfPresent(data);
        if (cached != null) {
            return cached;
        }
        if (budgetedSurface && dropPrintMisses++ >= DROP_PRINT_MISSES_PER_FRAME) {
            return Print.BLANK;
        }
        Print print = TicketData.parse(data)
                .map(ticket -> new Print(ticket.face(), ticket.ownerName()))
                .orElse(Print.BLANK);
        PRINTS.put(data, print);
        return print;
    }

    private static void draw(Print print, int count, TicketPaperMesh.Bend bend, boolean layered,
                             PoseStack pose, MultiBufferSource buffers, int packedLight,
                             int packedOverlay) {
        // The body goes first, then ink and watermark for both faces at the same depth.
        TicketPaperMesh.drawBody(pose.last(), TicketPaperMesh.paperBuffer(buffers), packedLight,
                packedOverlay, count, bend, layered);
        float depth = TicketPaperMesh.thickness(count);
        drawSide(print.face().front(), false, print.ownerName(), depth, bend, pose, buffers, packedLight,
                packedOverlay);
        drawSide(print.face().back(), true, print.ownerName(), depth, bend, pose, buffers, packedLight,
                packedOverlay);
    }

    private static void drawSide(TicketFace side, boolean back, String ownerName, float depth,
                                 TicketPaperMesh.Bend bend, PoseStack pose,
                                 MultiBufferSource buffers, int packedLight, int packedOverlay) {
        if (side.hasInk()) {
            ResourceLocation texture = TicketPrintTextures.get(side);
            if (texture != null) {
                TicketPaperMesh.drawInk(pose.last(), TicketPaperMesh.inkBuffer(buffers, texture),
                        packedLight, packedOverlay, depth, bend, false, back);
            }
        }
        if (side.watermark() && !ownerName.isEmpty()) {
            renderWatermark(ownerName, pose, buffers, packedLight, depth, back);
        }
    }

    /**
     * Scales the owner name with TicketWatermark's layout, places it in the watermark box and
     * draws it with the font at WATERMARK_COLOR.
     */
    static void renderWatermark(String ownerName, PoseStack pose, MultiBufferSource bufferSource,
                                int packedLight, float depth, boolean back) {
        Font font = Minecraft.getInstance().font;
        // Fit the owner name into the watermark box.
        TicketWatermark.Layout layout = TicketWatermark.layout(font, ownerName,
                WATERMARK_WIDTH, WATERMARK_HEIGHT);
        float scale = layout.scale();
        pose.pushPose();
        try {
            if (back) {
                // For the back, the frame is moved to x = 1 and beyond the stack depth, then
                // turned 180° so the box lands on the opposite face.
                pose.translate(1, 0, 0.9925f + depth);
                pose.mulPose(Axis.YP.rotationDegrees(180f));
            }
            // Vertically centre one text line in the box.
            pose.translate(WATERMARK_LEFT - WATERMARK_WIDTH,
                    WATERMARK_TOP - WATERMARK_HEIGHT / 2f + scale * font.lineHeight / 2f,
                    WATERMARK_DEPTH);
            // Turn the text to face outward and flip its y axis downward.
            pose.mulPose(Axis.YP.rotationDegrees(180f));
            pose.scale(scale, -scale, scale);
            // Starting at minus the layout width means that, after the 180° turn, the text runs
            // from the box origin out to width * scale.
            font.drawInBatch(layout.text(), -layout.width(), 0, WATERMARK_COLOR, false,
                    pose.last().pose(), bufferSource, Font.DisplayMode.NORMAL, 0, packedLight);
        } finally {
            pose.popPose();
        }
    }

    /**
     * landedAt is NaN while the entity is airborne and holds the landing time afterwards.
     */
    private static final class DropMotion {
        float lastAirTime;
        float airSpeed;
        float landedAt;

        /**
         * For example, 3.5 ticks after landing gives 1 - smooth(0.5) = 0.5, and from 7 ticks on it
         * gives 0.
         */
        float damping(float time) {
            return 1f - smooth(Mth.clamp((time - landedAt) / 7f, 0f, 1f));
        }
    }

    /**
     * BLANK is one shared instance, so code can test for a blank print by identity.
     */
    private record Print(TicketFace face, String ownerName) {
        static final Print BLANK = new Print(TicketFace.BLANK, "");
    }
}

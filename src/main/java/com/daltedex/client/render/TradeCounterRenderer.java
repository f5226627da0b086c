/*
 * Draws the dynamic parts of a trade counter in a frame rotated to its facing, with the origin at
 * the centre of the block's bottom face. Installed boards reuse the ticketing device's top socket
 * pose and model rendering. After them come the counter's inscription, a gear quad shown to
 * managers who look at its management face, and the advertised goods bobbing and spinning above
 * the counter. Two static caches keep derived values between frames: measured item model bounds
 * and dark ink tints.
 */
package com.daltedex.client.render;

import com.daltedex.AFNItems;
import com.daltedex.DalteDex;
import com.daltedex.block.TicketingFrequencySlot;
import com.daltedex.data.BoardData;
import com.daltedex.data.WirelessPanelTitle;
import com.daltedex.trading.counter.TradeCounterBlock;
import com.daltedex.trading.counter.TradeCounterBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.SignRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.joml.Vector3f;

/** Renders a trade counter's boards, inscription, owner gear and advertised goods. */
public final class TradeCounterRenderer implements BlockEntityRenderer<TradeCounterBlockEntity> {
    /**
     * Cutout without culling, so the gear quad can be seen from either side.
     */
    private static final RenderType GEAR = RenderType.entityCutoutNoCull(
            DalteDex.id("textures/block/trade_counter/owner_gear.png")
    );
    /**
     * Weak keys let a model's cached bounds be collected once nothing else still refers to that
     * model.
     */
    private static final Map<BakedModel, Bounds> ITEM_BOUNDS = new WeakHashMap<>();
    /**
     * Holds one dark tint per ink, built from a sign text with that colour and glow.
     */
    private static final Map<com.daltedex.data.WirelessPanelTitle.Ink, Integer> DARK_INK = new HashMap<>();
    private static final float UNIT = 1f / 16f;

    public TradeCounterRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public int getViewDistance() {
        // The counter is drawn from up to 32 blocks away, farther than the goods and outline
        // cut-offs used below.
        return 32;
    }

    @Override
    public void render(
            TradeCounterBlockEntity counter,
            float partialTick,
            PoseStack poses,
            MultiBufferSource buffers,
            int light,
            int overlay
    ) {
        var level = counter.getLevel();
        if (level == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        poses.pushPose();
        try {
            poses.translate(.5f, 0f, .5f);
            // Every later offset in this renderer is measured in this centred, facing-aligned
            // frame.
            poses.mulPose(Axis.YP.rotationDegrees(180f - counter.facing().toYRot()));
            for (int slot = 0; slot < 2; slot++) {
                ItemStack board = counter.installedFrequency(slot);
                if (board.isEmpty()) {
                    continue;
                }
                boolean authCard = AFNItems.isAuthBoard(board);
                poses.pushPose();
                TicketingDeviceBlockEntityRenderer.applyTopSocketPose(
                        poses,
                        TicketingFrequencySlot.counter(slot),
                        authCard
                );
                // Non-board items get an empty owner title. For boards, the visible title depends
                // on the viewing player's id, or null when there is no player.
                String owner = AFNItems.isBoard(board)
                        ? BoardData.from(board).visibleTitle(mc.player == null ? null : mc.player.getUUID())
                        : "";
                FrequencyBoardFace.render(
                        owner,
                        authCard,
                        poses,
                        buffers,
                        light,
                        frontBuffers -> TicketingDeviceBlockEntityRenderer.renderBoardModel(
                                level,
                                counter.getBlockPos().hashCode(),
                                board,
                                poses,
                                frontBuffers,
                                light,
                                overlay
                        )
                );
                poses.popPose();
            }
            if (!counter.inscription().isBlank()) {
                drawInscription(mc, counter, poses, buffers, light);
            }

            // The gear shows only to players who may manage the counter while they look at its management face.
            boolean hoveringGlass = false;
            if (mc.player != null && counter.canManage(mc.player)
                    && mc.hitResult instanceof BlockHitResult hit
                    && hit.getType() == HitResult.Type.BLOCK
                    && hit.getBlockPos().equals(counter.getBlockPos())) {
                hoveringGlass = TradeCounterBlock.isManagementFace(counter.getBlockState(), hit);
            }
            if (hoveringGlass) {
                drawGear(poses, buffers, light, overlay);
            }
            // The advertised goods render only within 12 blocks of the camera.
            if (counter.advertisesOrder()
                    && mc.gameRenderer.getMainCamera().getPosition()
                    .distanceToSqr(counter.getBlockPos().getCenter()) <= 144d) {
                // The time runs from 0 to just under 161 ticks, and both the spin and the bob
                // repeat within a 160-tick cycle.
                float time = level.getGameTime() % 160L + partialTick;
                drawDemand(counter, poses, buffers, light, overlay, time);
            }
        } finally {
            poses.popPose();
        }
    }

    private static void drawDemand(TradeCounterBlockEntity counter, PoseStack poses, MultiBufferSource buffers, int light, int overlay, float time) {
        ItemRenderer items = Minecraft.getInstance().getItemRenderer();
        ItemStack goods = counter.goods();
        int seed = counter.getBlockPos().hashCode();
        BakedModel model = items.getModel(goods, counter.getLevel(), null, seed);
        Bounds bounds = ITEM_BOUNDS.computeIfAbsent(model, TradeCounterRenderer::bounds);
        // A full-block model with extent 1 gets a fit of 7.5/16 = 0.46875. A model with extent
        // 0.25 would get 1.875, which is capped to 1, so small items are never enlarged.
        float fit = Math.min(1f, (7.5f * UNIT) / bounds.extent);
        poses.pushPose();
        try {
            // The bob moves 0.4 pixel up and down over an 80-tick period, and the spin turns once
            // per 160 ticks.
            float bob = .4f * (float) Math.sin(time * Math.PI * 2.0 / 80.0);
            poses.translate(0f, (10.3f + bob) * UNIT, -0.7f * UNIT);
            poses.mulPose(Axis.YP.rotationDegrees(time * 360f / 160f));
            poses.scale(fit, fit, fit);
            // Shifting by half a unit minus the bounds centre makes the spin and scale pivot on
            // the model's measured centre, not on its corner.
            poses.translate(.5f - bounds.x, .5f - bounds.y, .5f - bounds.z);
            items.renderStatic(goods, ItemDisplayContext.NONE, light, overlay, poses, buffers, counter.getLevel(), seed);
        } finally {
            poses.popPose();
        }
    }

    private static Bounds bounds(BakedModel raw) {
        // Only the wrapped model's own quads are measured, the same unwrapping renderBoardModel
        // uses.
        BakedModel model = raw instanceof DynamicItemBakedModel wrapper ? wrapper.originalModel() : raw;
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
        RandomSource random = RandomSource.create(0L);
        // Indices 0 to 5 read the quads for each face, and index 6 reads the quads with no face.
        for (int i = 0; i <= 6; i++) {
            Direction direction = i == 6 ? null : Direction.from3DDataValue(i);
            // Resetting the seed before each query keeps the measured quads the same on every
            // call.
            random.setSeed(0L);
            for (BakedQuad quad : model.getQuads(null, direction, random)) {
                int[] data = quad.getVertices();
                // A quad has four vertices, so stride is the number of ints per vertex; the first
                // three are the position floats.
                int stride = data.length / 4;
                if (stride < 3) {
                    continue;
                }
                for (int at = 0; at < data.length; at += stride) {
                    float x = Float.intBitsToFloat(data[at]);
                    float y = Float.intBitsToFloat(data[at + 1]);
                    float z = Float.intBitsToFloat(data[at + 2]);
                    min.min(new Vector3f(x, y, z));
                    max.max(new Vector3f(x, y, z));
                }
            }
        }
        float extent = Math.max(max.x - min.x, Math.max(max.y - min.y, max.z - min.z));
        // With no quads, min stays infinite and the extent is not finite; a single point gives 0.
        // Both fall back to a unit cube centred at 0.5.
        if (!Float.isFinite(extent) || extent <= 0f) {
            return new Bounds(.5f, .5f, .5f, 1f);
        }
        return new Bounds((min.x + max.x) / 2f, (min.y + max.y) / 2f, (min.z + max.z) / 2f, extent);
    }

    private record Bounds(float x, float y, float z, float extent) {
    }

    private static void drawInscription(Minecraft client, TradeCounterBlockEntity counter,
                                        PoseStack poses, MultiBufferSource buffers, int light) {
        var font = client.font;
        var text = Component.literal(counter.inscription()).getVisualOrderText();
        int logicalWidth = font.width(text);
        if (logicalWidth == 0) {
            return;
        }
        // The text is fitted to the slate's width and to a fixed line height.
        float scale = Math.min(13f / 16f / logicalWidth, 2.2f * UNIT / font.lineHeight);
        poses.pushPose();
        try {
            // The text sits at z = -8.015625/16, just past the block face at -0.5.
            poses.translate(0f, 2.75f * UNIT, -8.015625f * UNIT);
            poses.mulPose(Axis.YP.rotationDegrees(180f));
            // The negative y scale flips the text upright, since font y grows downward.
            poses.scale(scale, -scale, scale);
            var ink = counter.inscriptionInk();
            int darkTint = DARK_INK.computeIfAbsent(ink, key -> SignRenderer.getDarkColor(
                    new SignText()
                            .setColor(key.color()).setHasGlowingText(key.glowing()))
            );
            // Glowing ink is drawn in its dye's text colour; otherwise the cached dark tint is
            // used.
            int fill = ink.glowing() ? ink.color().getTextColor() : darkTint;
            // Starting at half the width and half the line height, both negated, centres the text
            // on the pose origin.
            float x = -logicalWidth / 2f;
            float y = -font.lineHeight / 2f;
            // Glowing ink gets an outline when it is black or seen from within 16 blocks.
            boolean close = ink.color() == DyeColor.BLACK
                    || client.gameRenderer.getMainCamera().getPosition()
                            .distanceToSqr(counter.getBlockPos().getCenter()) < 16d * 16d;
            if (ink.glowing() && close) {
                // The outlined path always draws at full brightness, using the dark tint as the
                // outline colour.
                font.drawInBatch8xOutline(text, x, y, fill, darkTint, poses.last().pose(),
                        buffers, LightTexture.FULL_BRIGHT);
            } else {
                // Polygon offset draws the text just in front of the surface behind it.
                // Non-glowing ink uses the block's light.
                font.drawInBatch(text, x, y, fill, false, poses.last().pose(), buffers,
                        Font.DisplayMode.POLYGON_OFFSET, 0, ink.glowing() ? LightTexture.FULL_BRIGHT : light);
            }
        } finally {
            poses.popPose();
        }
    }
    private static void drawGear(PoseStack poses, MultiBufferSource buffers, int light, int overlay) {
        // The quad is 2 × 0.1484375 = 0.296875 blocks square, or 4.75 pixels.
        float half = 0.1484375f;
        float centerY = 0.821875f;
        float outward = 0.4209375f;
        VertexConsumer consumer = buffers.getBuffer(GEAR);
        PoseStack.Pose pose = poses.last();
        // The four corners run from top-right to top-left to bottom-left to bottom-right. The u
        // coordinate is mirrored against x, and the normal points toward negative z.
        consumer.addVertex(pose, half, centerY + half, outward)
                .setColor(0xFFFFFFFF).setUv(0f, 0f).setLight(light).setOverlay(overlay).setNormal(pose, 0f, 0f, -1f);
        consumer.addVertex(pose, -half, centerY + half, outward)
                .setColor(0xFFFFFFFF).setUv(1f, 0f).setLight(light).setOverlay(overlay).setNormal(pose, 0f, 0f, -1f);
        consumer.addVertex(pose, -half, centerY - half, outward)
                .setColor(0xFFFFFFFF).setUv(1f, 1f).setLight(light).setOverlay(overlay).setNormal(pose, 0f, 0f, -1f);
        consumer.addVertex(pose, half, centerY - half, outward)
                .setColor(0xFFFFFFFF).setUv(0f, 1f).setLight(light).setOverlay(overlay).setNormal(pose, 0f, 0f, -1f);
    }
}

/*
 * Block entity renderer for wireless controls, run after the base smart renderer each frame. For
 * the wireless throttle block it draws the handle model, offset along the panel by an eased
 * position kept per block entity. It then draws the title, if there is one and the block state
 * enables it. The title is centred on the panel, scaled to fit, turned to the block's facing and
 * mount pitch, and coloured like sign text. Glowing ink gets an outline in some viewing
 * conditions. Dark outline colours are cached per ink, and handle motion is cached per block
 * entity.
 */
package com.daltedex.client.render;

import com.daltedex.AFNBlocks;
import com.daltedex.block.WirelessControlBlock;
import com.daltedex.block.entity.WirelessControlBlockEntity;
import com.daltedex.client.AFNClientModels;
import com.daltedex.client.WirelessThrottleInput;
import com.daltedex.data.WirelessPanelTitle;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.simibubi.create.foundation.blockEntity.renderer.SmartBlockEntityRenderer;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.SignRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Draws title text and the animated throttle handle of wireless controls. */
public final class WirelessControlRenderer extends SmartBlockEntityRenderer<WirelessControlBlockEntity> {
    private final Font font;
    // Dark outline colour per ink, computed once through the sign renderer.
    private final Map<WirelessPanelTitle.Ink, Integer> darkInk = new HashMap<>();
    /**
     * Weak keys let motion state for block entities that are no longer referenced be collected
     * without explicit removal.
     */
    private final WeakHashMap<WirelessControlBlockEntity, HandleMotion> handles = new WeakHashMap<>();

    public WirelessControlRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
        font = context.getFont();
    }

    @Override
    protected void renderSafe(WirelessControlBlockEntity control, float partialTick, PoseStack pose,
            MultiBufferSource buffer, int light, int overlay) {
        super.renderSafe(control, partialTick, pose, buffer, light, overlay);
        BlockState state = control.getBlockState();
        // The throttle needs a level for game time; other controls draw only the title.
        if (state.is((Block) AFNBlocks.WIRELESS_THROTTLE.get()) && control.getLevel() != null) {
            renderThrottle(control, state, partialTick, pose, buffer, light, overlay);
        }
        String title = control.title();
        // A zero-width title also returns early, which keeps the division in the scale below from
        // dividing by zero.
        if (title.isEmpty() || !state.getValue(WirelessControlBlock.HAS_TITLE)) return;
        int width = font.width(title);
        if (width == 0) return;

        Vec3 center = WirelessControlBlock.fromModel(state, 8.0D, 3.215D, 2.370D);
        // Fits the title within 10.78 by 1.36 model pixels, then divides by 16 for block units.
        // With width 50 and line height 9, min(0.2156, 0.1511) = 0.1511, giving a scale of about
        // 0.0094.
        float largestScale = Math.min(10.78f / width, 1.36f / font.lineHeight);
        float scale = largestScale / 16f;
        pose.pushPose();
        pose.translate(center.x, center.y, center.z);
        // Turns to the horizontal facing, then tilts by the mount pitch plus a quarter turn.
        pose.mulPose(Axis.YP.rotationDegrees(-state.getValue(BlockStateProperties.HORIZONTAL_FACING).toYRot()));
        pose.mulPose(Axis.XP.rotationDegrees(90 + WirelessControlBlock.mountPitch(state)));
        pose.scale(scale, scale, scale);
        WirelessPanelTitle.Ink ink = control.ink();
        // The dark colour is computed once per ink through the sign renderer and reused on later
        // frames.
        int fillColour = darkInk.computeIfAbsent(ink, ignored -> SignRenderer.getDarkColor(
                new SignText().setColor(ink.color()).setHasGlowingText(ink.glowing()))).intValue();
        // Glowing ink uses the dye's text colour with the dark colour as outline; non-glowing ink
        // draws the text itself in the dark colour.
        int inkColour = ink.glowing() ? ink.color().getTextColor() : fillColour;
        float x = -width / 2.0f;
        float y = -font.lineHeight / 2.0f;
        Minecraft client = Minecraft.getInstance();
        // The outline is drawn only for glowing ink. It applies when the ink is black, when the
        // player is scoping in first person, or when the camera is within 16 blocks (256 is 16²).
        // Otherwise the text is plain, fully bright if glowing and lit by the block otherwise.
        if (ink.glowing() && (ink.color() == DyeColor.BLACK
                || (client.player != null && client.player.isScoping()
                && client.options.getCameraType().isFirstPerson())
                || (client.getCameraEntity() != null && client.getCameraEntity().distanceToSqr(
                control.getBlockPos().getCenter()) < 256.0D))) {
            font.drawInBatch8xOutline(Component.literal(title).getVisualOrderText(), x, y, inkColour, fillColour,
                    pose.last().pose(), buffer, LightTexture.FULL_BRIGHT);
        } else {
            font.drawInBatch(title, x, y, inkColour, false, pose.last().pose(), buffer,
                    Font.DisplayMode.NORMAL, 0, ink.glowing() ? LightTexture.FULL_BRIGHT : light);
        }
        pose.popPose();
    }

    private void renderThrottle(WirelessControlBlockEntity control, BlockState state, float partialTick,
            PoseStack pose, MultiBufferSource buffer, int light, int overlay) {
        // Time is in game ticks including the partial tick, so easing is measured in ticks.
        int power = WirelessControlBlock.strength(state);
        double target = WirelessThrottleInput.visualTarget(control, power);
        double now = (double) control.getLevel().getGameTime() + partialTick;
        // The first sample starts at the target, so a newly seen control shows no sweep.
        HandleMotion motion = handles.computeIfAbsent(control, ignored -> new HandleMotion(target, now));
        double position = motion.sample(target, now);
        // Lit when the target rounds above zero: 0.4 rounds to 0 (idle), and 0.5 rounds to 1
        // (lit).
        boolean lit = Math.round(target) > 0L;
        Minecraft client = Minecraft.getInstance();
        BakedModel handle = client.getModelManager().getModel(lit
                ? AFNClientModels.THROTTLE_LIT : AFNClientModels.THROTTLE_IDLE);
        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-state.getValue(BlockStateProperties.HORIZONTAL_FACING).toYRot()));
        pose.mulPose(Axis.XP.rotationDegrees(WirelessControlBlock.mountPitch(state)));
        // Each unit of position beyond the first lit step pushes the handle back 0.4 pixel. A lit
        // position of 3 gives z = -0.5 - 2 * 0.025 = -0.55.
        pose.translate(-0.5, -0.5, -0.5 - (position - (lit ? 1 : 0)) * 0.4D / 16.0D);
        client.getBlockRenderer().getModelRenderer().renderModel(pose.last(),
                buffer.getBuffer(RenderType.solid()), state, handle, 1.0f, 1.0f, 1.0f,
                light, overlay, ModelData.EMPTY, null);
        pose.popPose();
    }

    /** Eases the handle towards its target; jumps directly after long gaps or when already close. */
    private static final class HandleMotion {
        private double position;
        private double lastTime;
        HandleMotion(double position, double time) { this.position = position; this.lastTime = time; }
        /**
         * Negative or over-8-tick gaps and differences under 0.001 snap to the target. Otherwise
         * the remaining gap shrinks by a factor of 0.32 per tick: one tick closes 68%, and half a
         * tick about 43%. A zero delta leaves the position unchanged.
         */
        double sample(double target, double now) {
            double delta = now - lastTime;
            lastTime = now;
            if (delta < 0.0D || delta > 8.0D || Math.abs(target - position) < 0.001D) return position = target;
            if (delta > 0.0D) position += (target - position) * (1.0D - Math.pow(0.32D, delta));
            return position;
        }
    }
}

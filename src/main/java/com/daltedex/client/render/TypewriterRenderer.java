/*
 * Renders the portable typewriter item. Outside first person it draws the item's base model
 * unchanged. In first person it applies a lift and tilt driven by the equip progress, mirrored for
 * the left hand, then fits the model with a fixed scale and offsets. While typing is active in the
 * operating hand, it draws the body model and then each of the fourteen keys at its mount, lowered
 * by that key's depression. The body, key and space models are looked up in `draw` by location, so
 * they must first be added through `register` during model registration.
 */
package com.daltedex.client.render;

import com.daltedex.DalteDex;
import com.daltedex.client.TypewriterInput;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ModelEvent;

/**
 * <p>Draws the first-person typewriter. While typing is active in the operating hand it composes
 * separate body, key and space models with animated key depression; on all other paths it renders
 * the item's base model.</p>
 */
public final class TypewriterRenderer extends DynamicItemRenderer {
    /**
     * Builds a standalone model location under block/portable_typewriter/, so the same value
     * serves for registration and for lookup.
     */
    private static ModelResourceLocation part(String name) {
        return ModelResourceLocation.standalone(DalteDex.id("block/portable_typewriter/" + name));
    }

    private static final ModelResourceLocation BODY = part("body_active");
    private static final ModelResourceLocation KEY = part("key");
    private static final ModelResourceLocation SPACE = part("space");

    /**
     * Key origins in model pixels (x, y, z), listed in the order of the indices passed to
     * TypewriterInput.depression. Index 13 is drawn with the space model and the other thirteen
     * with the key model.
     */
    private static final float[][] MOUNTS = {
        {6.75F, 2.92F, 12.75F}, {6.75F, 2.92F, 10.85F}, {6.75F, 2.92F, 8.95F},
        {6.75F, 2.92F, 7.05F}, {6.75F, 2.92F, 5.15F}, {6.75F, 2.92F, 3.25F},
        {8.88F, 2.8F, 13.7F}, {8.88F, 2.8F, 11.8F}, {8.88F, 2.8F, 9.9F},
        {8.88F, 2.8F, 8.0F}, {8.88F, 2.8F, 6.1F}, {8.88F, 2.8F, 4.2F},
        {8.88F, 2.8F, 2.3F}, {11.05F, 2.8F, 8.0F}
    };

    /**
     * Adds the three extra models to the model bake; if they are not added, getModel in draw
     * cannot resolve them.
     */
    public static void register(ModelEvent.RegisterAdditional event) {
        event.register(BODY);
        event.register(KEY);
        event.register(SPACE);
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        if (!context.firstPerson()) {
            renderBaseModel(stack, pose, buffers, light, overlay);
            return;
        }

        float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        // Only the operating hand samples equip progress; the other hand uses 0, which gives no
        // lift and no tilt.
        boolean operatingHand = TypewriterInput.operatingHand(context);
        float equip = operatingHand ? TypewriterInput.equip(partial) : 0.0F;
        // The sign mirrors the z offset and the yaw for the left hand. With equip 1 in the right
        // hand the pose moves to (0.5, 0.75, 0.75) and yaws -30°; in the left hand z becomes 0.25
        // and the yaw +30°.
        int sign = context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND ? -1 : 1;
        pose.pushPose();
        pose.translate(0.5D, 0.5D + equip / 4.0F,
                0.5D + equip / 4.0F * sign);
        pose.mulPose(Axis.YP.rotationDegrees(-30.0F * equip * sign));
        pose.mulPose(Axis.ZP.rotationDegrees(-30.0F * equip));
        float fit = 0.8965517F;
        pose.translate(0.0F, -0.375F, 0.0F);
        pose.scale(0.90140843F, fit, fit);
        pose.translate(-0.53515625D, -0.1171875D, -0.5D);

        // Both conditions are needed; otherwise the base model is drawn, but still under the
        // first-person transform set up above.
        if (operatingHand && TypewriterInput.active()) {
            draw(BODY, stack, pose, buffers, light, overlay);
            for (int i = 0; i < MOUNTS.length; i++) {
                float[] origin = MOUNTS[i];
                float depression = TypewriterInput.depression(i, partial);
                // Each key gets its own pushed pose, so its translation does not carry over to the
                // next key.
                pose.pushPose();
                // Dividing by 16 converts pixels to block units, and each unit of depression
                // lowers the key by 0.75 pixel. For key 0 at depression 1, y = (2.92 - 0.75) / 16
                // ≈ 0.136.
                pose.translate(origin[0] / 16.0F,
                        (origin[1] - 0.75F * depression) / 16.0F, origin[2] / 16.0F);
                draw(i == 13 ? SPACE : KEY, stack, pose, buffers, light, overlay);
                pose.popPose();
            }
        } else {
            renderBaseModel(stack, pose, buffers, light, overlay);
        }
        // Balances the push before the first-person transform, including on the base-model branch.
        pose.popPose();
    }

    /**
     * Looks up the model on every call and renders it into the cutout block sheet, with a foil
     * buffer when the stack has foil.
     */
    private static void draw(ModelResourceLocation location, ItemStack stack, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        BakedModel model = mc.getModelManager().getModel(location);
        VertexConsumer vertices = ItemRenderer.getFoilBufferDirect(buffers,
                Sheets.cutoutBlockSheet(), true, stack.hasFoil());
        mc.getItemRenderer().renderModelLists(model, stack, light, overlay, pose, vertices);
    }
}

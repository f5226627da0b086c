/*
 * Changes how Create placards draw held items. One hook wraps the placard's item render call and
 * pushes frequency boards inward along z by an offset from FrequencyBoardPlacement. The other hook
 * runs first in renderSafe and takes over the whole draw for pagers, portable map terminals and
 * floor-mounted bridges. It applies a transform per kind and then cancels Create's own rendering.
 * Any other held item keeps Create's rendering.
 */
package com.daltedex.mixin.client;

import com.daltedex.AFNItems;
import com.daltedex.client.render.FrequencyBoardPlacement;
import com.daltedex.client.render.PagerPlacardTransform;
import com.daltedex.client.render.PortableMapTerminalItemRenderer;
import com.daltedex.client.render.PortableTerminalPlacardTransform;
import com.daltedex.item.FrequencyBoardItem;
import com.daltedex.item.PortableMapTerminalClientHooks;
import com.daltedex.item.PortableMapTerminalPlacard;
import com.daltedex.pager.PagerItem;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.simibubi.create.content.decoration.placard.PlacardBlock;
import com.simibubi.create.content.decoration.placard.PlacardBlockEntity;
import com.simibubi.create.content.decoration.placard.PlacardRenderer;

import net.createmod.catnip.math.AngleHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlacardRenderer.class)
abstract class PagerPlacardRendererMixin
{
    @WrapOperation(method = "renderSafe", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;render("
                    + "Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;"
                    + "ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;"
                    + "IILnet/minecraft/client/resources/model/BakedModel;)V"))
    private void dalteDex$seatFrequencyBoard(ItemRenderer renderer, ItemStack stack, ItemDisplayContext display, boolean leftHand,
            PoseStack poses, MultiBufferSource buffers, int light, int overlay, BakedModel model, Operation<Void> original)
    {
        // Items other than frequency boards render exactly as Create would.
        if (!(stack.getItem() instanceof FrequencyBoardItem)) {
            original.call(renderer, stack, display, leftHand, poses, buffers, light, overlay, model);
            return;
        }
        // The scale follows the placard's 0.5 for 3D models and 0.375 for flat ones, so the inward
        // offset from the half-block depth of 0.5 matches the model's drawn size.
        double scale = model.isGui3d() ? 0.5D : 0.375D;
        poses.pushPose();
        // The finally block pops the pose even if rendering throws, so the stack stays balanced
        // for the rest of the placard draw.
        try {
            poses.translate(0D, 0D, FrequencyBoardPlacement.inwardOffset(0.5D,
                    scale,
                    FrequencyBoardPlacement.fixedBack(model, stack)));
            original.call(renderer, stack, display, leftHand, poses, buffers, light, overlay, model);
        } finally {
            poses.popPose();
        }
    }

    @Inject(method = "renderSafe", at = @At("HEAD"), cancellable = true)
    private void dalteDex$screenFacingUp(PlacardBlockEntity placard, float partialTicks, PoseStack poses, MultiBufferSource buffers,
            int light, int overlay, CallbackInfo ci)
    {
        ItemStack stack = placard.getHeldItem();
        AttachFace face = placard.getBlockState().getValue(PlacardBlock.FACE);
        boolean pager = stack.getItem() instanceof PagerItem;
        // Terminal status comes from the placard itself, not from the held stack, so it is checked
        // separately from the pager test.
        boolean terminal = PortableMapTerminalPlacard.isTerminal(placard);
        // A bridge is only taken over on a floor placard; on walls or ceilings it falls back to
        // Create's rendering.
        boolean bridge = stack.is((Item) AFNItems.BRIDGE.get()) && face == AttachFace.FLOOR;
        if (!pager && !terminal && !bridge) {
            return;
        }

        ItemRenderer renderer = Minecraft.getInstance().getItemRenderer();
        // The model is looked up with no level, entity or seed. Its gui3d flag picks the scale,
        // and for pagers its FIXED transform is passed on.
        BakedModel model = renderer.getModel(stack, null, null, 0);
        poses.pushPose();
        BlockState state = placard.getBlockState();
        float facingRotation = AngleHelper.horizontalAngle(state.getValue(PlacardBlock.FACING));
        float scale = model.isGui3d() ? 0.5F : 0.375F;
        // When a placard counts as both terminal and pager, the terminal transform and render path
        // win.
        if (terminal) {
            PortableTerminalPlacardTransform.apply(poses, face, facingRotation, scale);
        } else if (pager) {
            PagerPlacardTransform.apply(poses, face, facingRotation, scale,
                    model.getTransforms().getTransform(ItemDisplayContext.FIXED));
        } else {
            // A bridge is centred in the block, turned 180 degrees plus the facing so it faces
            // outward, tipped 90 degrees to lie flat, pushed 0.28125 of a block along its local z
            // axis, and scaled.
            poses.translate(0.5D, 0.5D, 0.5D);
            poses.mulPose(Axis.YP.rotationDegrees(180 + facingRotation));
            poses.mulPose(Axis.XP.rotationDegrees(90));
            poses.translate(0D, 0D, 0.28125D);
            poses.scale(scale, scale, scale);
        }
        if (terminal) {
            // The cast requires every placard for which isTerminal is true to implement
            // PortableMapTerminalPlacard.Display, or it throws.
            PortableMapTerminalClientHooks.MapSnapshot snapshot = ((PortableMapTerminalPlacard.Display) placard).dalteDex$terminalSnapshot();
            // The terminal is drawn with display context NONE. The item draw is handed to
            // renderMounted as a callback together with the placard's map snapshot.
            PortableMapTerminalItemRenderer.renderMounted(snapshot, () -> renderer.render(stack, ItemDisplayContext.NONE, false, poses, buffers, light, overlay, model));
        } else {
            // Pagers and bridges are drawn with the FIXED context, matching the FIXED transform
            // the pager placement was given.
            renderer.render(stack, ItemDisplayContext.FIXED, false, poses, buffers, light, overlay, model);
        }
        poses.popPose();
        // Cancelling after the pop skips Create's own draw of the held item, so it is not drawn
        // twice.
        ci.cancel();
    }
}

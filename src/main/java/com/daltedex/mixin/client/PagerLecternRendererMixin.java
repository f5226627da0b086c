/*
 * Replaces the lectern renderer's output when the lectern holds a pager or is empty, so a pager
 * display stack can be drawn lying on the lectern's slope. A lectern holding any other item goes
 * through vanilla rendering. The pager to draw comes from the block entity through
 * PagerLecternDisplayAccess, not from the book slot.
 */
package com.daltedex.mixin.client;

import com.daltedex.pager.PagerItem;
import com.daltedex.pager.PagerLecternDisplayAccess;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.LecternRenderer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.LecternBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LecternRenderer.class)
abstract class PagerLecternRendererMixin {
    @Inject(method = "render(Lnet/minecraft/world/level/block/entity/LecternBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD"), cancellable = true)
    private void dalteDex$renderPager(LecternBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                                       MultiBufferSource buffers, int light, int overlay, CallbackInfo callback) {
        // Only an empty lectern or one whose book slot holds a pager gets past this check.
        ItemStack book = blockEntity.getBook();
        if (!book.isEmpty() && !(book.getItem() instanceof PagerItem)) {
            return;
        }

        // A block entity that does not implement the access interface yields an empty stack, so
        // the pager check below returns.
        ItemStack pager = blockEntity instanceof PagerLecternDisplayAccess display
                ? display.dalteDex$getPagerDisplayStack()
                : ItemStack.EMPTY;
        // A pager in the book slot must never reach vanilla's book model, so vanilla is cancelled
        // even when no display stack gets drawn.
        if (book.getItem() instanceof PagerItem) {
            callback.cancel();
        }
        // An empty lectern with no pager display stack falls through to vanilla rendering.
        if (!(pager.getItem() instanceof PagerItem)) {
            return;
        }

        poseStack.pushPose();
        // Moves to the block's centre just above its top, turns to the lectern's facing, tilts
        // back 67.5 degrees onto the reading slope, and shrinks the model to 0.65 size.
        poseStack.translate(0.5D, 1.08D, 0.5D);
        poseStack.mulPose(Axis.YP.rotationDegrees(
                -blockEntity.getBlockState().getValue(LecternBlock.FACING).toYRot()));
        poseStack.mulPose(Axis.XP.rotationDegrees(-67.5F));
        poseStack.scale(0.65F, 0.65F, 0.65F);
        // Using the block position's hash as the seed keeps any random model variation stable for
        // each lectern.
        Minecraft.getInstance().getItemRenderer().renderStatic(pager, ItemDisplayContext.NONE, light, overlay,
                poseStack, buffers, blockEntity.getLevel(), blockEntity.getBlockPos().hashCode());
        poseStack.popPose();
        callback.cancel();
    }
}

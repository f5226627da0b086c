package com.daltedex.mixin.client;

import com.daltedex.block.entity.LogisticsMailboxSlotLinkBehaviour;
import com.daltedex.block.entity.MailboxSlotLinkBehaviour;
import com.daltedex.block.entity.WirelessControlBlockEntity;
import com.daltedex.client.render.FrequencyBoardPlacement;
import com.daltedex.item.FrequencyBoardItem;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.content.redstone.link.LinkRenderer;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity;
import com.simibubi.create.content.redstone.link.RedstoneLinkFrequencySlot;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Places frequency board items in link value boxes so their back sits in the slot rather than
 * floating.
 */
@Mixin(value = LinkRenderer.class, remap = false)
public abstract class LinkRendererMixin {

    @WrapOperation(
        method = "renderOnBlockEntity",
        at = @At(
            value = "INVOKE",
            target = "Lcom/simibubi/create/foundation/blockEntity/behaviour/ValueBoxRenderer;renderItemIntoValueBox(Lnet/minecraft/world/item/ItemStack;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V"))
    private static void dalteDex$seatFrequencyBoard(ItemStack stack, PoseStack poses, MultiBufferSource buffers,
            int light, int overlay,
            Operation<Void> base,
            @Local(argsOnly = true) SmartBlockEntity host,
            @Local ValueBoxTransform slot) {
        // Only 3D frequency boards on known link hosts are repositioned;
        // everything else is drawn as Create draws it.
        if (!(stack.getItem() instanceof FrequencyBoardItem)) {
            base.call(stack, poses, buffers, light, overlay);
            return;
        }

        // NaN marks a host with no known slot depth.
        double gap = dalteDex$slotGap(host);
        if (Double.isNaN(gap)) {
            base.call(stack, poses, buffers, light, overlay);
            return;
        }

        // The model is looked up with no level or entity and seed 0, only to check whether it is
        // 3D and to measure it.
        BakedModel model = Minecraft.getInstance().getItemRenderer().getModel(stack, null, null, 0);
        if (!model.isGui3d()) {
            base.call(stack, poses, buffers, light, overlay);
            return;
        }

        // The board's back depth, enlarged by 1/64, is pushed into the slot along local Z.
        double plateDepth = 1.015625 * FrequencyBoardPlacement.fixedBack(model, stack);
        // The pose is pushed before the shift and always popped, so the translation never leaks
        // into later value boxes.
        poses.pushPose();
        try {
            poses.translate(0, 0,
                FrequencyBoardPlacement.inwardOffset(gap, slot.getScale(), plateDepth));
            // Native Redstone Link frequency slots are additionally oriented by the
            // block's facing; other hosts keep the normal item orientation.
            if (host instanceof RedstoneLinkBlockEntity && slot instanceof RedstoneLinkFrequencySlot)
                FrequencyBoardPlacement.orientNativeLinkBoard(poses,
                    host.getBlockState().getValue(RedstoneLinkBlock.FACING));
            base.call(stack, poses, buffers, light, overlay);
        } finally {
            poses.popPose();
        }
    }

    /**
     * Signed local-Z position of the value-box slot: {@code -0.49} for mailbox
     * link slots and for redstone link and wireless control hosts. Unknown slots
     * return {@link Double#NaN} and keep Create's default frequency-item path.
     */
    @Unique
    private static double dalteDex$slotGap(SmartBlockEntity host) {
        var link = host.getBehaviour(LinkBehaviour.TYPE);
        // Mailbox link behaviours are checked first because they are found through the behaviour,
        // not through the host's class.
        if (link instanceof MailboxSlotLinkBehaviour || link instanceof LogisticsMailboxSlotLinkBehaviour)
            return -0.49;
        if (host instanceof RedstoneLinkBlockEntity || host instanceof WirelessControlBlockEntity)
            return -0.49;
        return Double.NaN;
    }
}

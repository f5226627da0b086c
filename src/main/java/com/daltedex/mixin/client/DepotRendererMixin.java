/*
 * Changes how Create's depot renderer draws three item kinds. Tickets are laid flat by
 * TicketItemRenderer on any host, ticket dice use TicketDieRenderer only on an actual depot, and
 * 3D frequency boards lying flat on a depot are lowered onto its surface. The depot flag is set
 * per thread by the renderItemsOf wrapper and read by the nested renderItem hooks. Outside
 * renderItemsOf the flag is unset, so dice and boards take Create's default path there.
 */
package com.daltedex.mixin.client;

import com.daltedex.client.render.FrequencyBoardPlacement;
import com.daltedex.client.render.TicketDieRenderer;
import com.daltedex.client.render.TicketItemRenderer;
import com.daltedex.item.FrequencyBoardItem;
import com.daltedex.item.TicketDieItem;
import com.daltedex.item.TicketItem;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.belt.BeltHelper;
import com.simibubi.create.content.logistics.depot.DepotBehaviour;
import com.simibubi.create.content.logistics.depot.DepotBlockEntity;
import com.simibubi.create.content.logistics.depot.DepotRenderer;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.Random;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Client polish for tickets, ticket dice and frequency boards on Create's depots. */
@Mixin(value = DepotRenderer.class, remap = false)
abstract class DepotRendererMixin {
    // renderItemsOf knows the host block entity, renderItem does not. A thread-local
    // tells the nested renderItem calls whether the host is a depot.
    @Unique private static final ThreadLocal<Boolean> dalteDex$onDepot = new ThreadLocal<>();

    /**
     * Wrapping the whole method makes the flag cover every nested renderItem call and restores it
     * even if rendering throws.
     */
    @WrapMethod(method = "renderItemsOf")
    private static void dalteDex$depotSurface(SmartBlockEntity host, float partialTick, PoseStack poses,
                                               MultiBufferSource buffers, int light, int overlay,
                                               DepotBehaviour behaviour, Operation<Void> base) {
        // The earlier value is saved, so a nested renderItemsOf call restores the outer host's
        // flag instead of clearing it.
        Boolean previous = dalteDex$onDepot.get();
        // Only a DepotBlockEntity host sets true; any other host sets false.
        dalteDex$onDepot.set(host instanceof DepotBlockEntity);
        try {
            base.call(host, partialTick, poses, buffers, light, overlay, behaviour);
        } finally {
            // With no outer value, remove clears the entry instead of leaving false behind.
            if (previous == null)
                dalteDex$onDepot.remove();
            else
                dalteDex$onDepot.set(previous);
        }
    }

    // renderItem exists with or without a leading Level parameter; exactly one
    // of the two injections below has to apply.
    @Inject(
        method = "renderItem(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IILnet/minecraft/world/item/ItemStack;ILjava/util/Random;Lnet/minecraft/world/phys/Vec3;Z)V",
        at = @At("HEAD"),
        cancellable = true,
        require = 0)
    @Group(name = "dalteDex$depotTicket", min = 1, max = 1)
    private static void dalteDex$layTicketOnSurface(PoseStack poses, MultiBufferSource buffers, int light, int overlay,
                                                     ItemStack stack, int rotationDegrees, Random random,
                                                     Vec3 cameraPosition, boolean alwaysUpright, CallbackInfo callback) {
        // Both overloads pass the same arguments to one shared check; the Level and the remaining
        // parameters are not used.
        dalteDex$drawSurfaceItem(poses, buffers, light, overlay, stack, rotationDegrees, callback);
    }

    @Inject(
        method = "renderItem(Lnet/minecraft/world/level/Level;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IILnet/minecraft/world/item/ItemStack;ILjava/util/Random;Lnet/minecraft/world/phys/Vec3;Z)V",
        at = @At("HEAD"),
        cancellable = true,
        require = 0)
    @Group(name = "dalteDex$depotTicket", min = 1, max = 1)
    private static void dalteDex$layTicketOnSurfaceWithLevel(Level level, PoseStack poses,
                                                              MultiBufferSource buffers, int light, int overlay,
                                                              ItemStack stack, int rotationDegrees, Random random,
                                                              Vec3 cameraPosition, boolean alwaysUpright,
                                                              CallbackInfo callback) {
        dalteDex$drawSurfaceItem(poses, buffers, light, overlay, stack, rotationDegrees, callback);
    }

    /**
     * Draws the stack itself and cancels Create's renderItem when it is a ticket, or a ticket die
     * on a depot.
     */
    @Unique
    private static void dalteDex$drawSurfaceItem(PoseStack poses, MultiBufferSource buffers, int light, int overlay,
                                                  ItemStack stack, int rotationDegrees, CallbackInfo callback) {
        if (stack.getItem() instanceof TicketItem) {
            // Tickets are drawn this way whether or not the host is a depot, with the stack count
            // and the fixed -0.125f passed to the renderer.
            TicketItemRenderer.renderOnSurface(stack, stack.getCount(), rotationDegrees, -0.125f,
                poses, buffers, light, overlay);
        } else if (stack.getItem() instanceof TicketDieItem && Boolean.TRUE.equals(dalteDex$onDepot.get())) {
            TicketDieRenderer.renderOnDepot(stack, rotationDegrees, poses, buffers, light, overlay);
        } else {
            // Returning before the cancel leaves Create to draw every other stack, including dice
            // on non-depot hosts.
            return;
        }
        callback.cancel();
    }

    /**
     * Runs inside renderItem, so it only sees stacks that were not already drawn and cancelled at
     * HEAD.
     */
    @WrapOperation(
        method = "renderItem",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;render(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IILnet/minecraft/client/resources/model/BakedModel;)V"
        )
    )
    private static void dalteDex$lowerFrequencyBoard(ItemRenderer renderer, ItemStack stack,
                                                      ItemDisplayContext display, boolean leftHand,
                                                      PoseStack poses, MultiBufferSource buffers,
                                                      int light, int overlay, BakedModel model,
                                                      Operation<Void> base) {
        // Create's call runs unchanged unless the stack is a frequency board on a depot with a 3D
        // GUI model that is not drawn upright.
        if (!(stack.getItem() instanceof FrequencyBoardItem) || !Boolean.TRUE.equals(dalteDex$onDepot.get())
            || !model.isGui3d() || BeltHelper.isItemUpright(stack)) {
            base.call(renderer, stack, display, leftHand, poses, buffers, light, overlay, model);
            return;
        }

        // A flat-lying 3D board on a depot is lowered so its model bottom sits on the surface.
        poses.pushPose();
        try {
            // The inwardOffset result is negated and applied on Y only, moving the board down
            // while X and Z stay put.
            poses.translate(0.0, -FrequencyBoardPlacement.inwardOffset(2.0, 0.5,
                -FrequencyBoardPlacement.fixedBottom(model)), 0.0);
            base.call(renderer, stack, display, leftHand, poses, buffers, light, overlay, model);
        } finally {
            // Popping in finally keeps the pose stack balanced even if rendering throws, so later
            // items are not shifted.
            poses.popPose();
        }
    }
}

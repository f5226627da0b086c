/*
 * Sends lectern clicks to pager handling before vanilla's book logic runs. A lectern that already
 * holds a pager is opened on a plain click and emptied on a sneaking click, whether or not the
 * player holds an item. An empty lectern accepts a pager held in hand. The actions run only for
 * server players, but both sides return a sided success, so vanilla's handling is skipped on the
 * client as well.
 */
package com.daltedex.mixin;

import com.daltedex.pager.PagerItem;
import com.daltedex.pager.PagerLectern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LecternBlock.class)
public abstract class PagerLecternBlockMixin {
    @Inject(method = "useItemOn",
            at = @At("HEAD"), cancellable = true)
    private void dalteDex$usePager(final ItemStack stack, final BlockState state, final Level level, final BlockPos pos,
            final Player player, final InteractionHand hand, final BlockHitResult hitResult,
            final CallbackInfoReturnable<ItemInteractionResult> cir) {
        // Without a lectern block entity at the position, the hook returns and vanilla continues.
        if (!(level.getBlockEntity(pos) instanceof LecternBlockEntity lectern)) return;
        // Checked first, so any held item, even a book, is ignored while a pager sits on the
        // lectern.
        if (PagerLectern.isPager(lectern)) {
            if (player instanceof ServerPlayer serverPlayer) {
                if (player.isShiftKeyDown()) PagerLectern.take(serverPlayer, lectern);
                else PagerLectern.open(serverPlayer, lectern);
            }
            // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
            cir.setReturnValue(ItemInteractionResult.sidedSuccess(level.isClientSide()));
        } else if (stack.getItem() instanceof PagerItem && lectern.getBook().isEmpty()) {
            // Placing needs an empty book slot; if a book is already there, vanilla handles the
            // click.
            if (player instanceof ServerPlayer serverPlayer) PagerLectern.place(serverPlayer, lectern, stack);
            cir.setReturnValue(ItemInteractionResult.sidedSuccess(level.isClientSide()));
        }
    }

    @Inject(method = "useWithoutItem",
            at = @At("HEAD"), cancellable = true)
    private void dalteDex$openPager(final BlockState state, final Level level, final BlockPos pos,
            final Player player, final BlockHitResult hitResult, final CallbackInfoReturnable<InteractionResult> cir) {
        // An empty lectern or one holding a real book keeps vanilla's empty-hand behaviour.
        if (!(level.getBlockEntity(pos) instanceof LecternBlockEntity lectern) || !PagerLectern.isPager(lectern)) return;
        if (player instanceof ServerPlayer serverPlayer) {
            if (player.isShiftKeyDown()) PagerLectern.take(serverPlayer, lectern);
            else PagerLectern.open(serverPlayer, lectern);
        }
        // Returned on both sides even though only the server acts, so the client does not fall
        // through to vanilla's page screen.
        cir.setReturnValue(InteractionResult.sidedSuccess(level.isClientSide()));
    }
}

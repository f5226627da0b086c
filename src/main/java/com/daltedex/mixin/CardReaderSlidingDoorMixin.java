/*
 * Applies the same card-reader checks to Create's sliding doors: redstone updates, empty-hand
 * clicks, Create's own setOpen calls and placement. Each hook consults CardReaderLockService and
 * either cancels the original method or rewrites its result; otherwise the door behaves as Create
 * defines it. Redstone checks run only on the server, and the click and setOpen checks run on
 * whichever side calls them.
 */
package com.daltedex.mixin;

import com.daltedex.security.CardReaderLockService;
import com.simibubi.create.content.decoration.slidingDoor.SlidingDoorBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SlidingDoorBlock.class)
public abstract class CardReaderSlidingDoorMixin {

    @Inject(method = "neighborChanged", at = @At("HEAD"), cancellable = true)
    private void dalteDex$guardCreateRedstone(BlockState state, Level level, BlockPos pos,
                                               Block neighborBlock, BlockPos fromPos, boolean movedByPiston,
                                               CallbackInfo ci) {
        // The client never cancels here, so it runs Create's handler while the server decides.
        if (!level.isClientSide && CardReaderLockService.denyUnauthorizedRedstone(level, state, pos)) {
            ci.cancel();
        }
    }

    @Inject(method = "useWithoutItem", at = @At("HEAD"), cancellable = true)
    private void dalteDex$guardCreateManualOpen(BlockState state, Level level, BlockPos pos, Player player,
                                                 BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
        if (CardReaderLockService.denyManualToggle(level, state, pos)) {
            // Skips the door's own toggle; sidedSuccess still reports the click as handled on each
            // side, so the player sees the interaction end without the door moving.
            cir.setReturnValue(InteractionResult.sidedSuccess(level.isClientSide));
        }
    }

    @Inject(method = "setOpen", at = @At("HEAD"), cancellable = true)
    private void dalteDex$guardCreateProgrammaticOpen(Entity entity, Level level, BlockState state, BlockPos pos,
                                                       boolean open, CallbackInfo ci) {
        // setOpen is the programmatic route that opens or closes the door outside player clicks
        // and neighbor updates, so blocking it here stops those routes from bypassing the lock
        // when the service enforces the current state.
        if (CardReaderLockService.enforceAuthoritativeState(level, state, pos)) {
            ci.cancel();
        }
    }

    @Inject(method = "getStateForPlacement", at = @At("RETURN"), cancellable = true)
    private void dalteDex$guardCreatePoweredPlacement(BlockPlaceContext context,
                                                       CallbackInfoReturnable<BlockState> cir) {
        BlockState result = cir.getReturnValue();
        if (result != null
                && CardReaderLockService.isGuarded(context.getLevel(), context.getClickedPos(), result)) {
            // OPEN and POWERED are forced to match whether an authorizing reader exists, replacing
            // any powered or open value Create computed from the surroundings.
            boolean active = CardReaderLockService.hasAuthorizingReader(
                    context.getLevel(), context.getClickedPos(), result);
            BlockState guarded = result
                    .setValue(DoorBlock.OPEN, active)
                    .setValue(DoorBlock.POWERED, active);
            // An open door is also marked not visible, but only when the state has that property,
            // since setValue on a missing property would throw.
            if (active && guarded.hasProperty(SlidingDoorBlock.VISIBLE)) {
                guarded = guarded.setValue(SlidingDoorBlock.VISIBLE, false);
            }
            cir.setReturnValue(guarded);
            return;
        }

    }
}

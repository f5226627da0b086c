/*
 * Routes a door's redstone updates, manual use, programmatic open or close, explosion toggles and
 * placement state through CardReaderLockService. On the server, redstone updates are skipped when
 * the service denies them. Manual use is consumed without toggling, and setOpen calls, including
 * the explosion path, are dropped while the service enforces the door's state. A newly placed
 * guarded door starts open and powered only when an authorizing reader is present.
 */
package com.daltedex.mixin;

import com.daltedex.security.CardReaderLockService;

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
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Enforces card reader authority over how guarded doors open and close. */
@Mixin(DoorBlock.class)
public abstract class CardReaderDoorMixin {

	/**
	 * Runs only on the server side. Cancelling at HEAD skips vanilla's whole redstone handling, so
	 * the door keeps its current OPEN and POWERED values.
	 */
	@Inject(method = "neighborChanged", at = @At("HEAD"), cancellable = true)
	private void dalteDex$guardRedstone(BlockState state, Level level, BlockPos pos,
		Block block, BlockPos source, boolean moving, CallbackInfo ci) {
		if (!level.isClientSide && CardReaderLockService.denyUnauthorizedRedstone(
			level, state, pos)) {
			ci.cancel();
		}
	}

	/**
	 * Unlike the redstone guard, this runs on both sides. Setting the return value cancels
	 * vanilla's toggle but still reports success or consume, so the click is used up rather than
	 * passed on.
	 */
	@Inject(method = "useWithoutItem", at = @At("HEAD"), cancellable = true)
	private void dalteDex$guardManualOpen(BlockState state, Level level, BlockPos pos,
		Player player, BlockHitResult hit,
		CallbackInfoReturnable<InteractionResult> cir) {
		if (CardReaderLockService.denyManualToggle(level, state, pos)) {
			cir.setReturnValue(InteractionResult.sidedSuccess(level.isClientSide));
		}
	}

	@Inject(method = "setOpen", at = @At("HEAD"), cancellable = true)
	private void dalteDex$guardProgrammaticOpen(Entity entity, Level level,
		BlockState state, BlockPos pos, boolean open, CallbackInfo ci) {
		// When enforced, the call is dropped whatever open value was requested.
		if (CardReaderLockService.enforceAuthoritativeState(level, state, pos)) {
			ci.cancel();
		}
	}

	/** Explosions only toggle a door when the lock service does not enforce its state. */
	@Redirect(method = "onExplosionHit", at = @At(value = "INVOKE",
		target = "Lnet/minecraft/world/level/block/DoorBlock;setOpen(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Z)V"),
		require = 0)
	private void dalteDex$guardExplosionToggle(DoorBlock self, Entity entity, Level level,
		BlockState state, BlockPos pos, boolean open) {
		// require = 0 means no error is raised if this call site is not found. When the toggle is
		// allowed, it goes through setOpen, where the HEAD guard above checks the same condition
		// again.
		if (!CardReaderLockService.enforceAuthoritativeState(level, state, pos)) {
			self.setOpen(entity, level, state, pos, open);
		}
	}

	/**
	 * A guarded door is placed with OPEN and POWERED set to whether an
	 * authorizing reader is present.
	 */
	@Inject(method = "getStateForPlacement", at = @At("RETURN"), cancellable = true)
	private void dalteDex$closeOnPlacement(BlockPlaceContext context,
		CallbackInfoReturnable<BlockState> cir) {
		// A null state means vanilla refused the placement, and unguarded doors keep vanilla's
		// computed state.
		BlockState computed = cir.getReturnValue();
		if (computed == null
			|| !CardReaderLockService.isGuarded(context.getLevel(),
				context.getClickedPos(), computed)) {
			return;
		}
		// For example, with an authorizing reader both OPEN and POWERED become true, and without
		// one both become false, even if vanilla had set them from neighboring redstone.
		boolean authorized = CardReaderLockService.hasAuthorizingReader(
			context.getLevel(), context.getClickedPos(), computed);
		cir.setReturnValue(computed
			.setValue(DoorBlock.OPEN, authorized)
			.setValue(DoorBlock.POWERED, authorized));
	}
}

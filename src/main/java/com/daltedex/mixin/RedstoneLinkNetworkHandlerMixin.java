/*
 * Mirrors the redstone-link network handler's membership into AFNNetworkRegistry and lets that
 * registry take over updates and power queries. Adds and removes are reported before Create
 * processes them. Updates from slot-only actors are dropped. Other updates the registry handles
 * may replace Create's pass when the registry's update returns true. Power checks are redirected
 * only for frequency pairs involving a board, and the registry is cleared per world on load and
 * unload.
 */
package com.daltedex.mixin;

import com.daltedex.AFNItems;
import com.daltedex.network.AFNNetworkRegistry;
import com.daltedex.network.AFNSlotOnlyActor;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import net.createmod.catnip.data.Couple;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RedstoneLinkNetworkHandler.class, remap = false)
public abstract class RedstoneLinkNetworkHandlerMixin {
    @Inject(method = "addToNetwork", at = @At("HEAD"))
    private void dalteDex$register(LevelAccessor world, IRedstoneLinkable actor, CallbackInfo ci) {
        AFNNetworkRegistry.register(world, actor);
    }

    @Inject(method = "removeFromNetwork", at = @At("HEAD"))
    private void dalteDex$unregister(LevelAccessor world, IRedstoneLinkable actor, CallbackInfo ci) {
        AFNNetworkRegistry.unregister(world, actor);
    }

    @Inject(method = "updateNetworkOf", at = @At("HEAD"), cancellable = true)
    private void dalteDex$update(LevelAccessor world, IRedstoneLinkable actor, CallbackInfo ci) {
        if (actor instanceof AFNSlotOnlyActor) {
            // Slot-only actors never trigger network propagation, whether or not the registry
            // knows them.
            ci.cancel();
            return;
        }
        if (!AFNNetworkRegistry.handles(world, actor)) {
            return;
        }

        // True means the registry finished the update itself and Create's pass is skipped. False
        // falls through to Create's handling.
        if (AFNNetworkRegistry.update(world, actor, (RedstoneLinkNetworkHandler) (Object) this)) {
            ci.cancel();
        }
    }

    @Inject(method = "hasAnyLoadedPower", at = @At("HEAD"), cancellable = true)
    private void dalteDex$hasPower(Couple<RedstoneLinkNetworkHandler.Frequency> frequency,
            CallbackInfoReturnable<Boolean> cir) {
        // A board on either side of the pair sends the query to the registry. Pairs with no board
        // use Create's logic unchanged.
        if (!AFNItems.isBoard(frequency.get(true).getStack()) && !AFNItems.isBoard(frequency.get(false).getStack())) {
            return;
        }

        cir.setReturnValue(AFNNetworkRegistry.hasAnyLoadedPower(frequency));
    }

    @Inject(method = "onLoadWorld", at = @At("HEAD"))
    private void dalteDex$loadWorld(LevelAccessor world, CallbackInfo ci) {
        AFNNetworkRegistry.clear(world);
    }

    @Inject(method = "onUnloadWorld", at = @At("TAIL"))
    private void dalteDex$unloadWorld(LevelAccessor world, CallbackInfo ci) {
        // Runs at TAIL, after Create's own unload work, so the registry is emptied once the
        // handler has finished with the world.
        AFNNetworkRegistry.clear(world);
    }
}

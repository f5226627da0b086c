/*
 * Keeps the compat bridge and external link endpoints in step with AFNNetworkRegistry by hooking
 * four of its static methods. Clearing a world first drops that world's bridge state. Registering
 * or updating a linkable refreshes external receivers and then external transmitters for that
 * actor. Unregistering only removes the actor's external receiver contributions. Each injection
 * sets require = 1, so mixin application fails if any target method is missing.
 */
package com.daltedex.mixin.compat.createimp;

import com.daltedex.compat.createimp.CreateImproveCompatBridge;
import com.daltedex.compat.createimp.CreateImproveLifecycleMarker;
import com.daltedex.network.AFNNetworkRegistry;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AFNNetworkRegistry.class, remap = false)
public abstract class CreateImproveAfnRegistryMixin implements CreateImproveLifecycleMarker {

    /**
     * At HEAD the bridge forgets the world before the registry's own clear runs.
     */
    @Inject(method = "clear", at = @At("HEAD"), require = 1)
    private static void dalteDex$closeWorldEndpoints(LevelAccessor world, CallbackInfo ci) {
        CreateImproveCompatBridge.clearWorld(world);
    }

    @Inject(method = "register", at = @At("TAIL"), require = 1)
    private static void dalteDex$externalReceiversSeeRegistration(LevelAccessor world, IRedstoneLinkable actor,
            CallbackInfo ci) {
        // At TAIL the registry has already applied the registration, so both refreshes see the
        // actor in its new state.
        AFNNetworkRegistry.refreshExternalReceiversAfterChange(world, actor);
        AFNNetworkRegistry.refreshExternalTransmittersAfterChange(world, actor);
    }

    @Inject(method = "update", at = @At("TAIL"), require = 1)
    private static void dalteDex$externalReceiversSeeUpdate(LevelAccessor world, IRedstoneLinkable actor,
            RedstoneLinkNetworkHandler handler,
            CallbackInfoReturnable<Boolean> cir) {
        // update returns a Boolean, so this handler takes a CallbackInfoReturnable but leaves the
        // result unchanged.
        AFNNetworkRegistry.refreshExternalReceiversAfterChange(world, actor);
        AFNNetworkRegistry.refreshExternalTransmittersAfterChange(world, actor);
    }

    @Inject(method = "unregister", at = @At("TAIL"), require = 1)
    private static void dalteDex$externalReceiversSeeRemoval(LevelAccessor world, IRedstoneLinkable actor,
            CallbackInfo ci) {
        AFNNetworkRegistry.removeExternalReceiverContributions(world, actor);
    }
}

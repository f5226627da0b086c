/*
 * Adds trace output whenever Create's redstone link network handler registers, removes or updates
 * a linkable, passing a fixed event label to PanelLinkPayloads.traceRadio.
 */
package com.daltedex.mixin.compat.dashpanels;

import com.daltedex.compat.dashpanels.PanelLinkPayloads;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RedstoneLinkNetworkHandler.class, remap = false)
public abstract class PanelLinkNetworkDiagnosticsMixin {
	/**
	 * TAIL hooks in before the method's last return, so any path that returns earlier is not
	 * traced.
	 */
	@Inject(method = "addToNetwork", at = @At("TAIL"))
	private void create_afn$traceRegistered(final LevelAccessor world, final IRedstoneLinkable linkable,
											final CallbackInfo ci) {
		PanelLinkPayloads.traceRadio(linkable, "registered");
	}

	/**
	 * Labels the removal so it can be told apart from a registration in the trace.
	 */
	@Inject(method = "removeFromNetwork", at = @At("TAIL"))
	private void create_afn$traceRemoved(final LevelAccessor world, final IRedstoneLinkable linkable,
										 final CallbackInfo ci) {
		PanelLinkPayloads.traceRadio(linkable, "removed");
	}

	/**
	 * Traces after the handler has finished reworking the linkable's network.
	 */
	@Inject(method = "updateNetworkOf", at = @At("TAIL"))
	private void create_afn$traceNetworkUpdate(final LevelAccessor world, final IRedstoneLinkable linkable,
											   final CallbackInfo ci) {
		PanelLinkPayloads.traceRadio(linkable, "network-update");
	}
}

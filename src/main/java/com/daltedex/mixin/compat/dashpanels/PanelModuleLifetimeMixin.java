/*
 * Ties PanelLinkPayloads' bookkeeping to the lifetime of dashpanels base block entities. A panel
 * is unregistered as it is removed, and a member is detached after its chunk unloads.
 */
package com.daltedex.mixin.compat.dashpanels;

import com.daltedex.compat.dashpanels.PanelLinkPayloads;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "moth.boxxed.panels.util.BaseBlockEntity", remap = false)
public abstract class PanelModuleLifetimeMixin {
	/**
	 * Runs at HEAD, so the helper still sees the block entity before its own removal logic runs.
	 */
	@Inject(method = "setRemoved", at = @At("HEAD"))
	private void create_afn$unindexDetachedPanel(final CallbackInfo ci) {
		PanelLinkPayloads.unregisterPanel(this);
	}

	/**
	 * Runs after the block entity's own unload handling has completed.
	 */
	@Inject(method = "onChunkUnloaded", at = @At("TAIL"))
	private void create_afn$detachUnloadedMember(final CallbackInfo ci) {
		PanelLinkPayloads.unloadMember(this);
	}
}

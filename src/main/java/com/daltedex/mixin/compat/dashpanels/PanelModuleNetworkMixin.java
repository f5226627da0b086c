/*
 * Hooks the tick and networkUpdate methods of dashpanels network members. Each tick first clears
 * the chunk-unloaded flag of a member that is ticking again and not removed, then makes sure it is
 * indexed. A network update re-indexes the member.
 */
package com.daltedex.mixin.compat.dashpanels;

import com.daltedex.compat.dashpanels.PanelLinkPayloads;

import moth.boxxed.panels.api.network.ModulesNetwork;
import moth.boxxed.panels.api.network.ModulesNetworkMember;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "moth.boxxed.panels.api.network.ModulesNetworkMember", remap = false)
public abstract class PanelModuleNetworkMixin {
	/**
	 * A member that ticks is loaded again, so a leftover chunkUnloaded flag is cleared. A removed
	 * member keeps its flag.
	 */
	@Inject(method = "tick", at = @At("HEAD"))
	private void create_afn$resumeLoadedMember(final Level level, final BlockPos pos, final BlockState state,
											   final CallbackInfo ci) {
		final var member = (ModulesNetworkMember) (Object) this;
		if (member.chunkUnloaded && !member.isRemoved())
			member.chunkUnloaded = false;
	}

	/**
	 * Runs after the member's own tick, so indexing sees whatever state that tick produced.
	 */
	@Inject(method = "tick", at = @At("TAIL"))
	private void create_afn$indexAttachedPanel(final Level level, final BlockPos pos, final BlockState state,
											   final CallbackInfo ci) {
		PanelLinkPayloads.ensureIndexed(this);
	}

	@Inject(method = "networkUpdate", at = @At("TAIL"))
	private void create_afn$refreshNetworkMembership(final ModulesNetwork network, final CallbackInfo ci) {
		PanelLinkPayloads.indexPanel(this);
	}
}

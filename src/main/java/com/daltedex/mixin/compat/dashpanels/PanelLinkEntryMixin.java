/*
 * Makes dashpanels' panel-link module entries act as AFN wireless payload transmitters and
 * receivers, and delegates all payload, owner and strength logic to PanelLinkPayloads. Four head
 * hooks let that helper override strength, direction, received-strength handling and liveness.
 * Each hook leaves the original method running when the helper gives no override.
 */
package com.daltedex.mixin.compat.dashpanels;

import com.daltedex.compat.dashpanels.PanelLinkPayloads;
import com.daltedex.network.AFNWirelessPayload;
import com.daltedex.network.AFNWirelessPayloadReceiver;
import com.daltedex.network.AFNWirelessPayloadSnapshot;
import com.daltedex.network.AFNWirelessPayloadTransmitter;

import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "moth.boxxed.panels.compat.create.panel_link.ModuleLinkEntries$ModuleEntry", remap = false)
public abstract class PanelLinkEntryMixin implements AFNWirelessPayloadTransmitter, AFNWirelessPayloadReceiver {
	@Override
	public void acceptAfnWirelessPayload(AFNWirelessPayloadSnapshot snapshot) {
		PanelLinkPayloads.receivePayload(this, snapshot);
	}

	@Override
	public AFNWirelessPayload afnWirelessPayload() {
		return PanelLinkPayloads.payload(this);
	}

	@Override
	public UUID afnWirelessOwnerId() {
		return PanelLinkPayloads.owner(this);
	}

	/**
	 * A null from overrideStrength means no override, so the entry's own transmitted strength is
	 * used.
	 */
	@Inject(method = "getTransmittedStrength", at = @At("HEAD"), cancellable = true)
	private void create_afn$moduleStrength(final CallbackInfoReturnable<Integer> cir) {
		final var strength = PanelLinkPayloads.overrideStrength(this);
		if (strength != null) cir.setReturnValue(strength);
	}

	/**
	 * A null from listening means the entry's own direction is kept.
	 */
	@Inject(method = "isListening", at = @At("HEAD"), cancellable = true)
	private void create_afn$moduleDirection(final CallbackInfoReturnable<Boolean> cir) {
		final var listening = PanelLinkPayloads.listening(this);
		if (listening != null) cir.setReturnValue(listening);
	}

	/**
	 * The original setter is skipped only when PanelLinkPayloads.received reports that it consumed
	 * the strength.
	 */
	@Inject(method = "setReceivedStrength", at = @At("HEAD"), cancellable = true)
	private void create_afn$rememberReceivedStrength(final int strength, final CallbackInfo ci) {
		if (PanelLinkPayloads.received(this, strength)) ci.cancel();
	}

	/**
	 * The hook can only force the entry dead: when alive returns true, the original isAlive still
	 * decides.
	 */
	@Inject(method = "isAlive", at = @At("HEAD"), cancellable = true)
	private void create_afn$loadedLinkOnly(final CallbackInfoReturnable<Boolean> cir) {
		if (!PanelLinkPayloads.alive(this)) cir.setReturnValue(false);
	}
}

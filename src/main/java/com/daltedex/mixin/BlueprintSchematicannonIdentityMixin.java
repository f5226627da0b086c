/*
 * After Create handles a schematicannon configure packet, records or clears the sending player as
 * the cannon's printer actor through CreatePrinterIdentity. Only a player whose open menu is a
 * schematicannon menu backed by a schematicannon block entity is considered.
 */
package com.daltedex.mixin;

import com.daltedex.blueprint.compat.create.CreatePrinterIdentity;
import com.simibubi.create.content.schematics.cannon.ConfigureSchematicannonPacket;
import com.simibubi.create.content.schematics.cannon.SchematicannonBlockEntity;
import com.simibubi.create.content.schematics.cannon.SchematicannonMenu;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures the sender as printer actor once a PLAY action leaves the cannon
 * RUNNING, and clears it on STOP.
 */
@Mixin(value = ConfigureSchematicannonPacket.class, remap = false)
public abstract class BlueprintSchematicannonIdentityMixin {
	@Inject(method = "handle", at = @At("RETURN"))
	private void dalteDex$capturePrinterActor(ServerPlayer player, CallbackInfo callback) {
		if (player == null)
			return;
		ConfigureSchematicannonPacket packet = (ConfigureSchematicannonPacket)(Object)this;
		if (!(player.containerMenu instanceof SchematicannonMenu menu)
			|| !(menu.contentHolder instanceof SchematicannonBlockEntity cannon)) {
			return;
		}
		// This is checked at RETURN, so a PLAY that did not leave the cannon RUNNING captures
		// nobody. STOP clears the actor whatever the resulting state, and any other option leaves
		// it unchanged.
		if (packet.option() == ConfigureSchematicannonPacket.Option.PLAY
			&& cannon.state == SchematicannonBlockEntity.State.RUNNING) {
			CreatePrinterIdentity.capturePlay(cannon, player);
		} else if (packet.option() == ConfigureSchematicannonPacket.Option.STOP) {
			CreatePrinterIdentity.clear(cannon);
		}
	}
}

/*
 * Runs Create's whole handling of a schematic place packet inside
 * CreatePrinterIdentity.withPlayer, so code reached during that handling can be tied to the player
 * who sent it.
 */
package com.daltedex.mixin;

import com.daltedex.blueprint.compat.create.CreatePrinterIdentity;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.simibubi.create.content.schematics.packet.SchematicPlacePacket;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;

/** Scopes handling of a schematic place packet to the player that sent it. */
@Mixin(value = SchematicPlacePacket.class, remap = false)
public abstract class BlueprintSchematicPlaceIdentityMixin {
	@WrapMethod(method = "handle")
	private void dalteDex$scopeDirectPrinter(ServerPlayer player,
		Operation<Void> original) {
		CreatePrinterIdentity.withPlayer(player, () -> original.call(player));
	}
}

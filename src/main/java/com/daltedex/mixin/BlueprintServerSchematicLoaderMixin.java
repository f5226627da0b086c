/*
 * Wraps Create's instant schematic save in CreateBlueprintCapture.withActor, so capture code
 * running during the save can see which player requested it. All arguments pass through unchanged.
 */
package com.daltedex.mixin;

import com.daltedex.blueprint.compat.create.CreateBlueprintCapture;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.simibubi.create.content.schematics.ServerSchematicLoader;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Publishes the sending player as capture actor for the duration of an
 * instant schematic save.
 */
@Mixin(value = ServerSchematicLoader.class, remap = false)
public abstract class BlueprintServerSchematicLoaderMixin {
	/**
	 * The entire original call runs inside the actor scope, including any template serialization
	 * it reaches.
	 */
	@WrapMethod(method = "handleInstantSchematic")
	private void dalteDex$captureAsPlayer(ServerPlayer player, String schematicName,
		Level level, BlockPos origin, BlockPos bounds, Operation<Void> original) {
		CreateBlueprintCapture.withActor(player,
			() -> original.call(player, schematicName, level, origin, bounds));
	}
}

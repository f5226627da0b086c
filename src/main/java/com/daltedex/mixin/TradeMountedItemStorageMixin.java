/*
 * Makes a mounted storage menu invalid whenever TrainTrades reports that contraption's cargo as
 * locked for that player. In every other case the hook returns, and Create's own isMenuValid check
 * decides.
 */
package com.daltedex.mixin;

import com.daltedex.trading.train.TrainTrades;
import com.simibubi.create.api.contraption.storage.item.MountedItemStorage;
import com.simibubi.create.content.contraptions.Contraption;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = MountedItemStorage.class, remap = false)
public abstract class TradeMountedItemStorageMixin {

    @Inject(method = "isMenuValid", at = @At("HEAD"), cancellable = true)
    private void afn$closeLockedCargo(ServerPlayer player, Contraption contraption, Vec3 pos,
                                      CallbackInfoReturnable<Boolean> cir) {
        // Setting false at the head skips Create's check entirely while the lock applies.
        if (TrainTrades.isCargoLockedFor(player, contraption))
            cir.setReturnValue(false);
    }
}

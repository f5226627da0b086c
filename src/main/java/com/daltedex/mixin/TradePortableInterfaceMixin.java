/*
 * Stops a portable storage interface from transferring items while it is connected to a train
 * carriage whose train TrainTrades reports as locked. The check applies only on the server side.
 */
package com.daltedex.mixin;

import com.daltedex.trading.train.TrainTrades;
import com.simibubi.create.content.contraptions.actors.psi.PortableStorageInterfaceBlockEntity;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PortableStorageInterfaceBlockEntity.class, remap = false)
public abstract class TradePortableInterfaceMixin {

    /**
     * Shadowed to see which entity the interface is currently linked to.
     */
    @Shadow
    protected Entity connectedEntity;

    @Inject(method = "canTransfer", at = @At("HEAD"), cancellable = true)
    private void afn$blockCommercialTransfers(CallbackInfoReturnable<Boolean> cir) {
        // Each condition must hold: a carriage entity, the server side, an existing carriage
        // object and a locked train. Otherwise Create's canTransfer decides.
        if (connectedEntity instanceof CarriageContraptionEntity train
                && !train.level().isClientSide() && train.getCarriage() != null
                && TrainTrades.locked(train.getCarriage().train))
            cir.setReturnValue(false);
    }
}

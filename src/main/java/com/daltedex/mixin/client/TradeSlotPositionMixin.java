/*
 * Lets code outside the Slot class move a slot after it is built, through the TradeSlotPosition
 * interface.
 */
package com.daltedex.mixin.client;

import com.daltedex.trading.ui.client.TradeSlotPosition;

import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(Slot.class)
abstract class TradeSlotPositionMixin implements TradeSlotPosition
{
    @Shadow @Final @Mutable public int x;
    @Shadow @Final @Mutable public int y;

    @Override
    public void afn$place(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
}

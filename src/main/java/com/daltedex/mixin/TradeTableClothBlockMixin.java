/*
 * Hooks Create's table cloth block at both ends of its life as a block. After placement on the
 * server, a shop cloth is bound to whatever station TradingStations.placementStation derives from
 * the level, position and placed stack. When the block's drops are built, the station held by the
 * block entity is written onto the dropped merchant items. Both hooks reach the block entity
 * through the TableClothStationAccess interface that the entity mixin adds, so a station survives
 * being picked up and placed again.
 */
package com.daltedex.mixin;

import com.daltedex.trading.TableClothStationAccess;
import com.daltedex.trading.TradingStations;
import com.simibubi.create.content.logistics.tableCloth.TableClothBlock;
import com.simibubi.create.content.logistics.tableCloth.TableClothBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Binds placed shop cloths to a trade station and keeps that binding on the
 * dropped cloth item.
 */
@Mixin(value = TableClothBlock.class, remap = false)
abstract class TradeTableClothBlockMixin {
    @Inject(method = "setPlacedBy", at = @At("TAIL"))
    private void afn$placeMerchant(Level level, BlockPos pos, BlockState state, LivingEntity by, ItemStack stack, CallbackInfo ci) {
        // Runs after Create's own placement code. Client levels, non-cloth block entities and
        // cloths that are not shops are left unbound.
        if (level.isClientSide || !(level.getBlockEntity(pos) instanceof TableClothBlockEntity cloth) || !cloth.isShop()) return;

        // The station comes from the placed stack, if it carries one.
        ((TableClothStationAccess) cloth).afnBindTradeStation(TradingStations.placementStation(level, pos, stack));
    }

    @Inject(method = "getDrops", at = @At("RETURN"))
    private void afn$keepMerchantBinding(BlockState state, LootParams.Builder params, CallbackInfoReturnable<List<ItemStack>> cir) {
        // The block entity loot parameter can be absent or not a cloth, for example when drops are
        // built without one; the drops then stay as Create built them.
        if (!(params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof TableClothStationAccess merchant)) return;
        BlockPos station = merchant.afnTradeStation();
        if (station == null) return;
        // The returned list is not replaced; each stack in it that TradingStations counts as a
        // merchant item gets the binding, and other drops are untouched.
        for (ItemStack item : cir.getReturnValue()) {
            if (TradingStations.isMerchantItem(item)) TradingStations.writeBinding(params.getLevel(), item, station);
        }
    }

}

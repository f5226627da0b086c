/*
 * Stores the level's warehouse claims as saved data, indexed both by rear storage position and by
 * the counter that made each claim. Claims get rising order numbers so the earliest can win when
 * several cover one warehouse, and each change marks the data dirty for saving.
 */
package com.daltedex.trading;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class TradeWarehouseClaims extends SavedData {
    private static final Factory<TradeWarehouseClaims> FACTORY =
            new Factory<>(TradeWarehouseClaims::new, TradeWarehouseClaims::load);
    /**
     * Both maps hold the same Claim objects; put updates them together.
     */
    final Map<BlockPos, Claim> byRear = new HashMap<>();
    final Map<BlockPos, Claim> byCounter = new HashMap<>();
    /**
     * Only grows; load rebuilds it as one past the largest stored order.
     */
    private long nextOrder;

    static TradeWarehouseClaims get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, "create_afn_trade_warehouse_claims");
    }

    void claim(BlockPos rear, BlockPos container, BlockPos counter, java.util.UUID owner, String ownerName) {
        put(new Claim(rear, container, counter, owner, ownerName, nextOrder++));
        setDirty();
    }

    void release(Claim claim) {
        // Two-argument remove deletes only while the key still maps to this claim, so a newer
        // claim that replaced it is kept.
        byRear.remove(claim.rear(), claim);
        byCounter.remove(claim.counter(), claim);
        setDirty();
    }

    private void put(Claim claim) {
        byRear.put(claim.rear(), claim);
        byCounter.put(claim.counter(), claim);
    }

    private static TradeWarehouseClaims load(CompoundTag tag, HolderLookup.Provider registries) {
        TradeWarehouseClaims data = new TradeWarehouseClaims();
        for (Tag element : tag.getList("Claims", Tag.TAG_COMPOUND)) {
            CompoundTag row = (CompoundTag) element;
            // Rows without an Owner UUID are skipped.
            if (!row.hasUUID("Owner")) continue;
            Claim claim = new Claim(
                    BlockPos.of(row.getLong("Rear")),
                    BlockPos.of(row.getLong("Container")),
                    BlockPos.of(row.getLong("Counter")),
                    row.getUUID("Owner"),
                    row.getString("OwnerName"),
                    row.getLong("Order"));
            data.put(claim);
            // Example: stored orders 4 and 9 leave nextOrder at 10.
            data.nextOrder = Math.max(data.nextOrder, claim.order() + 1L);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag rows = new ListTag();
        // Written from byRear, so each rear saves one claim; put rebuilds byCounter on load.
        for (Claim claim : byRear.values()) {
            CompoundTag row = new CompoundTag();
            row.putLong("Rear", claim.rear().asLong());
            row.putLong("Container", claim.container().asLong());
            row.putLong("Counter", claim.counter().asLong());
            row.putUUID("Owner", claim.owner());
            row.putString("OwnerName", claim.ownerName());
            row.putLong("Order", claim.order());
            rows.add(row);
        }
        tag.put("Claims", rows);
        return tag;
    }

    record Claim(BlockPos rear, BlockPos container, BlockPos counter,
                 java.util.UUID owner, String ownerName, long order) {}
}

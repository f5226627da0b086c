/*
 * Entity that carries a ticket pile's data: one ticket item, a count and a paper yaw. Server ticks
 * pass these to GroundTicketPiles.migrate and discard the entity once it returns true, or at once
 * when the ticket is empty or the count is below 1; client ticks do nothing. No data is synced,
 * and save data is read and written under the keys Ticket, Count and PaperYaw.
 */
package com.daltedex.ticket;

import com.daltedex.DalteDex;
import com.daltedex.item.TicketItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class PlacedTicketPile extends Entity {
    private static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "create_afn");
    /**
     * The hitbox is 0.55 wide and 0.14 high, and clients track it within 5 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PlacedTicketPile>> TYPE =
            TYPES.register("placed_ticket_pile", () -> EntityType.Builder.of(PlacedTicketPile::new,
                    MobCategory.MISC).sized(0.55f, 0.14f).clientTrackingRange(5)
                    .build(DalteDex.id("placed_ticket_pile").toString()));

    /**
     * count is held separately from the stack, so the pile can exceed a stack size; angle stays
     * 180 unless saved data gives a finite yaw.
     */
    private ItemStack ticket = ItemStack.EMPTY; private long count; private float angle = 180;
    public PlacedTicketPile(EntityType<? extends PlacedTicketPile> type, Level level) { super(type, level); }
    public static void register(IEventBus bus) { TYPES.register(bus); }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override public boolean onlyOpCanSetNbt() { return true; }

    @Override public void tick() {
        if (!(level() instanceof ServerLevel level)) return;
        // When migrate returns false the entity stays and retries on the next server tick.
        if (ticket.isEmpty() || count < 1
                || GroundTicketPiles.migrate(level, getUUID(), position(), angle, count, ticket)) discard();
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        ItemStack parsed = ItemStack.parseOptional(registryAccess(), tag.getCompound("Ticket"));
        // Anything that is not a TicketItem becomes empty, which leads to discard on the next
        // tick; a ticket is kept as one item.
        ticket = parsed.getItem() instanceof TicketItem ? parsed.copyWithCount(1) : ItemStack.EMPTY;
        // A missing Count reads as 0, which also leads to discard.
        count = tag.getLong("Count");
        // A NaN or infinite yaw is ignored and the current angle kept.
        if (tag.contains("PaperYaw") && Float.isFinite(tag.getFloat("PaperYaw"))) angle = tag.getFloat("PaperYaw");
    }
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        // An empty ticket writes no Ticket key, and parseOptional reads the missing compound back
        // as empty.
        if (!ticket.isEmpty()) tag.put("Ticket", ticket.save(registryAccess())); tag.putLong("Count", count);
        tag.putFloat("PaperYaw", angle);
    }
}

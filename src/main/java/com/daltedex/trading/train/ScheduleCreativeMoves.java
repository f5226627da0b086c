/*
 * Decides which train trade schedule stack may land in a menu slot, so that a schedule moves as an
 * existing single stack. Each schedule's data carries a ViewId UUID; VIEW_CODEC sends a tag as
 * only that id and decodes it into a marker tag holding it. take resolves an incoming schedule by
 * that id against the target slot, then the stacks this instance recently displaced, then menu
 * slots 1 to 45. replace writes the result and pushes any schedule it overwrites onto the bounded
 * displaced deque for later takes.
 */
package com.daltedex.trading.train;

import com.daltedex.AFNDataComponents;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.jetbrains.annotations.Nullable;

public final class ScheduleCreativeMoves {
    private static final String VIEW = "ViewId";
    /**
     * Random for each run, so ids derived for tags without a ViewId hold only until restart.
     */
    private static final UUID LEGACY_SALT = UUID.randomUUID();
    /**
     * CompoundTag uses content equality, so equal legacy tags share one derived id, and weak keys
     * let an entry go once its tag is unreachable. identity synchronizes on this map.
     */
    private static final Map<CompoundTag, UUID> LEGACY_IDS = new WeakHashMap<>();
    /**
     * Encoding writes identity(tag) and decoding builds marker(id), whose identity returns that
     * same id, so a round trip keeps the id and drops the rest of the tag.
     */
    public static final StreamCodec<ByteBuf, CompoundTag> VIEW_CODEC = UUIDUtil.STREAM_CODEC
            .map(ScheduleCreativeMoves::marker, ScheduleCreativeMoves::identity);

    private final ArrayDeque<ItemStack> displaced = new ArrayDeque<>();
    /**
     * Both the highest menu slot index that take searches and the cap on displaced.
     */
    private static final int LAST_SLOT = 45;

    private static CompoundTag marker(UUID id) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID(VIEW, id);
        return tag;
    }

    static void stamp(CompoundTag tag) {
        // A fresh random id on each call, so a stamped copy gets an identity distinct from the
        // original.
        tag.putUUID(VIEW, UUID.randomUUID());
    }

    private static UUID identity(CompoundTag tag) {
        if (tag.hasUUID(VIEW)) {
            return tag.getUUID(VIEW);
        }

        synchronized (LEGACY_IDS) {
            // Name-based UUID built from the salt followed by the tag's string form.
            return LEGACY_IDS.computeIfAbsent(tag, value -> UUID.nameUUIDFromBytes(
                    (LEGACY_SALT.toString() + value).getBytes(StandardCharsets.UTF_8)));
        }
    }

    @Nullable
    private static CompoundTag contents(ItemStack stack) {
        if (!(stack.getItem() instanceof TrainTradeScheduleItem)) {
            return null;
        }

        // The data component is preferred; the custom data entry under AfnTradeSchedule is the
        // fallback.
        CompoundTag data = stack.get(AFNDataComponents.TRAIN_TRADE_DATA);
        if (data != null) {
            return data;
        }

        CustomData legacy = stack.get(DataComponents.CUSTOM_DATA);
        return legacy != null && legacy.contains("AfnTradeSchedule")
                ? legacy.getUnsafe().getCompound("AfnTradeSchedule")
                : null;
    }

    public static boolean protectedStack(ItemStack stack) {
        return contents(stack) != null;
    }

    private static boolean matches(ItemStack stack, UUID id) {
        CompoundTag data = contents(stack);
        // Only a stack of exactly one counts, so a stack of two never matches.
        return data != null && stack.getCount() == 1 && id.equals(identity(data));
    }

    /**
     * Returns the unit that may be placed, or null when the schedule
     * stack must be rejected.
     */
    @Nullable
    public ItemStack take(AbstractContainerMenu inventory, ItemStack incoming, @Nullable Slot target) {
        // Non-schedule stacks pass through unchanged. For a schedule, incoming supplies only the
        // id, and the result comes from the target slot, displaced or another slot.
        CompoundTag data = contents(incoming);
        if (data == null) {
            return incoming;
        }

        if (incoming.getCount() != 1) {
            return null;
        }

        UUID key = identity(data);
        if (target != null && matches(target.getItem(), key)) {
            // Returned without removal, since it is already in the target.
            return target.getItem();
        }

        Iterator<ItemStack> iterator = displaced.iterator();
        while (iterator.hasNext()) {
            ItemStack candidate = iterator.next();
            // displaced is searched newest first because remember adds at the front; a hit is
            // removed so it cannot be taken twice.
            if (matches(candidate, key)) {
                iterator.remove();
                return candidate;
            }
        }

        // Look for the matching stack in the menu's other slots.
        for (int i = 1; i <= LAST_SLOT; i++) {
            // Slot 0 is never searched; a match gives up one item from its slot.
            Slot slot = inventory.getSlot(i);
            if (slot != target && matches(slot.getItem(), key)) {
                return slot.remove(1);
            }
        }

        return null;
    }

    public void replace(AbstractContainerMenu inventory, Slot slot, ItemStack incoming,
                        Consumer<ItemStack> write) {
        ItemStack previous = slot.getItem();
        ItemStack next = take(inventory, incoming, slot);
        if (next == null) {
            // A rejected move sends the whole menu state back so the client matches the server
            // again.
            inventory.broadcastFullState();
            return;
        }

        // Keep the existing instance when the same stack is placed back.
        if (previous == next && protectedStack(previous)) {
            return;
        }

        write.accept(next);
        // Only schedule stacks are remembered, and only after the new stack is written.
        if (protectedStack(previous)) {
            remember(previous);
        }
    }

    private void remember(ItemStack removed) {
        // At 45 entries the oldest one at the back is dropped, so the size stays at 45.
        if (displaced.size() == LAST_SLOT) {
            displaced.removeLast();
        }

        displaced.addFirst(removed);
    }
}

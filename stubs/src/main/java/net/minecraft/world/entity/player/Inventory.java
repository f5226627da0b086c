// Stand-in for Minecraft: a player's inventory (36 main slots, 4 armour, 1 off-hand) and selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.Nameable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container, Nameable {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;
    public static final int NOT_FOUND_INDEX = -1;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) { this.player = player; }

    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }

    public static int getSelectionSize() { return SELECTION_SIZE; }

    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < SELECTION_SIZE; }

    private boolean hasRemainingSpaceForItem(ItemStack here, ItemStack stack) {
        return !here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack) && here.isStackable()
                && here.getCount() < getMaxStackSize(here);
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return NOT_FOUND_INDEX;
    }

    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty() && ItemStack.isSameItemSameComponents(stack, items.get(i))) return i;
        }
        return NOT_FOUND_INDEX;
    }

    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < items.size(); i++) if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        return NOT_FOUND_INDEX;
    }

    /**
     * Before falling back to the selected slot, Minecraft makes a second pass for hotbar slots
     * holding unenchanted stacks; this stub goes straight to the selected slot.
     */
    public int getSuitableHotbarSlot() {
        for (int i = 0; i < SELECTION_SIZE; i++) {
            int slot = (selected + i) % SELECTION_SIZE;
            if (items.get(slot).isEmpty()) return slot;
        }
        return selected;
    }

    /**
     * Minecraft swaps a match from the main inventory into the hotbar; here such a match is
     * treated as not found, and the given stack is written into the chosen hotbar slot.
     */
    public void setPickedItem(ItemStack stack) {
        int found = findSlotMatchingItem(stack);
        if (isHotbarSlot(found)) {
            selected = found;
            return;
        }
        selected = getSuitableHotbarSlot();
        if (!items.get(selected).isEmpty()) {
            int free = getFreeSlot();
            if (free != NOT_FOUND_INDEX) items.set(free, items.get(selected));
        }
        items.set(selected, stack);
    }

    /**
     * craftSlots is ignored here and the open menu's carried stack is not counted, while Minecraft
     * clears or counts both as well.
     */
    public int clearOrCountMatchingItems(java.util.function.Predicate<ItemStack> predicate, int max, Container craftSlots) {
        int removed = 0;
        boolean countOnly = max == 0;
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack stack : list) {
                if (stack.isEmpty() || !predicate.test(stack)) continue;
                int take = countOnly ? stack.getCount() : Math.min(max - removed, stack.getCount());
                removed += take;
                if (!countOnly) stack.shrink(take);
                if (!countOnly && removed >= max) return removed;
            }
        }
        return removed;
    }

    private int addResource(ItemStack stack) {
        int slot = getSlotWithRemainingSpace(stack);
        if (slot == NOT_FOUND_INDEX) slot = getFreeSlot();
        return slot == NOT_FOUND_INDEX ? stack.getCount() : addResource(slot, stack);
    }

    private int addResource(int slot, ItemStack stack) {
        int count = stack.getCount();
        ItemStack here = getItem(slot);
        if (here.isEmpty()) {
            here = stack.copyWithCount(0);
            setItem(slot, here);
        }
        int move = Math.min(count, getMaxStackSize(here) - here.getCount());
        if (move <= 0) return count;
        here.grow(move);
        return count - move;
    }

    public boolean add(ItemStack stack) { return add(-1, stack); }

    /**
     * In Minecraft only damaged stacks take the whole-slot path, and a given slot is filled for
     * other stacks; here damageable or unstackable stacks take it, and stackable ones ignore slot
     * and go through addResource(stack).
     */
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot == -1) slot = getFreeSlot();
        if (stack.isDamageableItem() || !stack.isStackable()) {
            if (slot < 0) {
                if (player != null && player.hasInfiniteMaterials()) {
                    stack.setCount(0);
                    return true;
                }
                return false;
            }
            items.set(slot, stack.copyAndClear());
            return true;
        }
        int remaining;
        do {
            remaining = stack.getCount();
            stack.setCount(addResource(stack));
        } while (!stack.isEmpty() && stack.getCount() < remaining);
        if (stack.getCount() == remaining && player != null && player.hasInfiniteMaterials()) {
            stack.setCount(0);
            return true;
        }
        return stack.getCount() < remaining;
    }

    public void placeItemBackInInventory(ItemStack stack) { placeItemBackInInventory(stack, true); }

    public void placeItemBackInInventory(ItemStack stack, boolean sendPacket) {
        while (!stack.isEmpty()) {
            int slot = getSlotWithRemainingSpace(stack);
            if (slot == NOT_FOUND_INDEX) slot = getFreeSlot();
            if (slot == NOT_FOUND_INDEX) {
                if (player != null) player.drop(stack, false);
                break;
            }
            int move = stack.getMaxStackSize() - getItem(slot).getCount();
            if (add(slot, stack.split(move))) setChanged();
        }
    }

    private NonNullList<ItemStack> compartmentFor(int slot) {
        int index = slot;
        for (NonNullList<ItemStack> list : compartments) {
            if (index < list.size()) return list;
            index -= list.size();
        }
        return null;
    }

    private int indexIn(int slot) {
        int index = slot;
        for (NonNullList<ItemStack> list : compartments) {
            if (index < list.size()) return index;
            index -= list.size();
        }
        return -1;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        NonNullList<ItemStack> list = slot < 0 ? null : compartmentFor(slot);
        if (list == null) return ItemStack.EMPTY;
        ItemStack here = list.get(indexIn(slot));
        return here.isEmpty() ? ItemStack.EMPTY : here.split(amount);
    }

    public void removeItem(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == stack) {
                    list.set(i, ItemStack.EMPTY);
                    return;
                }
            }
        }
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        NonNullList<ItemStack> list = slot < 0 ? null : compartmentFor(slot);
        if (list == null) return ItemStack.EMPTY;
        int index = indexIn(slot);
        ItemStack here = list.get(index);
        list.set(index, ItemStack.EMPTY);
        return here;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        NonNullList<ItemStack> list = slot < 0 ? null : compartmentFor(slot);
        if (list != null) list.set(indexIn(slot), stack);
    }

    @Override
    public ItemStack getItem(int slot) {
        NonNullList<ItemStack> list = slot < 0 ? null : compartmentFor(slot);
        return list == null ? ItemStack.EMPTY : list.get(indexIn(slot));
    }

    private net.minecraft.core.HolderLookup.Provider registries() {
        return player == null || player.level() == null ? null : player.registryAccess();
    }

    public ListTag save(ListTag tag) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack.isEmpty()) continue;
            int slotByte = i < 36 ? i : i < 40 ? 100 + i - 36 : 150;
            CompoundTag entry = new CompoundTag();
            entry.putByte("Slot", (byte) slotByte);
            tag.add(stack.save(registries(), entry));
        }
        return tag;
    }

    public void load(ListTag tag) {
        clearContent();
        for (int i = 0; i < tag.size(); i++) {
            CompoundTag entry = tag.getCompound(i);
            int slotByte = entry.getByte("Slot") & 255;
            ItemStack stack = ItemStack.parseOptional(registries(), entry);
            if (slotByte < 36) items.set(slotByte, stack);
            else if (slotByte >= 100 && slotByte < 104) armor.set(slotByte - 100, stack);
            else if (slotByte == 150) offhand.set(0, stack);
        }
    }

    @Override
    public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    @Override
    public boolean isEmpty() {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack stack : list) if (!stack.isEmpty()) return false;
        return true;
    }

    public ItemStack getArmor(int slot) { return armor.get(slot); }

    @Override
    public Component getName() { return Component.translatable("container.inventory"); }

    @Override
    public void setChanged() { timesChanged++; }

    public int getTimesChanged() { return timesChanged; }

    /** Each tick: every stack held gets its item's inventory tick (index within its compartment). */
    public void tick() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                if (!list.get(i).isEmpty()) list.get(i).inventoryTick(player.level(), player, i, selected == i);
            }
        }
    }

    /**
     * Minecraft checks that this inventory's owner is not removed and is in reach of the given
     * player; this stub only asks whether the given player is alive.
     */
    @Override
    public boolean stillValid(Player player) { return player.isAlive(); }

    public boolean contains(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack here : list) if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) return true;
        }
        return false;
    }

    public boolean contains(net.minecraft.tags.TagKey<Item> tag) {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack here : list) if (!here.isEmpty() && here.is(tag)) return true;
        return false;
    }

    public void replaceWith(Inventory other) {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, other.getItem(i));
        selected = other.selected;
    }

    @Override
    public void clearContent() {
        for (NonNullList<ItemStack> list : compartments) for (int i = 0; i < list.size(); i++) list.set(i, ItemStack.EMPTY);
    }

    public void dropAll() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack stack = list.get(i);
                if (!stack.isEmpty()) {
                    player.drop(stack, true);
                    list.set(i, ItemStack.EMPTY);
                }
            }
        }
    }
}

/*
 * Extends the attribute filter menu with two extra ghost slots that hold a pair of frequency
 * stacks for the dynamic filter. When the menu opens, initAndReadInventory lets the parent load
 * first, then places the two stored frequency stacks from DynamicFilterData into ghost slots 2 and
 * 3. addFilterSlots puts those two slots on screen. On save, the parent writes its data, the two
 * slots are written back as frequencies, and the FILTER_ITEMS component is dropped.
 * attributeSelection reads the parent's pending rules without changing the real item.
 */
package com.daltedex.dynamicfilter;

import com.daltedex.AFNMenus;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.logistics.filter.AttributeFilterMenu;
import com.simibubi.create.content.logistics.filter.AttributeFilterWhitelistMode;
import com.simibubi.create.content.logistics.item.filter.attribute.ItemAttribute;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

public final class DynamicFilterMenu extends AttributeFilterMenu {
    /**
     * Ghost inventory indices for the two frequency stacks; indices 0 and 1 are never read or
     * written by this class.
     */
    private static final int FREQUENCY_FIRST_SLOT = 2;
    private static final int FREQUENCY_SECOND_SLOT = FREQUENCY_FIRST_SLOT + 1;

    public DynamicFilterMenu(int id, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        this(AFNMenus.DYNAMIC_FILTER.get(), id, inventory, extraData);
    }

    public DynamicFilterMenu(MenuType<?> type, int id, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        super(type, id, inventory, extraData);
    }

    public DynamicFilterMenu(MenuType<?> type, int id, Inventory inventory, ItemStack stack) {
        super(type, id, inventory, stack);
    }

    public static DynamicFilterMenu create(int id, Inventory inventory, ItemStack stack) {
        return new DynamicFilterMenu(AFNMenus.DYNAMIC_FILTER.get(), id, inventory, stack);
    }

    /** Attribute rules and whitelist mode as they would be saved, read from a copy of the filter item. */
    public AttributeSelection attributeSelection() {
        // Only super.saveData runs on the copy, so the snapshot gets the parent's attribute and
        // mode components but not the frequencies, and contentHolder itself is left unchanged.
        ItemStack snapshot = contentHolder.copy();
        super.saveData(snapshot);
        // Missing components fall back to an empty rule list and WHITELIST_DISJ, the same default
        // the tooltip shows when no mode is stored.
        return new AttributeSelection(
            List.copyOf(snapshot.getOrDefault(AllDataComponents.ATTRIBUTE_FILTER_MATCHED_ATTRIBUTES, List.of())),
            snapshot.getOrDefault(AllDataComponents.ATTRIBUTE_FILTER_WHITELIST_MODE,
                AttributeFilterWhitelistMode.WHITELIST_DISJ));
    }

    public record AttributeSelection(
        List<ItemAttribute.ItemAttributeEntry> attributes,
        AttributeFilterWhitelistMode mode
    ) {}

    @Override
    protected ItemStackHandler createGhostInventory() {
        // Size 4 covers the frequency slots at 2 and 3; a smaller handler would reject those
        // indices in setStackInSlot and getStackInSlot.
        return new ItemStackHandler(4);
    }

    @Override
    protected void initAndReadInventory(ItemStack filterItem) {
        // The parent must fill the ghost inventory first; the loop then writes slot 2 from the
        // pair's first stack and slot 3 from its second.
        super.initAndReadInventory(filterItem);
        for (int index = 0; index < 2; index++) {
            ghostInventory.setStackInSlot(FREQUENCY_FIRST_SLOT + index, index == 0
                ? firstBoard(filterItem)
                : secondBoard(filterItem));
        }
    }

    private static ItemStack firstBoard(ItemStack filterItem) {
        return DynamicFilterData.frequencies(filterItem).first();
    }

    private static ItemStack secondBoard(ItemStack filterItem) {
        return DynamicFilterData.frequencies(filterItem).second();
    }

    @Override
    protected void addFilterSlots() {
        super.addFilterSlots();

        // Positions 116,62 and 134,62 put the two frequency slots 18 pixels apart on one row; only
        // the first overrides mayPickup, returning true.
        addSlot(new SlotItemHandler(ghostInventory, FREQUENCY_FIRST_SLOT, 116, 62) {
            @Override
            public boolean mayPickup(Player player) {
                return true;
            }
        });

        addSlot(new SlotItemHandler(ghostInventory, FREQUENCY_SECOND_SLOT, 134, 62));
    }

    @Override
    public void clicked(int slotId, int dragType, ClickType clickType, Player player) {
        // Clicks on menu slot 37 are dropped before the parent sees them, and canDragTo below
        // refuses the same slot, so neither clicking nor dragging reaches it.
        if (slotId == 37) {
            return;
        }
        super.clicked(slotId, dragType, clickType, player);
    }

    @Override
    public boolean canDragTo(Slot slot) {
        if (slot.index == 37) {
            return false;
        }
        return super.canDragTo(slot);
    }

    @Override
    protected void saveData(ItemStack filterItem) {
        super.saveData(filterItem);
        // Frequency indices 0 and 1 map to ghost slots 2 and 3, the same order
        // initAndReadInventory reads them in.
        DynamicFilterData.setFrequency(filterItem, 0, ghostInventory.getStackInSlot(FREQUENCY_FIRST_SLOT));
        DynamicFilterData.setFrequency(filterItem, 1, ghostInventory.getStackInSlot(FREQUENCY_SECOND_SLOT));
        // Removed after the parent's save, so the saved filter item carries no FILTER_ITEMS
        // component, whatever the parent wrote.
        filterItem.remove(AllDataComponents.FILTER_ITEMS);
    }

}

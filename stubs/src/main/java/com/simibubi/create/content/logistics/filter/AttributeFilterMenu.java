// Stand-in for Create: the attribute filter's menu, which keeps the selected attributes and the whitelist mode, enough for the mod's code to run.
package com.simibubi.create.content.logistics.filter;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.logistics.item.filter.attribute.ItemAttribute;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

public class AttributeFilterMenu extends AbstractFilterMenu {
    /** The registered menu type; set by whoever registers it. */
    public static MenuType<AttributeFilterMenu> TYPE;

    public AttributeFilterWhitelistMode whitelistMode;
    public List<ItemAttribute.ItemAttributeEntry> selectedAttributes;

    public AttributeFilterMenu(MenuType<?> type, int id, Inventory inv, RegistryFriendlyByteBuf extraData) {
        super(type, id, inv, extraData);
    }

    public AttributeFilterMenu(MenuType<?> type, int id, Inventory inv, ItemStack stack) {
        super(type, id, inv, stack);
    }

    public static AttributeFilterMenu create(int id, Inventory inv, ItemStack stack) {
        // This reads the static TYPE field, which stays null until something assigns it. Create
        // takes this type from its registered menu types.
        return new AttributeFilterMenu(TYPE, id, inv, stack);
    }

    public void appendSelectedAttribute(ItemAttribute itemAttribute, boolean inverted) {
        selectedAttributes.add(new ItemAttribute.ItemAttributeEntry(itemAttribute, inverted));
    }

    @Override
    public void clearContents() {
        super.clearContents();
        selectedAttributes.clear();
    }

    @Override
    protected ItemStackHandler createGhostInventory() {
        return new ItemStackHandler(2);
    }

    @Override
    protected void addFilterSlots() {
        addSlot(new SlotItemHandler(ghostInventory, 0, 16, 24));
        addSlot(new SlotItemHandler(ghostInventory, 1, 22, 59));
    }

    @Override
    public void clicked(int slotId, int dragType, ClickType clickTypeIn, Player player) {
        if (slotId == 37)
            return;
        super.clicked(slotId, dragType, clickTypeIn, player);
    }

    @Override
    public boolean canDragTo(Slot slotIn) {
        if (slotIn.index == 37)
            return false;
        return super.canDragTo(slotIn);
    }

    @Override
    protected void initAndReadInventory(ItemStack filterItem) {
        super.initAndReadInventory(filterItem);
        selectedAttributes = new ArrayList<>();
        whitelistMode = filterItem.getOrDefault(AllDataComponents.ATTRIBUTE_FILTER_WHITELIST_MODE,
            AttributeFilterWhitelistMode.WHITELIST_DISJ);
        List<ItemAttribute.ItemAttributeEntry> attributes =
            filterItem.getOrDefault(AllDataComponents.ATTRIBUTE_FILTER_MATCHED_ATTRIBUTES, List.of());
        selectedAttributes.addAll(attributes);
    }

    @Override
    protected void saveData(ItemStack filterItem) {
        super.saveData(filterItem);
        filterItem.set(AllDataComponents.ATTRIBUTE_FILTER_WHITELIST_MODE, whitelistMode);
        filterItem.set(AllDataComponents.ATTRIBUTE_FILTER_MATCHED_ATTRIBUTES, List.copyOf(selectedAttributes));
    }
}

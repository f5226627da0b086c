// Stand-in for Create: the cardboard package item, which holds up to nine stacks and an address, enough for the mod's code to run.
package com.simibubi.create.content.logistics.box;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

public class PackageItem extends Item {
    public static final int SLOTS = 9;

    public static final DataComponentType<String> PACKAGE_ADDRESS =
        DataComponentType.<String>builder().persistent(Codec.STRING).build();
    public static final DataComponentType<List<ItemStack>> PACKAGE_CONTENTS =
        DataComponentType.<List<ItemStack>>builder().persistent(ItemStack.OPTIONAL_CODEC.listOf()).build();

    private static final List<PackageItem> ALL = new ArrayList<>();
    private static PackageItem fallback;

    public PackageItem(Properties properties) {
        super(properties);
        ALL.add(this);
    }

    public static boolean isPackage(ItemStack stack) {
        return stack.getItem() instanceof PackageItem;
    }

    private static PackageItem anyPackage() {
        if (!ALL.isEmpty())
            return ALL.get(0);
        if (fallback == null)
            fallback = new PackageItem(new Item.Properties());
        return fallback;
    }

    public static ItemStack containing(List<ItemStack> stacks) {
        ItemStackHandler handler = new ItemStackHandler(SLOTS);
        for (int i = 0; i < stacks.size() && i < SLOTS; i++)
            handler.setStackInSlot(i, stacks.get(i).copy());
        return containing(handler);
    }

    public static ItemStack containing(ItemStackHandler stacks) {
        // The box uses the first PackageItem constructed, or a fresh unregistered one if none
        // exists. Create instead picks a random package style and keeps the address and contents
        // in its own registered data components, not in these stub-local types.
        ItemStack box = new ItemStack(anyPackage());
        List<ItemStack> contents = new ArrayList<>();
        for (int i = 0; i < stacks.getSlots(); i++)
            contents.add(stacks.getStackInSlot(i).copy());
        box.set(PACKAGE_CONTENTS, contents);
        return box;
    }

    public static void addAddress(ItemStack box, String address) {
        box.set(PACKAGE_ADDRESS, address);
    }

    public static String getAddress(ItemStack box) {
        String address = box.get(PACKAGE_ADDRESS);
        return address == null ? "" : address;
    }

    public static ItemStackHandler getContents(ItemStack box) {
        ItemStackHandler handler = new ItemStackHandler(SLOTS);
        List<ItemStack> contents = box.get(PACKAGE_CONTENTS);
        if (contents != null)
            for (int i = 0; i < contents.size() && i < SLOTS; i++)
                handler.setStackInSlot(i, contents.get(i).copy());
        return handler;
    }
}

// Stand-in for Sable Schematic API: the survival blueprint item, which refers to an uploaded server file.
package dev.rew1nd.sableschematicapi.survival;

import dev.rew1nd.sableschematicapi.api.blueprint.survival.BlueprintSummary;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class BlueprintDataItem {
    public static final String TAG = "sable_survival_blueprint";

    private BlueprintDataItem() {
    }

    public static ItemStack createFromServerFile(String uploader, String name, String sha256, BlueprintSummary summary) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("sable_schematic_api", "survival_blueprint")));
        CompoundTag data = new CompoundTag();
        data.putString("uploader", uploader);
        data.putString("name", name);
        data.putString("sha256", sha256);
        data.putInt("subLevels", summary.subLevels());
        data.putInt("blocks", summary.blocks());
        CompoundTag root = new CompoundTag();
        root.put(TAG, data);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        stack.set(DataComponents.ITEM_NAME, Component.literal(name));
        return stack;
    }

    public static String blueprintName(ItemStack stack) {
        String name = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                .getCompound(TAG).getString("name");
        if (name.endsWith(".nbt")) name = name.substring(0, name.length() - 4);
        return name.isBlank() ? "blueprint" : name;
    }
}

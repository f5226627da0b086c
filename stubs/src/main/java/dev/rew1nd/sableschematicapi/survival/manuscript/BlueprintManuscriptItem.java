// Stand-in for Sable Schematic API: the blueprint manuscript item, keeping its state in the item's custom data.
package dev.rew1nd.sableschematicapi.survival.manuscript;

import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class BlueprintManuscriptItem {
    private static final String TAG = "sable_schematic_api_manuscript";

    private BlueprintManuscriptItem() {
    }

    public static BlueprintManuscriptState state(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompound(TAG);
        Optional<BlueprintAlias> alias = tag.hasUUID("owner")
                ? Optional.of(new BlueprintAlias(tag.getUUID("owner"), tag.getString("ownerName"), tag.getString("name")))
                : Optional.empty();
        return new BlueprintManuscriptState(alias, QuarterTurn.fromDegrees(tag.getInt("rotation")));
    }

    public static void setState(ItemStack stack, BlueprintManuscriptState state) {
        CompoundTag tag = new CompoundTag();
        state.alias().ifPresent(alias -> {
            tag.putUUID("owner", alias.ownerId());
            tag.putString("ownerName", alias.ownerName());
            tag.putString("name", alias.blueprintName());
        });
        tag.putInt("rotation", state.rotation().degrees());
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        root.put(TAG, tag);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }
}

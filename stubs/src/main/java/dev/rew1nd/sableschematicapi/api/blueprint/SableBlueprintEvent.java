// Stand-in for Sable Schematic API: blueprint-wide hooks run after all blocks are saved or placed, with their own data tag.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public interface SableBlueprintEvent {
    ResourceLocation id();

    default void onSaveAfterBlocks(BlueprintSaveSession session, CompoundTag eventData) {
    }

    default void onPlaceAfterBlocks(BlueprintPlaceSession session, CompoundTag eventData) {
    }
}

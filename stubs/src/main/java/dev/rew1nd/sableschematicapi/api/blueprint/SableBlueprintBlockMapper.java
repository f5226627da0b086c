// Stand-in for Sable Schematic API: per-block hooks that adjust block-entity data when a blueprint is saved or placed.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.nbt.CompoundTag;

public interface SableBlueprintBlockMapper {
    default CompoundTag save(BlueprintBlockSaveContext context, CompoundTag tag) {
        return tag;
    }

    default void beforeLoadBlockEntity(BlueprintBlockPlaceContext context, CompoundTag tag) {
    }
}

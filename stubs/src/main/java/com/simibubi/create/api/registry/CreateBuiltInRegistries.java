// Stand-in for Create: Create's own registries, filled by the mod's deferred registers, enough for the mod's code to run.
package com.simibubi.create.api.registry;

import com.mojang.serialization.Lifecycle;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.api.contraption.storage.item.MountedItemStorageType;
import com.simibubi.create.content.logistics.item.filter.attribute.ItemAttributeType;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class CreateBuiltInRegistries {
    public static final Registry<DisplaySource> DISPLAY_SOURCE = simple(CreateRegistries.DISPLAY_SOURCE);
    public static final Registry<DisplayTarget> DISPLAY_TARGET = simple(CreateRegistries.DISPLAY_TARGET);
    public static final Registry<ItemAttributeType> ITEM_ATTRIBUTE_TYPE = simple(CreateRegistries.ITEM_ATTRIBUTE_TYPE);
    public static final Registry<MountedItemStorageType<?>> MOUNTED_ITEM_STORAGE_TYPE =
        simple(CreateRegistries.MOUNTED_ITEM_STORAGE_TYPE);

    /** The game's registry for the key, made and added to the root registry when it is not there yet. */
    private static <T> Registry<T> simple(ResourceKey<? extends Registry<T>> key) {
        Registry<T> existing = BuiltInRegistries.lookup(key);
        if (existing != null)
            return existing;
        return BuiltInRegistries.addRegistry(new MappedRegistry<>(key, Lifecycle.stable()));
    }
}

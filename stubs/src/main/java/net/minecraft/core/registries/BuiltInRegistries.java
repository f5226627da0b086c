// Stand-in for Minecraft: the built-in registries, filled by registration and looked up by id.
package net.minecraft.core.registries;

import net.minecraft.advancements.critereon.ItemSubPredicate;
import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    public static final WritableRegistry<WritableRegistry<?>> WRITABLE_REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")));
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Registry<? extends Registry<?>> REGISTRY = (Registry) WRITABLE_REGISTRY;

    public static final DefaultedRegistry<Block> BLOCK = defaulted(Registries.BLOCK, "minecraft:air");
    public static final DefaultedRegistry<Item> ITEM = defaulted(Registries.ITEM, "minecraft:air");
    public static final DefaultedRegistry<Fluid> FLUID = defaulted(Registries.FLUID, "minecraft:empty");
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = defaulted(Registries.ENTITY_TYPE, "minecraft:pig");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = simple(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<MenuType<?>> MENU = simple(Registries.MENU);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = simple(Registries.CREATIVE_MODE_TAB);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = simple(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = simple(Registries.RECIPE_SERIALIZER);
    public static final Registry<RecipeType<?>> RECIPE_TYPE = simple(Registries.RECIPE_TYPE);
    public static final Registry<SoundEvent> SOUND_EVENT = simple(Registries.SOUND_EVENT);
    public static final Registry<ItemSubPredicate.Type<?>> ITEM_SUB_PREDICATE_TYPE = simple(Registries.ITEM_SUB_PREDICATE_TYPE);

    private static <T> Registry<T> simple(ResourceKey<? extends Registry<T>> key) {
        return add(new MappedRegistry<>(key));
    }

    private static <T> DefaultedRegistry<T> defaulted(ResourceKey<? extends Registry<T>> key, String defaultKey) {
        return add(new DefaultedMappedRegistry<>(defaultKey, key));
    }

    @SuppressWarnings("unchecked")
    private static <R extends WritableRegistry<?>> R add(R registry) {
        ((Registry<WritableRegistry<?>>) (Registry<?>) WRITABLE_REGISTRY)
                .registerEntry((ResourceKey<WritableRegistry<?>>) (ResourceKey<?>) ResourceKey.create(
                        (ResourceKey) ResourceKey.createRegistryKey(Registry.ROOT_REGISTRY_NAME), registry.key().location()), registry);
        return registry;
    }

    /** Adds a registry made elsewhere (e.g. a mod's own registry) so that look-ups by key find it. */
    public static <R extends WritableRegistry<?>> R addRegistry(R registry) {
        if (WRITABLE_REGISTRY.containsKey(registry.key().location())) return registry;
        return add(registry);
    }

    /** The registry with the given key, if one was made. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return (Registry<T>) WRITABLE_REGISTRY.get(key.location());
    }

    /**
     * This method does nothing here. In Minecraft, bootStrap runs each registry's bootstrap and
     * then freezes and validates the registries. In this stub they are built when the class loads,
     * and this class never freezes them.
     */
    public static void bootStrap() {}
}

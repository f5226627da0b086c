// Stand-in for Diesel Generators: its diesel engine block entity type, registered as createdieselgenerators:diesel_engine_tile_entity when first used.
package com.jesz.createdieselgenerators.registry;

import com.jesz.createdieselgenerators.content.diesel_engine.normal.DieselEngineBlockEntity;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class DieselRegistry {
    public static final BlockEntityType<DieselEngineBlockEntity> DIESEL_ENGINE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("createdieselgenerators", "diesel_engine_tile_entity"),
            new BlockEntityType<>((pos, state) -> new DieselEngineBlockEntity(DieselRegistry.DIESEL_ENGINE, pos, state), Set.of(), null));

    private DieselRegistry() {}
}

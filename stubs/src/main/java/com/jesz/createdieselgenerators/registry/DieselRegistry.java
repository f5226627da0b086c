// Stand-in for Diesel Generators: its diesel engine block and block entity type, registered as createdieselgenerators:diesel_engine_tile_entity when first used.
package com.jesz.createdieselgenerators.registry;

import com.jesz.createdieselgenerators.content.diesel_engine.normal.DieselEngineBlockEntity;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class DieselRegistry {
    public static final Block DIESEL_ENGINE_BLOCK = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("createdieselgenerators", "diesel_engine"), new BaseEntityBlock(BlockBehaviour.Properties.of()) {
                @Override
                public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
                    return DIESEL_ENGINE.create(pos, state);
                }
            });
    public static final BlockEntityType<DieselEngineBlockEntity> DIESEL_ENGINE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("createdieselgenerators", "diesel_engine_tile_entity"),
            new BlockEntityType<>((pos, state) -> new DieselEngineBlockEntity(DieselRegistry.DIESEL_ENGINE, pos, state), Set.of(DIESEL_ENGINE_BLOCK), null));

    private DieselRegistry() {}
}

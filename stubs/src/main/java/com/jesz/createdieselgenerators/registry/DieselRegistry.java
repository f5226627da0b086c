// Stand-in for Diesel Generators: its blocks (diesel, large and huge engines, powered engine shaft, chemical turret, burner, pumpjack crank) and block entity types, registered under createdieselgenerators ids when first used.
package com.jesz.createdieselgenerators.registry;

import com.jesz.createdieselgenerators.content.burner.BurnerBlockEntity;
import com.jesz.createdieselgenerators.content.diesel_engine.huge.HugeDieselEngineBlockEntity;
import com.jesz.createdieselgenerators.content.diesel_engine.huge.PoweredEngineShaftBlockEntity;
import com.jesz.createdieselgenerators.content.diesel_engine.modular.ModularDieselEngineBlockEntity;
import com.jesz.createdieselgenerators.content.diesel_engine.normal.DieselEngineBlockEntity;
import com.jesz.createdieselgenerators.content.pumpjack.PumpjackCrankBlockEntity;
import com.jesz.createdieselgenerators.content.turret.ChemicalTurretBlockEntity;
import java.util.Set;
import java.util.function.Supplier;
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
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Registers each block and then each block entity type in the vanilla registries as the class
 * initialises, under the createdieselgenerators namespace. The block fields come first, while the
 * type fields are still null, so each block reaches its type through a supplier read only when it
 * makes a block entity. The types are built after the blocks, so each type names its block
 * directly.
 */
public final class DieselRegistry {
    public static final Block DIESEL_ENGINE_BLOCK = block("diesel_engine", () -> DieselRegistry.DIESEL_ENGINE, null);
    public static final Block LARGE_DIESEL_ENGINE_BLOCK = block("large_diesel_engine", () -> DieselRegistry.LARGE_DIESEL_ENGINE,
            BlockStateProperties.HORIZONTAL_FACING);
    public static final Block HUGE_DIESEL_ENGINE_BLOCK = block("huge_diesel_engine", () -> DieselRegistry.HUGE_DIESEL_ENGINE,
            BlockStateProperties.FACING);
    public static final Block POWERED_ENGINE_SHAFT_BLOCK = block("powered_engine_shaft", () -> DieselRegistry.POWERED_ENGINE_SHAFT,
            BlockStateProperties.AXIS);
    public static final Block CHEMICAL_TURRET_BLOCK = block("chemical_turret", () -> DieselRegistry.CHEMICAL_TURRET, null);
    public static final Block BURNER_BLOCK = block("burner", () -> DieselRegistry.BURNER, null);
    public static final Block PUMPJACK_CRANK_BLOCK = block("pumpjack_crank", () -> DieselRegistry.PUMPJACK_CRANK, null);
    public static final BlockEntityType<DieselEngineBlockEntity> DIESEL_ENGINE = type("diesel_engine_tile_entity",
            DieselEngineBlockEntity::new, DIESEL_ENGINE_BLOCK);
    public static final BlockEntityType<ModularDieselEngineBlockEntity> LARGE_DIESEL_ENGINE = type("large_diesel_engine_tile_entity",
            ModularDieselEngineBlockEntity::new, LARGE_DIESEL_ENGINE_BLOCK);
    public static final BlockEntityType<HugeDieselEngineBlockEntity> HUGE_DIESEL_ENGINE = type("huge_diesel_engine_block_entity",
            HugeDieselEngineBlockEntity::new, HUGE_DIESEL_ENGINE_BLOCK);
    public static final BlockEntityType<PoweredEngineShaftBlockEntity> POWERED_ENGINE_SHAFT = type("powered_engine_shaft_block_entity",
            PoweredEngineShaftBlockEntity::new, POWERED_ENGINE_SHAFT_BLOCK);
    public static final BlockEntityType<ChemicalTurretBlockEntity> CHEMICAL_TURRET = type("chemical_turret",
            ChemicalTurretBlockEntity::new, CHEMICAL_TURRET_BLOCK);
    public static final BlockEntityType<BurnerBlockEntity> BURNER = type("burner", BurnerBlockEntity::new, BURNER_BLOCK);
    public static final BlockEntityType<PumpjackCrankBlockEntity> PUMPJACK_CRANK = type("pumpjack_crank_block_entity",
            PumpjackCrankBlockEntity::new, PUMPJACK_CRANK_BLOCK);

    private DieselRegistry() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("createdieselgenerators", path);
    }

    /** A block carrying the block entity of the given type, with the one state property its engine reads (or none). */
    private static Block block(String path, Supplier<BlockEntityType<?>> type, Property<?> property) {
        // Each block in this stub is a bare BaseEntityBlock with default properties and at most
        // one state property, unlike the mod's own block classes.
        return Registry.register(BuiltInRegistries.BLOCK, id(path), new BaseEntityBlock(BlockBehaviour.Properties.of()) {
            @Override
            public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
                return type.get().create(pos, state);
            }

            @Override
            protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
                if (property != null) builder.add(property);
            }
        });
    }

    interface Factory<T extends BlockEntity> {
        T create(BlockEntityType<?> type, BlockPos pos, BlockState state);
    }

    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> BlockEntityType<T> type(String path, Factory<T> factory, Block block) {
        BlockEntityType<?>[] holder = new BlockEntityType<?>[1];
        // The factory reads holder[0] only when a block entity is created, which is after the type
        // has been assigned, so each block entity receives its own type.
        holder[0] = new BlockEntityType<T>((pos, state) -> factory.create(holder[0], pos, state), Set.of(block), null);
        return (BlockEntityType<T>) Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id(path), holder[0]);
    }
}

// Stand-in for Propulsion: its thruster blocks (liquid-fuel, creative, ion, solid-fuel and the vector thrusters), redstone transmission, tilt adapters, Stirling engine and coral generator with their block entity types, registered under createpropulsion ids when first used.
package dev.propulsionteam.propulsionsimulated.registry;

import dev.propulsionteam.propulsionsimulated.content.heat.engine.StirlingEngineBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.platinum.CoralGeneratorBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.redstone_transmission.RedstoneTransmissionBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.ion_thruster.IonThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.solid_fuel_thruster.SolidFuelThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.thruster.ThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.thruster.creative_thruster.CreativeThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster.VectorThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster.creative_vector_thruster.CreativeVectorThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster.liquid_vector_thruster.LiquidVectorThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.tilt_adapter.AdvancedTiltAdapterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.tilt_adapter.TiltAdapterBlockEntity;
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

public final class PropulsionRegistry {
    private static final ResourceLocation THRUSTER_ID = ResourceLocation.fromNamespaceAndPath("createpropulsion", "thruster");
    public static final Block THRUSTER = Registry.register(BuiltInRegistries.BLOCK, THRUSTER_ID, new BaseEntityBlock(BlockBehaviour.Properties.of()) {
        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return THRUSTER_TYPE.create(pos, state);
        }
    });
    public static final BlockEntityType<ThrusterBlockEntity> THRUSTER_TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            THRUSTER_ID, new BlockEntityType<>((pos, state) -> new ThrusterBlockEntity(PropulsionRegistry.THRUSTER_TYPE, pos, state), Set.of(THRUSTER), null));

    public static final BlockEntityType<CreativeThrusterBlockEntity> CREATIVE_THRUSTER = type("creative_thruster", CreativeThrusterBlockEntity::new);
    public static final BlockEntityType<IonThrusterBlockEntity> ION_THRUSTER = type("ion_thruster", IonThrusterBlockEntity::new);
    public static final BlockEntityType<SolidFuelThrusterBlockEntity> SOLID_FUEL_THRUSTER = type("solid_fuel_thruster", SolidFuelThrusterBlockEntity::new);
    public static final BlockEntityType<VectorThrusterBlockEntity> VECTOR_THRUSTER = type("vector_thruster", VectorThrusterBlockEntity::new);
    public static final BlockEntityType<LiquidVectorThrusterBlockEntity> LIQUID_VECTOR_THRUSTER =
            type("liquid_vector_thruster", LiquidVectorThrusterBlockEntity::new);
    public static final BlockEntityType<CreativeVectorThrusterBlockEntity> CREATIVE_VECTOR_THRUSTER =
            type("creative_vector_thruster", CreativeVectorThrusterBlockEntity::new);
    public static final BlockEntityType<RedstoneTransmissionBlockEntity> REDSTONE_TRANSMISSION =
            type("redstone_transmission", RedstoneTransmissionBlockEntity::new);
    public static final BlockEntityType<TiltAdapterBlockEntity> TILT_ADAPTER = type("tilt_adapter", TiltAdapterBlockEntity::new);
    public static final BlockEntityType<AdvancedTiltAdapterBlockEntity> ADVANCED_TILT_ADAPTER =
            type("advanced_tilt_adapter", AdvancedTiltAdapterBlockEntity::new);
    public static final BlockEntityType<StirlingEngineBlockEntity> STIRLING_ENGINE = type("stirling_engine", StirlingEngineBlockEntity::new);
    public static final BlockEntityType<CoralGeneratorBlockEntity> CORAL_GENERATOR = type("coral_generator", CoralGeneratorBlockEntity::new);

    private PropulsionRegistry() {}

    interface Factory<T extends BlockEntity> {
        T create(BlockEntityType<?> type, BlockPos pos, BlockState state);
    }

    /** Registers a block carrying the block entity and the type under the same id. */
    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> BlockEntityType<T> type(String path, Factory<T> factory) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("createpropulsion", path);
        BlockEntityType<?>[] holder = new BlockEntityType<?>[1];
        Block block = Registry.register(BuiltInRegistries.BLOCK, id, new BaseEntityBlock(BlockBehaviour.Properties.of()) {
            @Override
            public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
                return holder[0].create(pos, state);
            }
        });
        holder[0] = new BlockEntityType<T>((pos, state) -> factory.create(holder[0], pos, state), Set.of(block), null);
        return (BlockEntityType<T>) Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id, holder[0]);
    }
}

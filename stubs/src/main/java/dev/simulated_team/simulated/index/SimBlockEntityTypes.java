// Stand-in for Simulated: its machines' blocks and block entity types, registered under simulated ids when first used (the navigation table's with it).
package dev.simulated_team.simulated.index;

import dev.simulated_team.simulated.content.blocks.gimbal_sensor.GimbalSensorBlockEntity;
import dev.simulated_team.simulated.content.blocks.lasers.laser_pointer.LaserPointerBlockEntity;
import dev.simulated_team.simulated.content.blocks.lasers.optical_sensor.OpticalSensorBlockEntity;
import dev.simulated_team.simulated.content.blocks.nameplate.NameplateBlockEntity;
import dev.simulated_team.simulated.content.blocks.nav_table.NavTableBlockEntity;
import dev.simulated_team.simulated.content.blocks.portable_engine.PortableEngineBlockEntity;
import dev.simulated_team.simulated.content.blocks.redstone.redstone_accumulator.RedstoneAccumulatorBlockEntity;
import dev.simulated_team.simulated.content.blocks.redstone.redstone_inductor.RedstoneInductorBlockEntity;
import dev.simulated_team.simulated.content.blocks.steering_wheel.SteeringWheelBlockEntity;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import dev.simulated_team.simulated.content.blocks.torsion_spring.TorsionSpringBlockEntity;
import dev.simulated_team.simulated.content.blocks.velocity_sensor.VelocitySensorBlockEntity;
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

public final class SimBlockEntityTypes {
    public static final BlockEntityType<NavTableBlockEntity> NAVIGATION_TABLE = NavTableBlockEntity.TYPE;
    public static final BlockEntityType<NameplateBlockEntity> NAMEPLATE = type("white_nameplate", "nameplate", NameplateBlockEntity::new);
    public static final BlockEntityType<PortableEngineBlockEntity> PORTABLE_ENGINE = type("red_portable_engine", "portable_engine", PortableEngineBlockEntity::new);
    public static final BlockEntityType<SteeringWheelBlockEntity> STEERING_WHEEL = type("steering_wheel", "steering_wheel", SteeringWheelBlockEntity::new);
    public static final BlockEntityType<TorsionSpringBlockEntity> TORSION_SPRING = type("torsion_spring", "torsion_spring", TorsionSpringBlockEntity::new);
    public static final BlockEntityType<LaserPointerBlockEntity> LASER_POINTER = type("laser_pointer", "laser_pointer", LaserPointerBlockEntity::new);
    public static final BlockEntityType<GimbalSensorBlockEntity> GIMBAL_SENSOR = type("gimbal_sensor", "gimbal_sensor", GimbalSensorBlockEntity::new);
    public static final BlockEntityType<OpticalSensorBlockEntity> OPTICAL_SENSOR = type("optical_sensor", "optical_sensor", OpticalSensorBlockEntity::new);
    public static final BlockEntityType<RedstoneAccumulatorBlockEntity> REDSTONE_ACCUMULATOR = type("redstone_accumulator", "redstone_accumulator", RedstoneAccumulatorBlockEntity::new);
    public static final BlockEntityType<RedstoneInductorBlockEntity> REDSTONE_INDUCTOR = type("redstone_inductor", "redstone_inductor", RedstoneInductorBlockEntity::new);
    public static final BlockEntityType<SwivelBearingBlockEntity> SWIVEL_BEARING = type("swivel_bearing", "swivel_bearing", SwivelBearingBlockEntity::new);
    public static final BlockEntityType<VelocitySensorBlockEntity> VELOCITY_SENSOR = type("velocity_sensor", "velocity_sensor", VelocitySensorBlockEntity::new);

    private SimBlockEntityTypes() {}

    interface Factory<T extends BlockEntity> {
        T create(BlockEntityType<?> type, BlockPos pos, BlockState state);
    }

    /** Registers a block carrying the block entity and the type, under their own ids. */
    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> BlockEntityType<T> type(String blockPath, String typePath, Factory<T> factory) {
        BlockEntityType<?>[] holder = new BlockEntityType<?>[1];
        Block block = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("simulated", blockPath),
                new BaseEntityBlock(BlockBehaviour.Properties.of()) {
                    @Override
                    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
                        return holder[0].create(pos, state);
                    }
                });
        holder[0] = new BlockEntityType<T>((pos, state) -> factory.create(holder[0], pos, state), Set.of(block), null);
        return (BlockEntityType<T>) Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                ResourceLocation.fromNamespaceAndPath("simulated", typePath), holder[0]);
    }
}

// Stand-in for Create Radar: its blocks (the radar bearing, plane radar, sonar bearing, sky radar, network filterer, monitor, controllers, fire controller, directional jammer and radar warning receiver, each carrying its block entity), filter items and block entity types, registered under create_radar ids when first used.
package com.happysg.radar.registry;

import com.happysg.radar.block.arad.jammer.JammerBlockEntity;
import com.happysg.radar.block.arad.rwr.RadarWarningReceiverBlockEntity;
import com.happysg.radar.block.controller.firing.FireControllerBlockEntity;
import com.happysg.radar.block.controller.networkcontroller.NetworkFiltererBlockEntity;
import com.happysg.radar.block.controller.pitch.AutoPitchControllerBlockEntity;
import com.happysg.radar.block.controller.yaw.AutoYawControllerBlockEntity;
import com.happysg.radar.block.monitor.MonitorBlockEntity;
import com.happysg.radar.block.radar.bearing.RadarBearingBlockEntity;
import com.happysg.radar.block.radar.plane.StationaryRadarBlockEntity;
import com.happysg.radar.block.radar.skyradar.SkyRadarBlockEntity;
import com.happysg.radar.block.radar.sonar.bearing.SonarBearingBlockEntity;
import com.happysg.radar.block.controller.tpitch.TPitchControllerBlockEntity;
import java.util.function.Supplier;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class ModRegistry {
    public static final Block IDENTIFICATION_TRANSPONDER = block("identification_transponder");
    public static final Item RADAR_FILTER_ITEM = item("radar_filter_item");
    public static final Item IDENT_FILTER_ITEM = item("ident_filter_item");
    public static final Item TARGET_FILTER_ITEM = item("target_filter_item");
    public static final Block RADAR_BEARING_BLOCK = entityBlock("radar_bearing", () -> ModRegistry.RADAR_BEARING);
    public static final Block PLANE_RADAR_BLOCK = entityBlock("plane_radar", () -> ModRegistry.PLANE_RADAR);
    public static final Block SONAR_BEARING_BLOCK = entityBlock("sonar_bearing", () -> ModRegistry.SONAR_BEARING);
    public static final Block SKY_RADAR_BLOCK = entityBlock("sky_radar", () -> ModRegistry.SKY_RADAR);
    public static final Block NETWORK_FILTERER_BLOCK = entityBlock("network_filterer", () -> ModRegistry.NETWORK_FILTERER);
    public static final Block MONITOR_BLOCK = entityBlock("monitor", () -> ModRegistry.MONITOR);
    public static final Block AUTO_YAW_CONTROLLER_BLOCK = entityBlock("auto_yaw_controller", () -> ModRegistry.AUTO_YAW_CONTROLLER);
    public static final Block AUTO_PITCH_CONTROLLER_BLOCK = entityBlock("auto_pitch_controller", () -> ModRegistry.AUTO_PITCH_CONTROLLER);
    public static final Block T_PITCH_BLOCK = entityBlock("t_pitch", () -> ModRegistry.T_PITCH_CONTROLLER);
    public static final Block FIRE_CONTROLLER_BLOCK = entityBlock("fire_controller", () -> ModRegistry.FIRE_CONTROLLER);
    public static final Block DIRECTIONAL_JAMMER_BLOCK = entityBlock("directional_jammer", () -> ModRegistry.DIRECTIONAL_JAMMER);
    public static final Block RADAR_WARNING_RECEIVER_BLOCK = entityBlock("rwr", () -> ModRegistry.RADAR_WARNING_RECEIVER);
    public static final BlockEntityType<RadarBearingBlockEntity> RADAR_BEARING = type("radar_bearing", RadarBearingBlockEntity::new, RADAR_BEARING_BLOCK);
    public static final BlockEntityType<StationaryRadarBlockEntity> PLANE_RADAR = type("plane_radar", StationaryRadarBlockEntity::new, PLANE_RADAR_BLOCK);
    public static final BlockEntityType<SonarBearingBlockEntity> SONAR_BEARING = type("sonar_bearing", SonarBearingBlockEntity::new, SONAR_BEARING_BLOCK);
    public static final BlockEntityType<SkyRadarBlockEntity> SKY_RADAR = type("sky_radar", SkyRadarBlockEntity::new, SKY_RADAR_BLOCK);
    public static final BlockEntityType<NetworkFiltererBlockEntity> NETWORK_FILTERER = type("network_filterer_block_entity", NetworkFiltererBlockEntity::new, NETWORK_FILTERER_BLOCK);
    public static final BlockEntityType<MonitorBlockEntity> MONITOR = type("monitor", MonitorBlockEntity::new, MONITOR_BLOCK);
    public static final BlockEntityType<AutoYawControllerBlockEntity> AUTO_YAW_CONTROLLER = type("auto_yaw_controller", AutoYawControllerBlockEntity::new, AUTO_YAW_CONTROLLER_BLOCK);
    public static final BlockEntityType<AutoPitchControllerBlockEntity> AUTO_PITCH_CONTROLLER = type("auto_pitch_controller", AutoPitchControllerBlockEntity::new, AUTO_PITCH_CONTROLLER_BLOCK);
    public static final BlockEntityType<TPitchControllerBlockEntity> T_PITCH_CONTROLLER = type("t_pitch", TPitchControllerBlockEntity::new, T_PITCH_BLOCK);
    public static final BlockEntityType<FireControllerBlockEntity> FIRE_CONTROLLER = type("fire_controller", FireControllerBlockEntity::new, FIRE_CONTROLLER_BLOCK);
    public static final BlockEntityType<JammerBlockEntity> DIRECTIONAL_JAMMER = type("directional_jammer", JammerBlockEntity::new, DIRECTIONAL_JAMMER_BLOCK);

    public static final BlockEntityType<RadarWarningReceiverBlockEntity> RADAR_WARNING_RECEIVER = type("rwr_be", RadarWarningReceiverBlockEntity::new, RADAR_WARNING_RECEIVER_BLOCK);

    private ModRegistry() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("create_radar", path);
    }

    private static Block block(String path) {
        return Registry.register(BuiltInRegistries.BLOCK, id(path), new Block(BlockBehaviour.Properties.of()));
    }

    /** A block carrying the block entity of the given type. */
    private static Block entityBlock(String path, Supplier<BlockEntityType<?>> type) {
        return Registry.register(BuiltInRegistries.BLOCK, id(path), new BaseEntityBlock(BlockBehaviour.Properties.of()) {
            @Override
            public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
                return type.get().create(pos, state);
            }
        });
    }

    private static Item item(String path) {
        return Registry.register(BuiltInRegistries.ITEM, id(path), new Item(new Item.Properties()));
    }

    interface Factory<T extends BlockEntity> {
        T create(BlockEntityType<?> type, BlockPos pos, BlockState state);
    }

    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> BlockEntityType<T> type(String path, Factory<T> factory, Block... blocks) {
        BlockEntityType<?>[] holder = new BlockEntityType<?>[1];
        holder[0] = new BlockEntityType<T>((pos, state) -> factory.create(holder[0], pos, state), Set.of(blocks), null);
        return (BlockEntityType<T>) Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id(path), holder[0]);
    }
}

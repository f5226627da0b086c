// Stand-in for Create: Connected: its machines' blocks and block entity types, registered under create_connected ids when first used.
package com.hlysine.create_connected;

import com.hlysine.create_connected.content.centrifugalclutch.CentrifugalClutchBlockEntity;
import com.hlysine.create_connected.content.freewheelclutch.FreewheelClutchBlockEntity;
import com.hlysine.create_connected.content.kineticbattery.KineticBatteryBlockEntity;
import com.hlysine.create_connected.content.kineticbridge.KineticBridgeBlockEntity;
import com.hlysine.create_connected.content.overstressclutch.OverstressClutchBlockEntity;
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

public final class ConnectedRegistry {
    public static final BlockEntityType<CentrifugalClutchBlockEntity> CENTRIFUGAL_CLUTCH = type("centrifugal_clutch", CentrifugalClutchBlockEntity::new);
    public static final BlockEntityType<FreewheelClutchBlockEntity> FREEWHEEL_CLUTCH = type("freewheel_clutch", FreewheelClutchBlockEntity::new);
    public static final BlockEntityType<KineticBatteryBlockEntity> KINETIC_BATTERY = type("kinetic_battery", KineticBatteryBlockEntity::new);
    public static final BlockEntityType<KineticBridgeBlockEntity> KINETIC_BRIDGE = type("kinetic_bridge", KineticBridgeBlockEntity::new);
    public static final BlockEntityType<OverstressClutchBlockEntity> OVERSTRESS_CLUTCH = type("overstress_clutch", OverstressClutchBlockEntity::new);

    private ConnectedRegistry() {}

    interface Factory<T extends BlockEntity> {
        T create(BlockEntityType<?> type, BlockPos pos, BlockState state);
    }

    /** Registers a block carrying the block entity and the type under the same id. */
    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> BlockEntityType<T> type(String path, Factory<T> factory) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("create_connected", path);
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

// Stand-in for Aeronautics: its machines' blocks and block entity types, registered under aeronautics ids when first used.
package dev.eriksonn.aeronautics.index;

import dev.eriksonn.aeronautics.content.blocks.hot_air.hot_air_burner.HotAirBurnerBlockEntity;
import dev.eriksonn.aeronautics.content.blocks.hot_air.steam_vent.SteamVentBlockEntity;
import dev.eriksonn.aeronautics.content.blocks.propeller.bearing.gyroscopic_propeller_bearing.GyroscopicPropellerBearingBlockEntity;
import dev.eriksonn.aeronautics.content.blocks.propeller.bearing.propeller_bearing.PropellerBearingBlockEntity;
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

public final class AeroBlockEntityTypes {
    public static final BlockEntityType<SteamVentBlockEntity> STEAM_VENT = type("steam_vent", SteamVentBlockEntity::new);
    public static final BlockEntityType<HotAirBurnerBlockEntity> HOT_AIR_BURNER = type("adjustable_burner", HotAirBurnerBlockEntity::new);
    public static final BlockEntityType<PropellerBearingBlockEntity> PROPELLER_BEARING = type("propeller_bearing", PropellerBearingBlockEntity::new);
    public static final BlockEntityType<GyroscopicPropellerBearingBlockEntity> GYROSCOPIC_PROPELLER_BEARING = type("gyroscopic_propeller_bearing", GyroscopicPropellerBearingBlockEntity::new);

    private AeroBlockEntityTypes() {}

    interface Factory<T extends BlockEntity> {
        T create(BlockEntityType<?> type, BlockPos pos, BlockState state);
    }

    /** Registers a block carrying the block entity and the type under the same id. */
    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> BlockEntityType<T> type(String path, Factory<T> factory) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("aeronautics", path);
        BlockEntityType<?>[] holder = new BlockEntityType<?>[1];
        Block block = Registry.register(BuiltInRegistries.BLOCK, id,
                new BaseEntityBlock(BlockBehaviour.Properties.of()) {
                    @Override
                    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
                        return holder[0].create(pos, state);
                    }
                });
        holder[0] = new BlockEntityType<T>((pos, state) -> factory.create(holder[0], pos, state), Set.of(block), null);
        return (BlockEntityType<T>) Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id, holder[0]);
    }
}

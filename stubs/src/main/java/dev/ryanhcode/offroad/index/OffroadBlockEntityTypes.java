// Stand-in for Offroad: its machines' blocks and block entity types, registered under offroad ids when first used.
package dev.ryanhcode.offroad.index;

import dev.ryanhcode.offroad.content.blocks.wheel_mount.WheelMountBlockEntity;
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

public final class OffroadBlockEntityTypes {
    public static final BlockEntityType<WheelMountBlockEntity> WHEEL_MOUNT = type("wheel_mount", WheelMountBlockEntity::new);

    private OffroadBlockEntityTypes() {}

    interface Factory<T extends BlockEntity> {
        T create(BlockEntityType<?> type, BlockPos pos, BlockState state);
    }

    /** Registers a block carrying the block entity and the type under the same id. */
    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> BlockEntityType<T> type(String path, Factory<T> factory) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("offroad", path);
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

// Stand-in for Create Big Cannons: its cannon mount and fixed cannon mount blocks and block entity types, registered under createbigcannons ids when first used.
package rbasamoyai.createbigcannons.index;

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
import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;
import rbasamoyai.createbigcannons.cannon_control.fixed_cannon_mount.FixedCannonMountBlockEntity;

public final class CBCRegistry {
    private static final ResourceLocation CANNON_MOUNT_ID = ResourceLocation.fromNamespaceAndPath("createbigcannons", "cannon_mount");
    public static final Block CANNON_MOUNT_BLOCK = Registry.register(BuiltInRegistries.BLOCK, CANNON_MOUNT_ID,
            new BaseEntityBlock(BlockBehaviour.Properties.of()) {
                @Override
                public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
                    return CANNON_MOUNT.create(pos, state);
                }
            });
    public static final BlockEntityType<CannonMountBlockEntity> CANNON_MOUNT = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            CANNON_MOUNT_ID, new BlockEntityType<>((pos, state) -> new CannonMountBlockEntity(CBCRegistry.CANNON_MOUNT, pos, state),
                    Set.of(CANNON_MOUNT_BLOCK), null));
    private static final ResourceLocation FIXED_MOUNT_ID = ResourceLocation.fromNamespaceAndPath("createbigcannons", "fixed_cannon_mount");
    public static final Block FIXED_CANNON_MOUNT_BLOCK = Registry.register(BuiltInRegistries.BLOCK, FIXED_MOUNT_ID,
            new BaseEntityBlock(BlockBehaviour.Properties.of()) {
                @Override
                public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
                    return FIXED_CANNON_MOUNT.create(pos, state);
                }
            });
    public static final BlockEntityType<FixedCannonMountBlockEntity> FIXED_CANNON_MOUNT = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            FIXED_MOUNT_ID, new BlockEntityType<>((pos, state) -> new FixedCannonMountBlockEntity(CBCRegistry.FIXED_CANNON_MOUNT, pos, state),
                    Set.of(FIXED_CANNON_MOUNT_BLOCK), null));

    private CBCRegistry() {}
}

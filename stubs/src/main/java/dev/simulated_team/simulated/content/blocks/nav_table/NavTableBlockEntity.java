// Stand-in for Simulated: the navigation table, reporting its own position and its navigation target's (block and type registered as simulated:navigation_table).
package dev.simulated_team.simulated.content.blocks.nav_table;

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
import net.minecraft.world.phys.Vec3;

public class NavTableBlockEntity extends BlockEntity {
    public static final Block BLOCK = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("simulated", "navigation_table"), new BaseEntityBlock(BlockBehaviour.Properties.of()) {
                @Override
                public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
                    return new NavTableBlockEntity(pos, state);
                }
            });
    public static final BlockEntityType<NavTableBlockEntity> TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("simulated", "navigation_table"),
            new BlockEntityType<>(NavTableBlockEntity::new, Set.of(BLOCK), null));
    private Vec3 target;

    public NavTableBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    /** The table's position in the world (a sub-level's coordinates are the world's here). */
    public Vec3 getProjectedSelfPos() {
        return Vec3.atCenterOf(getBlockPos());
    }

    /** The navigation target, or null when none is set. */
    public Vec3 getTargetPosition(boolean projected) {
        return target;
    }

    public void setTarget(Vec3 target) {
        this.target = target;
        setChanged();
    }
}

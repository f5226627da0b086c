// Stand-in for Propulsion: its thruster block (which carries the thruster block entity) and block entity type, registered as createpropulsion:thruster when first used.
package dev.propulsionteam.propulsionsimulated.registry;

import dev.propulsionteam.propulsionsimulated.content.thruster.thruster.ThrusterBlockEntity;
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

    private PropulsionRegistry() {}
}

// Stand-in for Electro Energetics: its resistor block and block entity type, registered as electroenergetics:resistor when first used.
package com.george_vi.electroenergetics.registry;

import com.george_vi.electroenergetics.content.electronic_components.resistor.ResistorBlockEntity;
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

public final class ElectroRegistry {
    private static final ResourceLocation RESISTOR_ID = ResourceLocation.fromNamespaceAndPath("electroenergetics", "resistor");
    public static final Block RESISTOR_BLOCK = Registry.register(BuiltInRegistries.BLOCK, RESISTOR_ID,
            new BaseEntityBlock(BlockBehaviour.Properties.of()) {
                @Override
                public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
                    return RESISTOR.create(pos, state);
                }
            });
    public static final BlockEntityType<ResistorBlockEntity> RESISTOR = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            RESISTOR_ID, new BlockEntityType<>((pos, state) -> new ResistorBlockEntity(ElectroRegistry.RESISTOR, pos, state),
                    Set.of(RESISTOR_BLOCK), null));

    private ElectroRegistry() {}
}

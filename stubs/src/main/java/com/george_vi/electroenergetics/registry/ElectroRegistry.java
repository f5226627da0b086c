// Stand-in for Electro Energetics: its resistor block entity type, registered as electroenergetics:resistor when first used.
package com.george_vi.electroenergetics.registry;

import com.george_vi.electroenergetics.content.electronic_components.resistor.ResistorBlockEntity;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class ElectroRegistry {
    public static final BlockEntityType<ResistorBlockEntity> RESISTOR = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("electroenergetics", "resistor"),
            new BlockEntityType<>((pos, state) -> new ResistorBlockEntity(ElectroRegistry.RESISTOR, pos, state), Set.of(), null));

    private ElectroRegistry() {}
}

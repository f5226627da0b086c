// Stand-in for Create Big Cannons: its cannon mount block entity type, registered as createbigcannons:cannon_mount when first used.
package rbasamoyai.createbigcannons.index;

import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;

public final class CBCRegistry {
    public static final BlockEntityType<CannonMountBlockEntity> CANNON_MOUNT = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("createbigcannons", "cannon_mount"),
            new BlockEntityType<>((pos, state) -> new CannonMountBlockEntity(CBCRegistry.CANNON_MOUNT, pos, state), Set.of(), null));

    private CBCRegistry() {}
}

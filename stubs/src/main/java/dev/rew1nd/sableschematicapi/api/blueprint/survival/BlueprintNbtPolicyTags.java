// Stand-in for Sable Schematic API: the block tags that steer survival builds' block-entity data policy.
package dev.rew1nd.sableschematicapi.api.blueprint.survival;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class BlueprintNbtPolicyTags {
    public static final TagKey<Block> BUILD_DENIED =
            TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("sable_schematic_api", "build_denied"));

    private BlueprintNbtPolicyTags() {
    }
}

// Stand-in for Sable Schematic API: the block mappers registered per block, applied when blocks are saved.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;

public final class SableBlueprintMapperRegistry {
    private static final Map<Block, SableBlueprintBlockMapper> MAPPERS = new HashMap<>();

    private SableBlueprintMapperRegistry() {
    }

    public static synchronized void register(Block block, SableBlueprintBlockMapper mapper) {
        MAPPERS.put(block, mapper);
    }

    public static synchronized SableBlueprintBlockMapper get(Block block) {
        return MAPPERS.get(block);
    }

    public static CompoundTag save(BlueprintBlockSaveContext context, CompoundTag fallback) {
        SableBlueprintBlockMapper mapper = get(context.state().getBlock());
        return mapper == null ? fallback : mapper.save(context, fallback);
    }
}

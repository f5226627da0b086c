// Stand-in for Sable Schematic API: one blueprint placement: the level, the blocks placed, the global extra data and per-placement UUID mapping.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

public final class BlueprintPlaceSession {
    public record PlacedBlocks(List<BlueprintPlacedBlock> blocks) {
    }

    private final ServerLevel level;
    private final CompoundTag globalExtraData;
    private final List<BlueprintPlacedBlock> blocks = new ArrayList<>();
    private final Map<UUID, UUID> mappedUuids = new HashMap<>();

    public BlueprintPlaceSession(ServerLevel level, CompoundTag globalExtraData) {
        this.level = level;
        this.globalExtraData = globalExtraData;
    }

    public ServerLevel level() {
        return level;
    }

    public CompoundTag globalExtraData() {
        return globalExtraData;
    }

    public void add(BlueprintPlacedBlock block) {
        blocks.add(block);
    }

    public PlacedBlocks placedBlocks() {
        return new PlacedBlocks(List.copyOf(blocks));
    }

    /** The same saved UUID maps to the same fresh UUID for the whole placement. */
    public UUID allocateMappedUuid(UUID original) {
        return mappedUuids.computeIfAbsent(original, ignored -> UUID.randomUUID());
    }
}

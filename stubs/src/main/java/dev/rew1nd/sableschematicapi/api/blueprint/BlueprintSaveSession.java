// Stand-in for Sable Schematic API: one blueprint save: the level, the blocks written so far and the blueprint's global extra data.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

public final class BlueprintSaveSession {
    public record SavedBlocks(List<BlueprintSavedBlock> blocks) {
    }

    private final ServerLevel level;
    private final List<BlueprintSavedBlock> blocks = new ArrayList<>();
    private final CompoundTag globalExtraData = new CompoundTag();

    public BlueprintSaveSession(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel level() {
        return level;
    }

    public void add(BlueprintSavedBlock block) {
        blocks.add(block);
    }

    public SavedBlocks savedBlocks() {
        return new SavedBlocks(List.copyOf(blocks));
    }

    public CompoundTag globalExtraData() {
        return globalExtraData;
    }
}

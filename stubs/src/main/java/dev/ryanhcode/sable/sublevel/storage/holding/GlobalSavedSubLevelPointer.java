// Stand-in for Sable: where a saved sub-level lies (chunk, storage and slot index).
package dev.ryanhcode.sable.sublevel.storage.holding;

import net.minecraft.world.level.ChunkPos;

public record GlobalSavedSubLevelPointer(ChunkPos chunkPos, short storageIndex, short subLevelIndex) {
}

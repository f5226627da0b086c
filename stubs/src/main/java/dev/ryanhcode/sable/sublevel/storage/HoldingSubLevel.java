// Stand-in for Sable: an unloaded sub-level held in a chunk, with its storage pointer and saved data.
package dev.ryanhcode.sable.sublevel.storage;

import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;
import java.util.UUID;

public record HoldingSubLevel(GlobalSavedSubLevelPointer pointer, Data data) {
    public record Data(UUID uuid) {}
}

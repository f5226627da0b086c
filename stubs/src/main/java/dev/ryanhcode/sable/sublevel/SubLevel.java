// Stand-in for Sable: a sub-level (a physical structure) with its id and removed state.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.SubLevelAccess;
import java.util.UUID;

public class SubLevel implements SubLevelAccess {
    private final UUID uniqueId;
    private boolean removed;

    public SubLevel(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void markRemoved() {
        removed = true;
    }
}

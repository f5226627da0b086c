// Stand-in for Sable: told when a container's sub-level is removed, and why.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;

public interface SubLevelObserver {
    enum RemovalReason { UNLOADED, REMOVED }

    void onSubLevelRemoved(SubLevel subLevel, RemovalReason reason);
}

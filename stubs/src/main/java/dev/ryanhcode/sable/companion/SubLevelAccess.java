// Stand-in for Sable: the common face of a sub-level, its unique id.
package dev.ryanhcode.sable.companion;

import java.util.UUID;

public interface SubLevelAccess {
    UUID getUniqueId();
}

// Stand-in for Sable: sub-level helpers; the connected chain of a sub-level (no joints are modelled, so just itself).
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.Collection;
import java.util.List;

public final class SubLevelHelper {
    private SubLevelHelper() {}

    public static Collection<SubLevel> getConnectedChain(SubLevel subLevel) {
        return List.of(subLevel);
    }
}

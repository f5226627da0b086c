// Stand-in for Sable: a chunk plot holding one sub-level's blocks.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.sublevel.SubLevel;

public class LevelPlot {
    private final SubLevel subLevel;

    public LevelPlot(SubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public SubLevel getSubLevel() {
        return subLevel;
    }
}

// Stand-in for Catnip: the client's keyed set of outlines to show.
package net.createmod.catnip.outliner;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.phys.AABB;

public class Outliner {
    private static final Outliner INSTANCE = new Outliner();
    private final Map<Object, Outline> outlines = new HashMap<>();

    public static Outliner getInstance() { return INSTANCE; }

    /**
     * Snaps, never expires; Catnip chases bb and drops stale outlines.
     */
    public Outline.OutlineParams chaseAABB(Object slot, AABB bb) {
        Outline outline = outlines.get(slot);
        if (outline instanceof AABBOutline box) box.setBounds(bb);
        else outlines.put(slot, outline = new AABBOutline(bb));
        return outline.getParams();
    }

}

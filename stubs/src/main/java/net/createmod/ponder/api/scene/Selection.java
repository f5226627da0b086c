// Stand-in for Ponder: a set of block positions in a Ponder scene.
package net.createmod.ponder.api.scene;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;

public class Selection {
    private final Set<BlockPos> positions = new LinkedHashSet<>();

    public static Selection of(Iterable<BlockPos> positions) {
        Selection selection = new Selection();
        for (BlockPos pos : positions) selection.positions.add(pos.immutable());
        return selection;
    }

    public Selection add(Selection other) {
        Selection result = new Selection();
        result.positions.addAll(positions);
        result.positions.addAll(other.positions);
        return result;
    }

    public boolean test(BlockPos pos) { return positions.contains(pos); }

    public Set<BlockPos> positions() { return positions; }
}

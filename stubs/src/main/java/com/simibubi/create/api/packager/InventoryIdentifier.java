// Stand-in for Create: identifies an inventory (one block, or several) so the same one is not counted twice, enough for the mod's code to run.
package com.simibubi.create.api.packager;

import net.minecraft.core.BlockPos;

public interface InventoryIdentifier {
    boolean contains(BlockPos pos);

    record Single(BlockPos pos) implements InventoryIdentifier {
        @Override
        public boolean contains(BlockPos pos) {
            return this.pos.equals(pos);
        }
    }
}

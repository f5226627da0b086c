// Stand-in for Create: one block entry per dye colour.
package com.simibubi.create.foundation.block;

import com.tterrag.registrate.util.entry.BlockEntry;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;

public class DyedBlockList<T extends Block> {
    private final Map<DyeColor, BlockEntry<T>> values = new EnumMap<>(DyeColor.class);

    public DyedBlockList(Function<DyeColor, BlockEntry<T>> filler) {
        for (DyeColor color : DyeColor.values()) values.put(color, filler.apply(color));
    }

    public BlockEntry<T> get(DyeColor color) { return values.get(color); }
}

// Stand-in for Create: the table of dimensions by index used when saving trains and graphs, enough for the mod's code to run.
package com.simibubi.create.content.trains.graph;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class DimensionPalette {
    List<ResourceKey<Level>> gatheredDims = new ArrayList<>();

    public int encode(ResourceKey<Level> dimension) {
        int indexOf = gatheredDims.indexOf(dimension);
        if (indexOf == -1) {
            indexOf = gatheredDims.size();
            gatheredDims.add(dimension);
        }
        return indexOf;
    }

    public ResourceKey<Level> decode(int index) {
        if (index < 0 || index >= gatheredDims.size())
            return Level.OVERWORLD;
        return gatheredDims.get(index);
    }
}

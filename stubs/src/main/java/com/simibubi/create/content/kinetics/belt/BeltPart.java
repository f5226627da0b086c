// Stand-in for Create: which segment of a belt a block is.
package com.simibubi.create.content.kinetics.belt;

import net.minecraft.util.StringRepresentable;

public enum BeltPart implements StringRepresentable {
    START, MIDDLE, END, PULLEY;

    @Override
    public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
}

// Stand-in for Create: how a belt segment is sloped.
package com.simibubi.create.content.kinetics.belt;

import net.minecraft.util.StringRepresentable;

public enum BeltSlope implements StringRepresentable {
    HORIZONTAL, UPWARD, DOWNWARD, VERTICAL, SIDEWAYS;

    @Override
    public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
}

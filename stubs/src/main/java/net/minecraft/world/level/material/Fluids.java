// Stand-in for Minecraft: the vanilla fluids the mod names.
package net.minecraft.world.level.material;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid(0) {};
    public static final Fluid WATER = new Fluid(5) {};
    /**
     * Fixed at 30 in this stub; Minecraft's lava uses 10 in ultrawarm dimensions.
     */
    public static final Fluid LAVA = new Fluid(30) {};

    private Fluids() {}
}

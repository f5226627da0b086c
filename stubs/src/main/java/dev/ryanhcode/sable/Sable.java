// Stand-in for Sable: the mod's main class, present when Sable is installed.
package dev.ryanhcode.sable;

public final class Sable {
    public static final String MOD_ID = "sable";

    private Sable() {}
}

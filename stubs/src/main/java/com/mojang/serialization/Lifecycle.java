// Stand-in for DataFixerUpper: how stable a codec's format is (informational only).
package com.mojang.serialization;

/**
 * Lacks the deprecated lifecycle that DataFixerUpper's Lifecycle also has.
 */
public class Lifecycle {
    private static final Lifecycle STABLE = new Lifecycle("stable");
    private static final Lifecycle EXPERIMENTAL = new Lifecycle("experimental");
    private final String name;
    private Lifecycle(String name) { this.name = name; }
    public static Lifecycle stable() { return STABLE; }
    public static Lifecycle experimental() { return EXPERIMENTAL; }
    public Lifecycle add(Lifecycle other) { return this == EXPERIMENTAL || other == EXPERIMENTAL ? EXPERIMENTAL : STABLE; }
    @Override public String toString() { return name; }
}

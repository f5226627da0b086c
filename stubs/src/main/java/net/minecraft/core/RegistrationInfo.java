// Stand-in for Minecraft: metadata of a registration (unused beyond its presence).
package net.minecraft.core;

/**
 * No fields here, unlike Minecraft's record.
 */
public record RegistrationInfo() {
    public static final RegistrationInfo BUILT_IN = new RegistrationInfo();
}

// Stand-in for Minecraft: a client's settings (language, view distance...).
package net.minecraft.server.level;

public record ClientInformation(String language, int viewDistance, boolean textFilteringEnabled, boolean allowsListing) {
    public static ClientInformation createDefault() { return new ClientInformation("en_us", 2, false, false); }
}

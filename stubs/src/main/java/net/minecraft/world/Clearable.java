// Stand-in for Minecraft: something whose contents can be cleared.
package net.minecraft.world;

public interface Clearable {
    void clearContent();

    static void tryClear(Object object) {
        if (object instanceof Clearable clearable) clearable.clearContent();
    }
}

// Stand-in for Minecraft's cursor seek origin in multi-line text.
package net.minecraft.client.gui.components;

public enum Whence {
    ABSOLUTE, RELATIVE, END
}

// Stand-in for Minecraft's narration sink; the screen reader is the engine's business.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);

    default void add(NarratedElementType type, String contents) {
        add(type, Component.literal(contents));
    }

    default void add(NarratedElementType type, Component... contents) {
        for (Component c : contents) {
            add(type, c);
        }
    }

    NarrationElementOutput nest();
}

// Stand-in for Minecraft's narration contract for GUI elements.
package net.minecraft.client.gui.narration;

public interface NarratableEntry extends NarrationSupplier {
    default NarrationPriority narrationPriority() {
        return NarrationPriority.NONE;
    }

    default boolean isActive() {
        return true;
    }

    enum NarrationPriority {
        NONE, HOVERED, FOCUSED;

        public boolean isTerminal() {
            return this == FOCUSED;
        }
    }
}

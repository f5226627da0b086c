// Stand-in for Minecraft's narration supplier: fills a narration output.
package net.minecraft.client.gui.narration;

public interface NarrationSupplier {
    void updateNarration(NarrationElementOutput output);
}

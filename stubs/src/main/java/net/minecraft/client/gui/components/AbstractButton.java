// Stand-in for Minecraft's pressable widget: a click or Enter/Space runs onPress.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    /**
     * Draws nothing, where Minecraft's button draws its sprite and message.
     */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void renderString(GuiGraphics graphics, net.minecraft.client.gui.Font font, int color) {
        renderScrollingString(graphics, font, 2, color);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!active || !visible) {
            return false;
        }
        if (keyCode == 257 || keyCode == 32 || keyCode == 335) {
            playDownSound(net.minecraft.client.Minecraft.getInstance().getSoundManager());
            onPress();
            return true;
        }
        return false;
    }
}

// Stand-in for Minecraft's scrolling widget base: the scroll amount is kept and clamped to the content.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public abstract class AbstractScrollWidget extends AbstractWidget implements Renderable {
    private double scrollAmount;
    private boolean scrolling;

    public AbstractScrollWidget(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible) {
            return false;
        }
        boolean inside = withinContentAreaPoint(mouseX, mouseY);
        boolean onBar = scrollbarVisible() && mouseX >= getX() + width && mouseX <= getX() + width + 8
                && mouseY >= getY() && mouseY < getY() + height;
        if (onBar && button == 0) {
            scrolling = true;
            return true;
        }
        return inside || onBar;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) {
            scrolling = false;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (visible && isFocused() && scrolling) {
            if (mouseY < getY()) {
                setScrollAmount(0.0);
            } else if (mouseY > getY() + height) {
                setScrollAmount(getMaxScrollAmount());
            } else {
                int bar = getScrollBarHeight();
                double ratio = Math.max(1, getMaxScrollAmount() / (height - bar));
                setScrollAmount(scrollAmount + dragY * ratio);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!visible) {
            return false;
        }
        setScrollAmount(scrollAmount - scrollY * scrollRate());
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        boolean up = keyCode == 265;
        boolean down = keyCode == 264;
        if (up || down) {
            double old = scrollAmount;
            setScrollAmount(scrollAmount + (up ? -1 : 1) * scrollRate());
            if (old != scrollAmount) {
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) {
            return;
        }
        renderBackground(graphics);
        graphics.enableScissor(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1);
        graphics.pose().pushPose();
        graphics.pose().translate(0.0, -scrollAmount, 0.0);
        renderContents(graphics, mouseX, mouseY, partialTick);
        graphics.pose().popPose();
        graphics.disableScissor();
        renderDecorations(graphics);
    }

    protected boolean withinContentAreaTopBottom(int top, int bottom) {
        return bottom - scrollAmount >= getY() && top - scrollAmount <= getY() + height;
    }

    protected boolean withinContentAreaPoint(double x, double y) {
        return x >= getX() && x < getX() + width && y >= getY() && y < getY() + height;
    }

    protected abstract int getInnerHeight();

    protected abstract double scrollRate();

    protected abstract void renderContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    /**
     * Draws nothing in this stub, unlike Minecraft, which draws the scroll bar here when
     * scrollbarVisible() is true.
     */
    protected void renderDecorations(GuiGraphics graphics) {
    }

    protected void renderBackground(GuiGraphics graphics) {
        renderBorder(graphics, getX(), getY(), width, height);
    }

    /**
     * Empty in this stub, unlike Minecraft, which fills a border rectangle around the widget whose
     * colour depends on focus.
     */
    protected void renderBorder(GuiGraphics graphics, int x, int y, int width, int height) {
    }

    protected int innerPadding() {
        return 4;
    }

    protected int totalInnerPadding() {
        return innerPadding() * 2;
    }

    protected double scrollAmount() {
        return scrollAmount;
    }

    protected void setScrollAmount(double amount) {
        scrollAmount = Mth.clamp(amount, 0.0, getMaxScrollAmount());
    }

    protected int getMaxScrollAmount() {
        return Math.max(0, getContentHeight() - (height - 4));
    }

    private int getContentHeight() {
        return getInnerHeight() + 4;
    }

    private int getScrollBarHeight() {
        return Mth.clamp((int) ((float) (height * height) / getContentHeight()), 32, height);
    }

    protected boolean scrollbarVisible() {
        return getInnerHeight() > height;
    }
}

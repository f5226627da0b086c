// Stand-in for Minecraft's scrolling list: entries, item height, scroll amount and row geometry are kept.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractContainerWidget {
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;
    private E selected;
    private E hovered;
    private boolean scrolling;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public E getSelected() {
        return selected;
    }

    public void setSelected(E entry) {
        selected = entry;
    }

    public E getFirstElement() {
        return children.get(0);
    }

    @Override
    public final List<E> children() {
        return children;
    }

    protected void clearEntries() {
        children.clear();
        selected = null;
    }

    protected void replaceEntries(java.util.Collection<E> entries) {
        clearEntries();
        children.addAll(entries);
    }

    protected E getEntry(int index) {
        return children.get(index);
    }

    protected int addEntry(E entry) {
        // Entries added here or through replaceEntries keep a null list in this stub, so their
        // isFocused and isMouseOver stay false, unlike Minecraft, whose children list binds each
        // entry to its list on every add.
        children.add(entry);
        return children.size() - 1;
    }

    protected int getItemCount() {
        return children.size();
    }

    protected boolean isSelectedItem(int index) {
        return selected != null && selected.equals(children.get(index));
    }

    protected E getEntryAtPosition(double mouseX, double mouseY) {
        int half = getRowWidth() / 2;
        int center = getX() + width / 2;
        int row = Mth.floor(mouseY - getY()) + (int) scrollAmount - 4;
        int index = row / itemHeight;
        return mouseX >= center - half && mouseX <= center + half && index >= 0 && row >= 0
                && index < children.size() ? children.get(index) : null;
    }

    protected int getMaxPosition() {
        return children.size() * itemHeight + 4;
    }

    protected boolean isValidMouseClick(int button) {
        return button == 0;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        hovered = isMouseOver(mouseX, mouseY) ? getEntryAtPosition(mouseX, mouseY) : null;
        renderListItems(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Unlike Minecraft, this stub never calls renderBack or renderSelection, so no row background
     * or selection highlight is drawn, and rows are not clipped to the list bounds.
     */
    protected void renderListItems(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = getRowLeft();
        int rowWidth = getRowWidth();
        int rowHeight = itemHeight - 4;
        for (int i = 0; i < children.size(); i++) {
            int top = getRowTop(i);
            int bottom = getRowBottom(i);
            if (bottom >= getY() && top <= getBottom()) {
                E entry = children.get(i);
                entry.render(graphics, i, top, left, rowWidth, rowHeight, mouseX, mouseY,
                        java.util.Objects.equals(hovered, entry), partialTick);
            }
        }
    }

    protected void renderSelection(GuiGraphics graphics, int top, int width, int height, int outerColor,
            int innerColor) {
    }

    public int getRowLeft() {
        return getX() + width / 2 - getRowWidth() / 2 + 2;
    }

    public int getRowRight() {
        return getRowLeft() + getRowWidth();
    }

    protected int getRowTop(int index) {
        return getY() + 4 - (int) scrollAmount + index * itemHeight;
    }

    protected int getRowBottom(int index) {
        return getRowTop(index) + itemHeight;
    }

    public int getRowWidth() {
        return 220;
    }

    protected int getScrollbarPosition() {
        return getX() + width / 2 + 124;
    }

    public double getScrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(double amount) {
        scrollAmount = Mth.clamp(amount, 0.0, getMaxScroll());
    }

    public int getMaxScroll() {
        return Math.max(0, getMaxPosition() - (height - 4));
    }

    protected void ensureVisible(E entry) {
        int index = children.indexOf(entry);
        int top = getRowTop(index);
        int above = top - getY() - 4 - itemHeight;
        if (above < 0) {
            setScrollAmount(scrollAmount + above);
        }
        int below = getBottom() - top - itemHeight - itemHeight;
        if (below < 0) {
            setScrollAmount(scrollAmount - below);
        }
    }

    protected void centerScrollOn(E entry) {
        setScrollAmount(children.indexOf(entry) * itemHeight + itemHeight / 2 - height / 2);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isValidMouseClick(button)) {
            return false;
        }
        // Nothing in this stub reads scrolling later, since mouseDragged is not overridden here,
        // unlike Minecraft, where pressing on the scroll bar lets a drag move the list.
        scrolling = button == 0 && mouseX >= getScrollbarPosition() && mouseX < getScrollbarPosition() + 6;
        E entry = getEntryAtPosition(mouseX, mouseY);
        if (entry != null) {
            if (entry.mouseClicked(mouseX, mouseY, button)) {
                E focused = getFocused();
                if (focused != entry && focused instanceof ContainerEventHandler handler) {
                    handler.setFocused(null);
                }
                setFocused(entry);
                setDragging(true);
                return true;
            }
        }
        return scrolling;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        setScrollAmount(scrollAmount - scrollY * itemHeight / 2.0);
        return true;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseY >= getY() && mouseY <= getBottom() && mouseX >= getX() && mouseX <= getRight();
    }

    @Override
    @SuppressWarnings("unchecked")
    public E getFocused() {
        return (E) super.getFocused();
    }

    @Override
    public void setFocused(GuiEventListener focused) {
        super.setFocused(focused);
    }

    /**
     * Adds no narration in this stub, unlike Minecraft, which narrates the hovered or selected
     * entry and its position in the list.
     */
    @Override
    public void updateWidgetNarration(NarrationElementOutput output) {
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        protected AbstractSelectionList<E> list;

        @Override
        public void setFocused(boolean focused) {
        }

        @Override
        public boolean isFocused() {
            return list != null && list.getFocused() == this;
        }

        public abstract void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovering, float partialTick);

        public void renderBack(GuiGraphics graphics, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean isMouseOver, float partialTick) {
        }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            return list != null && java.util.Objects.equals(list.getEntryAtPosition(mouseX, mouseY), this);
        }
    }
}

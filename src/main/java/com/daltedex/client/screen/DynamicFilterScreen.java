/*
 * Extends Create's attribute filter screen with two extra frequency slot frames, a help button and
 * a side panel that lists item attributes as labelled JSON rows, which can be copied to the
 * clipboard. The panel rows are rebuilt whenever ghost slot 0 changes, an attribute is added or
 * the contents are cleared. Selected attributes come first, then reference-item attributes not
 * already listed. Mouse and key events go to the panel first, and while its layout reports modal,
 * the screen underneath gets no hover, tooltip, drag, release, key or char events.
 */
package com.daltedex.client.screen;

import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.client.gui.GuiSprites;
import com.daltedex.dynamicfilter.DynamicFilterAttributeExport;
import com.daltedex.dynamicfilter.DynamicFilterMenu;
import com.simibubi.create.content.logistics.filter.AttributeFilterScreen;
import com.simibubi.create.content.logistics.item.filter.attribute.ItemAttribute;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

public final class DynamicFilterScreen extends AttributeFilterScreen implements ContainerBoardPointerHost {

    /**
     * Used in renderBg, where slot n sits at leftPos + 116 + n * 18. For example, slot 1 is at
     * leftPos + 134, and its frame is drawn one pixel up and left of that.
     */
    public static final int FREQUENCY_SLOT_X = 116;
    public static final int FREQUENCY_SLOT_Y = 62;
    public static final int FREQUENCY_SLOT_SPACING = 18;
    public static final int FREQUENCY_SLOT_SIZE = 18;

    private static final int HELP_BUTTON_SIZE = 12;
    private static final int HELP_BUTTON_INSET = 10;

    private final DynamicFilterAttributePanel attributePanel = new DynamicFilterAttributePanel();
    /**
     * Holds the buttons whose press the panel consumed, so their drags and releases stay with the
     * panel even after the pointer leaves it. Each button is removed on release.
     */
    private final Set<Integer> panelMouseButtons = new HashSet<>();
    /**
     * Holds a copy of the stack last scanned, which containerTick and refreshAttributes compare
     * against ghost slot 0.
     */
    private ItemStack attributeReference = ItemStack.EMPTY;
    private List<DynamicFilterAttributePanel.Row> referenceRows = List.of();
    /**
     * Forces the first scan even when the slot is empty, since an empty reference would otherwise
     * already match an empty slot.
     */
    private boolean referenceScanned;
    private boolean selectedAttributesPresent;

    public DynamicFilterScreen(DynamicFilterMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void init() {
        super.init();
        refreshAttributes();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Any mismatch under ItemStack.matches triggers a rebuild of the panel rows.
        ItemStack current = menu.ghostInventory.getStackInSlot(0);
        if (!ItemStack.matches(attributeReference, current))
            refreshAttributes();
    }

    @Override
    protected boolean handleAddedAttibute(boolean inverted) {
        boolean added = super.handleAddedAttibute(inverted);
        if (added)
            refreshAttributes();
        return added;
    }

    @Override
    protected void contentsCleared() {
        super.contentsCleared();
        refreshAttributes();
    }

    private void refreshAttributes() {
        // Exporting needs the level's registry access, so without a level nothing happens and
        // referenceScanned stays false, which makes the next call scan again.
        if (minecraft == null || minecraft.level == null)
            return;
        ItemStack current = menu.ghostInventory.getStackInSlot(0);
        // The reference item is only rescanned on the first call or after the stack changes.
        // Otherwise the cached referenceRows are reused and only the selection part is rebuilt.
        if (!referenceScanned || !ItemStack.matches(attributeReference, current)) {
            // Copied so that later changes to the slot's stack cannot alter the stored reference.
            attributeReference = current.copy();
            List<DynamicFilterAttributePanel.Row> rows = new ArrayList<>();
            if (!attributeReference.isEmpty()) {
                Set<String> exportedRows = new HashSet<>();
                for (var attribute : ItemAttribute.getAllAttributes(attributeReference, minecraft.level)) {
                    // Each attribute is exported as a non-inverted entry. Attributes whose export
                    // is empty are dropped, and so are repeats of an identical JSON string,
                    // because exportedRows.add returns false for them.
                    var entry = new ItemAttribute.ItemAttributeEntry(attribute, false);
                    exportAttribute(entry)
                            .filter(row -> exportedRows.add(row.json()))
                            .ifPresent(rows::add);
                }
            }
            referenceRows = List.copyOf(rows);
            referenceScanned = true;
        }

        DynamicFilterMenu.AttributeSelection selection = ((DynamicFilterMenu) menu).attributeSelection();
        selectedAttributesPresent = !selection.attributes().isEmpty();

        List<DynamicFilterAttributePanel.Row> panelRows = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Selected rows go first, and seen records their JSON, so reference rows equal to a
        // selected one are skipped below.
        appendAttributes(panelRows, seen, selection.attributes(), "selected");

        // The heading is added lazily, so it appears only if at least one reference row survives.
        // If every reference attribute is already selected, no reference heading is shown.
        boolean addedHeading = false;
        for (DynamicFilterAttributePanel.Row row : referenceRows) {
            if (!seen.add(row.json()))
                continue;
            if (!addedHeading) {
                panelRows.add(attributeHeading("reference"));
                addedHeading = true;
            }
            panelRows.add(row);
        }

        attributePanel.setRows(panelRows);
    }

    /**
     * Appends the exportable, unseen entries under one heading, adding that heading only before
     * the first row actually added.
     */
    private void appendAttributes(List<DynamicFilterAttributePanel.Row> target, Set<String> seen,
                                  List<ItemAttribute.ItemAttributeEntry> attributes, String headingKey) {
        boolean addedHeading = false;
        for (var entry : attributes) {
            Optional<DynamicFilterAttributePanel.Row> row = exportAttribute(entry);
            if (row.isEmpty() || !seen.add(row.get().json()))
                continue;
            if (!addedHeading) {
                target.add(attributeHeading(headingKey));
                addedHeading = true;
            }
            target.add(row.get());
        }
    }

    /**
     * The row label is the attribute's formatted text, including its inversion, and the JSON is
     * the copy payload. The result is empty when export yields nothing.
     */
    private Optional<DynamicFilterAttributePanel.Row> exportAttribute(ItemAttribute.ItemAttributeEntry entry) {
        return DynamicFilterAttributeExport.exportSingle(entry, minecraft.level.registryAccess())
                .map(json -> new DynamicFilterAttributePanel.Row(entry.attribute().format(entry.inverted()), json));
    }

    /**
     * Heading rows carry null JSON, and their text comes from the key suffix, for example
     * "selected" or "reference".
     */
    private static DynamicFilterAttributePanel.Row attributeHeading(String key) {
        return new DynamicFilterAttributePanel.Row(
                Component.translatable("gui.create_afn.dynamic_filter.attributes." + key), null);
    }

    /**
     * Exports the whole selection, together with its mode, as one JSON string. The clipboard is
     * written only on success, but the panel is told the outcome either way.
     */
    private void copySelectedAttributes() {
        if (minecraft == null || minecraft.level == null)
            return;
        DynamicFilterMenu.AttributeSelection selection = ((DynamicFilterMenu) menu).attributeSelection();
        Optional<String> json = DynamicFilterAttributeExport.exportAll(
                selection.attributes(), selection.mode(), minecraft.level.registryAccess());
        if (json.isPresent())
            minecraft.keyboardHandler.setClipboard(json.get());
        attributePanel.copied(json.isPresent());
    }

    /**
     * Recomputed on every call from the current screen size and container position, so the modal
     * state and panel bounds always reflect the latest panel state.
     */
    private DynamicFilterAttributePanel.Layout attributeLayout() {
        return attributePanel.layout(width, height, leftPos, topPos, imageHeight);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        super.renderBg(graphics, partialTick, mouseX, mouseY);
        // Draws two frames: slot 0 uses the plain filter slot sprite and slot 1 uses the selected
        // sprite.
        for (int slot = 0; slot < 2; slot++) {
            int x = leftPos + FREQUENCY_SLOT_X + slot * FREQUENCY_SLOT_SPACING;
            int y = topPos + FREQUENCY_SLOT_Y;
            var guiSlotSprite = slot == 0 ? GuiSprites.FILTER_SLOT : GuiSprites.FILTER_SLOT_SELECTED;
            guiSlotSprite.draw(graphics, x - 1, y - 1);
        }
        DynamicFilterAttributePanel.Layout layout = attributeLayout();
        // A non-modal panel is drawn here with the background, while a modal one is drawn in
        // render above everything else.
        if (!layout.modal())
            attributePanel.render(graphics, font, layout, mouseX, mouseY, selectedAttributesPresent);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        DynamicFilterAttributePanel.Layout layout = attributeLayout();
        // While the panel is modal, the screen underneath gets an off-screen pointer so nothing reacts to hover
        super.render(graphics, layout.modal() ? -10_000 : mouseX, layout.modal() ? -10_000 : mouseY, partialTick);
        // The z translate of 400 lifts the dimming fill and the panel above items and slot
        // highlights drawn by super.render.
        if (layout.modal()) {
            graphics.pose().pushPose();
            graphics.pose().translate(0, 0, 400);
            graphics.fill(0, 0, width, height, 0x99000000);
            attributePanel.render(graphics, font, layout, mouseX, mouseY, selectedAttributesPresent);
            attributePanel.renderTooltip(graphics, font, layout, mouseX, mouseY);
            graphics.pose().popPose();
            // Returning here skips the help button and its tooltip while the panel is modal.
            return;
        }
        drawHelpButton(graphics, mouseX, mouseY);
        attributePanel.renderTooltip(graphics, font, layout, mouseX, mouseY);
        if (isHelpHovered(mouseX, mouseY))
            graphics.renderTooltip(font, Component.translatable("gui.create_afn.dynamic_filter.help_button"), mouseX,
                    mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Captured before the click, because the panel click itself may switch the layout to
        // modal.
        boolean wasModal = attributeLayout().modal();
        // The first callback copies the whole selection, and the second copies the JSON of the
        // single row that was clicked.
        if (attributePanel.mouseClicked(attributeLayout(), mouseX, mouseY, button, selectedAttributesPresent,
                this::copySelectedAttributes,
                json -> {
                    minecraft.keyboardHandler.setClipboard(json);
                    attributePanel.copied(true);
                })) {
            // On entering modal, the focused widget, drag state and hovered slot are cleared so
            // that none of them stays stale beneath the overlay.
            if (!wasModal && attributeLayout().modal()) {
                setFocused(null);
                setDragging(false);
                hoveredSlot = null;
            }
            panelMouseButtons.add(button);
            return true;
        }
        // Only the left button opens help, and the coordinates are truncated to int for the pixel
        // test.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && isHelpHovered((int) mouseX, (int) mouseY)) {
            DynamicFilterHelpScreen.open(this);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        if (!attributeLayout().modal())
            super.mouseMoved(mouseX, mouseY);
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!attributeLayout().modal())
            super.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (attributePanel.mouseScrolled(attributeLayout(), mouseX, mouseY, scrollY))
            return true;
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Checks run in order: the panel's own drag handling, then any button the panel claimed,
        // then the modal block, and only then the normal container drag.
        if (attributePanel.mouseDragged(attributeLayout(), mouseY, button))
            return true;
        if (panelMouseButtons.contains(button))
            return true;
        if (attributeLayout().modal())
            return true;
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // A release of a button the panel claimed is consumed, and only a left-button release
        // notifies the panel.
        if (panelMouseButtons.remove(button)) {
            if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT)
                attributePanel.mouseReleased();
            return true;
        }
        if (attributeLayout().modal())
            return true;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While modal, every key is swallowed, and Escape closes the panel instead of closing the
        // screen.
        if (attributeLayout().modal()) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE)
                attributePanel.close();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        // Short-circuits, so super is never called while modal.
        return attributeLayout().modal() || super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return attributeLayout().modal() || super.charTyped(codePoint, modifiers);
    }

    @Override
    public double afnBoardPointerX(double mouseX) {
        return mouseX;
    }

    @Override
    public double afnBoardPointerY(double mouseY) {
        return mouseY;
    }

    /**
     * Board shortcuts are blocked exactly while the panel is modal.
     */
    @Override
    public boolean afnBoardShortcutBlocked() {
        return attributeLayout().modal();
    }

    /**
     * Adds the panel rectangle, when the layout has one, to the regions the screen reports outside
     * its main image.
     */
    @Override
    public List<Rect2i> getExtraAreas() {
        List<Rect2i> areas = new ArrayList<>(super.getExtraAreas());
        DynamicFilterAttributePanel.Layout layout = attributeLayout();
        if (layout.panel() != null)
            areas.add(new Rect2i(layout.panel().x(), layout.panel().y(), layout.panel().width(),
                    layout.panel().height()));
        return areas;
    }

    private int helpButtonX() {
        // Places the button at the top right. For example, with a 200-pixel-wide background, x is
        // leftPos + 200 - 12 - 10 = leftPos + 178.
        return leftPos + background.getWidth() - HELP_BUTTON_SIZE - HELP_BUTTON_INSET;
    }

    private int helpButtonY() {
        return topPos + 1;
    }

    private boolean isHelpHovered(int mouseX, int mouseY) {
        int buttonX = helpButtonX();
        int buttonY = helpButtonY();
        // Uses half-open bounds, so the hit area is exactly 12 by 12 pixels.
        return mouseX >= buttonX && mouseX < buttonX + HELP_BUTTON_SIZE
                && mouseY >= buttonY && mouseY < buttonY + HELP_BUTTON_SIZE;
    }

    private void drawHelpButton(GuiGraphics graphics, int mouseX, int mouseY) {
        StructuredRuleHelpButton.renderIcon(graphics, font, helpButtonX(), helpButtonY(),
                isHelpHovered(mouseX, mouseY));
    }
}

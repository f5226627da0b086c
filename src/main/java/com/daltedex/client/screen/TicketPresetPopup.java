/*
 * A popup layered over the invoice workbench lets the player pick a ticket face from built-in
 * presets grouped by tab, or from a personal preset store, and apply it. It also saves, renames
 * and deletes personal entries. The constructor loads personal entries once into a local list, and
 * chooseTab turns that list or the built-in map into Card records. init then lays out either the
 * main panel (tabs, a three-column grid of previews, two action rows) or a small prompt panel,
 * chosen by the prompt state. Moving between them means changing state and calling rebuildWidgets,
 * so the grid's scroll amount is kept in a field across every rebuild. Each tick the popup closes
 * if the player's open menu is no longer the host's, and it dismisses if the host's selected
 * template id moves away from the one seen at open.
 */
package com.daltedex.client.screen;

import static com.daltedex.client.screen.InvoiceWorkbenchScreen.message;

import com.daltedex.DalteDex;
import com.daltedex.client.render.TicketPrintTextures;
import com.daltedex.ticket.TicketFace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Built-in/personal preset choice and personal-preset management over the live workbench. */
final class TicketPresetPopup extends Screen {
    private static final ResourceLocation BACKGROUND =
            ResourceLocation.withDefaultNamespace("popup/background");
    /**
     * A built-in preset belongs to a tab when its id starts with the tab key plus an underscore;
     * "personal" never reads the built-in map and lists the store's entries instead.
     */
    private static final List<String> TABS = List.of("verify", "currency", "future", "personal");
    private static final int COLUMNS = 3;
    private static final int GAP = 4;
    /**
     * Cards are drawn twice as wide as they are tall, so this also caps their width at 92.
     */
    private static final int MAX_CARD_HEIGHT = 46;
    private final InvoiceWorkbenchScreen host;
    private final Map<String, TicketFace> builtins;
    private final PersonalTicketPresets store;
    /**
     * A local mirror of the store, updated after each successful save, rename or delete, so the
     * store is read only once, in the constructor.
     */
    private final List<PersonalTicketPresets.Entry> personal = new ArrayList<>();
    private final List<Card> cards = new ArrayList<>();
    /**
     * Captured at open; tick dismisses the popup as soon as the host reports a different selected
     * template id.
     */
    private final int designId;
    private String tab;
    private Card selected;
    private PresetList grid;
    private EditBox name;
    private Button apply;
    private Button rename;
    private Button delete;
    private Button blank;
    private Button paste;
    private Button confirm;
    private Prompt prompt = Prompt.NONE;
    private String draftName = "";
    /**
     * The host face taken when the Save prompt opens, so the stored face is the one present at
     * that moment; cancelPrompt clears it.
     */
    private TicketFace captured;
    private double scroll;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    /**
     * Set by any failed store access and cleared only by a successful confirm; while set, render
     * draws an error line under the heading.
     */
    private boolean ioError;

    TicketPresetPopup(InvoiceWorkbenchScreen host, Map<String, TicketFace> builtins,
                      PersonalTicketPresets store, String type) {
        super(message("template"));
        this.host = host;
        this.builtins = builtins;
        this.store = store;
        this.designId = host.getMenu().snapshot().invoiceTemplates().selectedId();
        try {
            this.personal.addAll(store.load());
        } catch (IOException e) {
            failed(e);
        }
        // An unknown type falls back to the personal tab.
        chooseTab(TABS.contains(type) ? type : "personal");
    }

    private void chooseTab(String key) {
        tab = key;
        cards.clear();
        if (tab.equals("personal")) {
            for (PersonalTicketPresets.Entry entry : personal) {
                cards.add(new Card(Component.literal(entry.name()), entry.face(), entry));
            }
        } else {
            // Built-in card order follows the iteration order of the map the host passes in.
            builtins.forEach((id, face) -> {
                if (id.startsWith(tab + "_")) {
                    // Built-in cards carry no personal entry, which is what makes custom() false
                    // for them.
                    cards.add(new Card(message("preset." + id), face, null));
                }
            });
        }
        // Each tab change preselects the first card, or nothing when the tab is empty, and scrolls
        // back to the top.
        selected = cards.isEmpty() ? null : cards.getFirst();
        scroll = 0.0;
    }

    @Override
    protected void init() {
        // Cleared so that a prompt layout, which creates none of these, keeps no references to
        // removed widgets; a null rename is how updateActions knows the personal-only buttons are
        // absent.
        grid = null;
        name = null;
        delete = null;
        rename = null;
        // The main panel is 344 by 312 and a prompt is 224 by 94, each shrunk to leave a 4-pixel
        // margin, e.g. a 300-wide window gives a 292-wide main panel.
        panelWidth = Math.min(prompt == Prompt.NONE ? 344 : 224, width - 8);
        panelHeight = Math.min(prompt == Prompt.NONE ? 312 : 94, height - 8);
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;
        if (prompt != Prompt.NONE) {
            initPrompt();
            return;
        }

        int x = left + 9;
        int w = panelWidth - 18;
        // The corner button goes through onClose, so it cancels an open prompt before it would
        // dismiss the popup.
        button(left + panelWidth - 29, top + 5, 20, Component.literal("\u00d7"), this::onClose)
                .setTooltip(Tooltip.create(CommonComponents.GUI_BACK));
        for (int i = 0; i < TABS.size(); i++) {
            String key = TABS.get(i);
            // The current tab's button is disabled; the others switch cards and rebuild so the
            // grid is recreated from the new list.
            rowButton(i, TABS.size(), top + 27, message(key), () -> {
                chooseTab(key);
                rebuildWidgets();
            }).active = !key.equals(tab);
        }
        int listTop = top + 51;
        // The footer holds two rows of 20-pixel buttons at footer and footer + 23, and the grid
        // stops 4 pixels above it.
        int footer = top + panelHeight - 51;
        grid = addRenderableWidget(new PresetList(x, listTop, w, footer - 4 - listTop));
        grid.setScrollAmount(scroll);

        boolean mine = tab.equals("personal");
        // The personal tab gets Save, Rename, Delete and Apply; built-in tabs get only Save and
        // Apply, and Apply always takes the last slot.
        int count = mine ? 4 : 2;
        rowButton(0, count, footer, message("preset_export"), () -> begin(Prompt.SAVE));
        if (mine) {
            rename = rowButton(1, count, footer, message("preset_rename"), () -> begin(Prompt.RENAME));
            delete = rowButton(2, count, footer, message("preset_delete"), () -> begin(Prompt.DELETE));
        }
        apply = rowButton(count - 1, count, footer, message("apply"), this::applySelected);
        // The blank face is applied with true, the same flag applySelected passes for built-in
        // cards.
        blank = rowButton(0, 3, footer + 23, message("blank_preset"), () -> {
            if (host.editable()) {
                host.applyLibraryFace(TicketFace.BLANK, true);
                dismiss();
            }
        });
        rowButton(1, 3, footer + 23, message("copy_face"), () -> {
            host.copyLibraryFace();
            dismiss();
        });
        paste = rowButton(2, 3, footer + 23, message("paste_face"), () -> {
            if (host.editable()) {
                host.pasteLibraryFace();
                dismiss();
            }
        });
        updateActions();
    }

    /**
     * Slots split the inner width plus one gap, each losing a trailing gap, so integer rounding
     * spreads the remainder. For example, 326 inner pixels and 4 slots give starts 0, 82, 165 and
     * 247 with widths 78, 79, 78 and 79, so the last slot ends exactly at 326.
     */
    private Button rowButton(int index, int count, int y, Component label, Runnable action) {
        int span = panelWidth - 18 + GAP;
        int start = index * span / count;
        return button(left + 9 + start, y, (index + 1) * span / count - start - GAP, label, action);
    }

    private Button button(int x, int y, int w, Component label, Runnable action) {
        return addRenderableWidget(Button.builder(label, b -> action.run()).bounds(x, y, w, 20).build());
    }

    private boolean custom() {
        return selected != null && selected.personal() != null;
    }

    private void updateActions() {
        // Rechecked on every tick while no prompt is open, because the host's editability can
        // change while the popup is up.
        apply.active = selected != null && host.editable();
        blank.active = paste.active = host.editable();
        if (rename != null) {
            rename.active = delete.active = custom();
        }
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        boolean handled = super.mouseClicked(x, y, button);
        if (handled && getFocused() != null && !children().contains(getFocused())) {
            // The click rebuilt the widgets and left focus on a removed one; reset it.
            clearFocus();
            // Drag state is reset and initial focus reapplied, so after a switch into a prompt the
            // name box takes focus.
            setDragging(false);
            setInitialFocus();
        }
        return handled;
    }

    private void applySelected() {
        if (selected == null || !host.editable()) return;
        // Personal faces are applied with false and built-in faces with true.
        host.applyLibraryFace(selected.face(), !custom());
        dismiss();
    }

    @Override
    public void tick() {
        // setScreen(null) closes the host as well, not only this layer.
        if (minecraft.player == null || minecraft.player.containerMenu != host.getMenu()) {
            minecraft.setScreen(null);
            return;
        }
        // The host keeps ticking under the popup; that tick may replace the screen, so nothing
        // further runs unless this popup is still current.
        host.containerTick();
        if (minecraft.screen != this) return;
        if (host.getMenu().snapshot().invoiceTemplates().selectedId() != designId) {
            dismiss();
        } else if (prompt == Prompt.NONE) updateActions();
    }

    @Override
    protected void repositionElements() {
        // A resize rebuilds every widget, so the grid's scroll is saved here and restored by init.
        if (grid != null) scroll = grid.getScrollAmount();
        super.repositionElements();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(g);
        g.blitSprite(BACKGROUND, left, top, panelWidth, panelHeight);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        Component heading = switch (prompt) {
            case NONE -> title;
            case SAVE -> message("preset_export");
            case RENAME -> message("preset_rename");
            case DELETE -> message("preset_delete_confirm");
        };
        g.drawCenteredString(font, heading, width / 2, top + 10, -1);
        if (prompt == Prompt.DELETE) {
            // A delete prompt can only be opened on a personal card, so selected is set here; the
            // name is cut to the inner width.
            g.drawCenteredString(font, font.plainSubstrByWidth(selected.name().getString(), panelWidth - 18),
                    width / 2, top + 37, -1);
        } else if (prompt == Prompt.NONE && cards.isEmpty()) {
            g.drawCenteredString(font, message("preset_empty"), width / 2,
                    grid.getY() + grid.getHeight() / 2 - 4, -5592406);
        }
        if (ioError) {
            g.drawCenteredString(font, message("preset_io_error"), width / 2, top + 19, -32640);
        }
    }

    private final class PresetList extends ContainerObjectSelectionList<PresetRow> {
        PresetList(int x, int y, int width, int height) {
            // Each row is one card height plus GAP, which leaves a GAP between rows.
            super(TicketPresetPopup.this.minecraft, width, height, y, cardHeight(width) + GAP);
            setX(x);
            // Cards are split into rows of up to three, and the last row may be shorter.
            for (int i = 0; i < cards.size(); i += COLUMNS) {
                addEntry(new PresetRow(cards.subList(i, Math.min(i + COLUMNS, cards.size())),
                        itemHeight - GAP));
            }
        }

        /**
         * Three cards of width 2h plus 8 for the two gaps, e.g. h = 46 gives 284, centred by
         * getRowLeft.
         */
        @Override public int getRowWidth() { return COLUMNS * (itemHeight - GAP) * 2 + 8; }
        @Override public int getRowLeft() { return getX() + (getWidth() - getRowWidth()) / 2; }
        @Override protected int getScrollbarPosition() { return getRight() - 7; }
        /**
         * Left empty so the list draws no row highlight; PreviewButton draws the selection outline
         * instead.
         */
        @Override protected void renderSelection(GuiGraphics g, int y, int width, int height,
                                                 int border, int fill) {}
        /**
         * Maps a card index to its row, e.g. card 4 is in row 1.
         */
        void reveal(int card) { ensureVisible(getEntry(card / COLUMNS)); }
    }

    private static int cardHeight(int listWidth) {
        // Six card heights must fit the list width after subtracting 24 and two gaps, since three
        // cards are each twice as wide as tall. A 326-wide list gives 294 / 6 = 49, clamped to 46,
        // and the floor of 1 keeps the size positive on tiny windows.
        return Math.clamp((listWidth - 24 - 2 * GAP) / 6, 1, MAX_CARD_HEIGHT);
    }

    private final class PresetRow extends ContainerObjectSelectionList.Entry<PresetRow> {
        private final List<PreviewButton> buttons = new ArrayList<>(COLUMNS);

        PresetRow(List<Card> row, int cardHeight) {
            for (Card card : row) buttons.add(new PreviewButton(card, cardHeight * 2, cardHeight));
        }
        @Override public List<PreviewButton> children() { return buttons; }
        @Override public List<PreviewButton> narratables() { return buttons; }
        @Override public void render(GuiGraphics g, int index, int y, int x, int width, int height,
                                     int mouseX, int mouseY, boolean hovered, float partial) {
            for (int i = 0; i < buttons.size(); i++) {
                PreviewButton button = buttons.get(i);
                // Positions are recomputed every frame from the row origin that the list passes
                // in, because scrolling moves rows.
                button.setPosition(x + i * (button.getWidth() + GAP), y);
                button.render(g, mouseX, mouseY, partial);
            }
        }
    }

    private final class PreviewButton extends Button {
        private final Card card;

        PreviewButton(Card card, int width, int height) {
            super(0, 0, width, height, card.name(), b -> {
                // A click only selects the card and refreshes the buttons; applying still needs
                // Apply.
                selected = card;
                updateActions();
            }, DEFAULT_NARRATION);
            this.card = card;
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            ResourceLocation image = TicketPrintTextures.paper(card.face());
            // When no paper texture is returned, only the outline and tooltip are drawn.
            if (image != null) {
                // The whole 64 by 32 texture is scaled into the card's bounds.
                g.blit(image, getX(), getY(), getWidth(), getHeight(), 0f, 0f, 64, 32, 64, 32);
            }
            // The selected card gets one outline colour; a different card focused from the
            // keyboard gets another.
            if (card == selected || isFocused() && minecraft.getLastInputType().isKeyboard()) {
                int outline = card == selected ? -1 : -0x555556;
                g.renderOutline(getX() - 1, getY() - 1, getWidth() + 2, getHeight() + 2, outline);
            }
            if (isHovered()) setTooltipForNextRenderPass(card.name());
        }
    }

    private void begin(Prompt next) {
        // Save works from any tab, while rename and delete need a personal card selected.
        if (next != Prompt.SAVE && !custom()) return;
        // The rebuild removes the grid, so its scroll is kept for when the main layout returns.
        scroll = grid.getScrollAmount();
        prompt = next;
        draftName = next == Prompt.RENAME ? selected.name().getString() : "";
        if (next == Prompt.SAVE) captured = host.sideFace();
        rebuildWidgets();
    }

    private void initPrompt() {
        // Done and Cancel share the bottom row; a delete prompt stops here with no name box.
        confirm = rowButton(0, 2, top + panelHeight - 29, CommonComponents.GUI_DONE, this::confirm);
        rowButton(1, 2, top + panelHeight - 29, CommonComponents.GUI_CANCEL, this::cancelPrompt);
        if (prompt == Prompt.DELETE) return;
        name = addRenderableWidget(new EditBox(font, left + 12, top + 31, panelWidth - 24, 20,
                message("name_label")));
        name.setMaxLength(40);
        name.setValue(draftName);
        name.setHighlightPos(0);
        // A blank name keeps Done disabled; confirm and the Enter handler check the same rule.
        confirm.active = !draftName.isBlank();
        name.setResponder(value -> {
            draftName = value;
            confirm.active = !value.isBlank();
        });
    }

    @Override
    protected void setInitialFocus() {
        if (name != null) setInitialFocus(name);
        else super.setInitialFocus();
    }

    private void confirm() {
        // A delete needs no name; save and rename refuse a blank draft.
        if (prompt != Prompt.DELETE && draftName.isBlank()) return;
        try {
            PersonalTicketPresets.Entry changed = null;
            // The position is taken before the card list is rebuilt, so after a delete the
            // selection stays in place. Deleting index 2 of three cards leaves two, and the clamp
            // selects index 1.
            int previous = cards.indexOf(selected);
            if (prompt == Prompt.SAVE) {
                // New entries are appended, so a saved preset shows up as the last card.
                changed = store.save(draftName, captured);
                personal.add(changed);
            } else if (custom() && prompt == Prompt.RENAME) {
                changed = store.rename(selected.personal(), draftName);
                // The entry is replaced at its old index, which keeps the card order.
                personal.set(personal.indexOf(selected.personal()), changed);
            } else if (custom() && prompt == Prompt.DELETE) {
                store.delete(selected.personal());
                personal.remove(selected.personal());
            } else {
                return;
            }
            // Every successful change ends on the personal tab, even a save started from a
            // built-in tab.
            chooseTab("personal");
            if (!cards.isEmpty()) {
                // A saved or renamed entry is found by its index in personal, which matches its
                // card index because chooseTab builds cards in that order.
                selected = cards.get(changed == null
                        ? Math.clamp(previous, 0, cards.size() - 1)
                        : personal.indexOf(changed));
            }
            ioError = false;
            // cancelPrompt builds a fresh grid, so reveal runs on the new list.
            cancelPrompt();
            if (selected != null) grid.reveal(cards.indexOf(selected));
        } catch (IOException e) {
            failed(e);
        }
    }

    private void failed(IOException e) {
        ioError = true;
        DalteDex.LOGGER.warn("Could not access the player's ticket preset library", e);
    }

    private void cancelPrompt() {
        prompt = Prompt.NONE;
        captured = null;
        rebuildWidgets();
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // GLFW codes for Enter and keypad Enter; the key is consumed even when Done is disabled.
        if (name != null && name.isFocused() && (key == 257 || key == 335)) {
            if (confirm.active) confirm();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    private void dismiss() {
        // Pops only when this popup is the current screen, returning to the workbench layer below.
        if (minecraft.screen == this) minecraft.popGuiLayer();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Escape and the close button leave an open prompt first, and need a second press to
        // dismiss the popup.
        if (prompt == Prompt.NONE) dismiss();
        else cancelPrompt();
    }

    private enum Prompt {
        NONE,
        SAVE,
        RENAME,
        DELETE
    }

    /**
     * personal is null for built-in presets and holds the store entry for the player's own ones.
     */
    private record Card(Component name, TicketFace face, PersonalTicketPresets.Entry personal) {
    }
}

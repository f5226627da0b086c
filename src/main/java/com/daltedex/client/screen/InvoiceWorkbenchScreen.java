/*
 * Client screen for a device menu that edits one ticket template: its name, type, data strip and
 * two-sided 64 by 32 cell artwork. It also runs the press-and-hold mold action on the menu's first
 * two slots. Server snapshots reach acceptSnapshot each tick. Local edits live in palette, pixels
 * and the stored side faces, and dirtiness comes from comparing them with the selected saved
 * template. After a short idle delay a dirty draft is sent as a SAVE_INVOICE action. A single
 * pending field holds the latest sent action until a snapshot with a new session token resolves it
 * or it times out. Layout uses InvoiceWorkbenchArt coordinates scaled into the window, and pointer
 * input is mapped back through localX and localY.
 */
package com.daltedex.client.screen;

import com.daltedex.client.AFNTextInput;
import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.client.render.TicketWatermark;
import com.daltedex.client.screen.InvoiceWorkbenchArt.Box;
import com.daltedex.menu.DeviceMenu;
import com.daltedex.network.device.DeviceActionPayload;
import com.daltedex.network.device.DeviceSnapshotPayload;
import com.daltedex.ticket.InvoiceSettings;
import com.daltedex.ticket.InvoiceTemplates;
import com.daltedex.ticket.TicketDieBehaviour;
import com.daltedex.ticket.TicketFace;
import com.daltedex.ticket.TicketType;
import com.daltedex.ticket.TicketWalletData;
import com.daltedex.trading.counter.TradeCounterBlockEntity;
import com.daltedex.trading.ui.client.TradeItemPicker;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/** Single measured workbench for ticket artwork, preparation state, and the mold button. */
public final class InvoiceWorkbenchScreen extends AbstractContainerScreen<DeviceMenu>
        implements ContainerBoardPointerHost {
    private static final String PREFIX = "gui.create_afn.ticket_workbench.";
    private static final InvoiceWorkbenchArt ART = new InvoiceWorkbenchArt();
    private static final int INK = 0xFF4F4031;
    /**
     * Palette of the blank face; the colour picker's reset value for a swatch comes from the entry
     * at the same index.
     */
    private static final int[] DEFAULT_COLORS = TicketFace.BLANK.palette();
    /**
     * Maximum entries in each side's undo stack; remember drops the oldest once this many are
     * held.
     */
    private static final int UNDO_LIMIT = 32;
    /**
     * Ticks a pending action may wait for its answer before containerTick gives up and shows the
     * timeout status.
     */
    private static final int SAVE_TIMEOUT = 100;
    /**
     * Idle ticks after an edit before containerTick auto-saves; arming the mold or closing the
     * screen skips the wait.
     */
    private static final int AUTO_SAVE_TICKS = 8;
    private static final int MOLD_HEARTBEAT_TICKS = 4; // 200 ms.
    /**
     * Row order of the type dropdown; each entry is both a TicketType id and a translation key
     * suffix.
     */
    private static final List<String> TYPES = List.of("verify", "currency", "future", "free");
    /**
     * Close-dialog boxes in editor-view art coordinates; closeDialog shifts them when only the
     * press view is shown.
     */
    private static final Box CLOSE_DIALOG = new Box(125, 60, 194, 80);
    private static final Box CLOSE_APPLY = new Box(143, 105, 75, 20);
    private static final Box CLOSE_CANCEL = new Box(226, 105, 75, 20);
    private static final int DROPDOWN_ROW_HEIGHT = 16;
    private static final int MAX_BRUSH_SIZE = 8;
    private static final int FORM_LABEL_GAP = 5;
    private static final int FORM_GROUP_GAP = 12;
    private static final Box FORM_STATUS = ART.fields.get("status").box();
    private static final Box TOOL_VIEWPORT = ART.toolViewport;
    private static final int TOOL_STEP = 22;
    private static final List<String> CANVAS_TOOLS = List.of("brush", "fill", "grid", "erase", "shape", "template", "undo");
    /**
     * Rail overflow below the viewport, rounded up to whole tool steps, so scrolling by TOOL_STEP
     * can always reach the last tool; an overflow of 30 becomes 44, and no overflow gives 0, which
     * hides the scrollbar.
     */
    private static final int TOOL_SCROLL_MAX = TOOL_STEP * Math.ceilDiv(Math.max(0,
            ART.buttons.get("undo").box().bottom() - TOOL_VIEWPORT.bottom()), TOOL_STEP);
    private static final TicketCanvasShape[] SHAPES = TicketCanvasShape.values();
    /**
     * Canvas zoom runs from 1 to this value, and each scroll notch multiplies it by 1.25.
     */
    private static final double MAX_CANVAS_ZOOM = 8;

    /**
     * Undo stacks for each side of the ticket, newest first; undoHistory picks the one for the
     * side being edited.
     */
    private final ArrayDeque<TicketFace> frontUndo = new ArrayDeque<>();
    private final ArrayDeque<TicketFace> backUndo = new ArrayDeque<>();
    /**
     * Unsaved drafts keyed by template id, so switching templates on the server does not lose
     * local edits to the previous one.
     */
    private final HashMap<Integer, Draft> drafts = new HashMap<>();
    private final InvoiceDataStrip dataStrip = new InvoiceDataStrip(this, ART);
    /**
     * Work queue for the flood fill, sized to the whole 64 by 32 grid; the visited set keeps each
     * cell from being queued twice, so it cannot overflow.
     */
    private final int[] fillCells = new int[2048];
    private final java.util.BitSet fillVisited = new java.util.BitSet(fillCells.length);

    /**
     * Bounding box of the last flood-fill region in cells; putInk and applyFace clear it so a
     * stale region is never reused.
     */
    private Box fillBounds;
    private int fillCellCount;
    private int[] palette;
    /**
     * Cell inks of the side being edited, two cells per byte, each a 4-bit palette index.
     */
    private byte[] pixels;
    private TicketFace frontArtwork = TicketFace.BLANK;
    private TicketFace backArtwork = TicketFace.BLANK;
    /**
     * Last snapshot handled by acceptSnapshot; pending actions and mold packets are built against
     * its token and revision.
     */
    private DeviceSnapshotPayload seenSnapshot;
    private TicketWatermark.Layout watermarkLayout;
    private boolean watermark;
    private boolean editBack;
    private boolean showGrid;

    private TicketType ticketType;
    private String ticketName;
    /**
     * Bumped by every restoreTemplate so a goods picker opened earlier can tell that the form it
     * targets was replaced.
     */
    private int templateGeneration;
    private Box nameField;
    private Box typeField;
    private Box typeLabel;
    private SelectableEditBox nameBox;
    private BridgeColorPickerOverlay colorPicker;

    private Tool tool = Tool.BRUSH;
    /**
     * Tool whose size strip is shown next to its rail button; sizingTool pins it while the strip
     * is being dragged.
     */
    private Tool brushPopup;
    private Tool sizingTool;
    private TicketCanvasShape shape = TicketCanvasShape.LINE;
    private final java.util.BitSet shapeCells = new java.util.BitSet(2048);
    /**
     * Cell where a shape drag began, or -1 when no shape is in progress; many input paths check it
     * to avoid interrupting a shape.
     */
    private int shapeStart = -1;
    private int shapeEnd = -1;
    private boolean shapePopup;
    private int toolScroll;
    private int brushSize = 1;
    private int eraserSize = 1;
    /**
     * Zoom factor and pan offsets of the paper view in art units; pan stays between the paper size
     * times (1 - zoom) and 0.
     */
    private double canvasZoom = 1;
    private double canvasPanX;
    private double canvasPanY;
    /**
     * Unrounded art-space pointer, stored in render so background drawing sees the exact position
     * instead of the floored board coordinates.
     */
    private double canvasPointerX;
    private double canvasPointerY;
    private boolean panningCanvas;
    /**
     * Selected palette index; ink 0 is treated as empty paper by drawing and by the eraser.
     */
    private int color = 2;
    private boolean moldArmed;
    /**
     * True once MAKE_TICKET_DIE has been sent; stopMold sends CANCEL_MOLD only in that case.
     */
    private boolean moldStarted;
    private int nextMoldPulse;
    /**
     * Cell the brush last painted, or -1 after leaving the canvas, so the next drag does not draw
     * a line across the gap.
     */
    private int lastCell = -1;
    private boolean painting;
    /**
     * Set once a stroke has pushed its undo entry, so a whole drag undoes as one step.
     */
    private boolean undoCaptured;
    /**
     * Set by a press on the close button; the screen closes only if the release also lands on it.
     */
    private boolean closeArmed;
    /**
     * Action sent to the server and not yet answered; while it is set no new save is sent.
     */
    private DeviceActionPayload pending;
    private int saveTicks;
    /**
     * Countdown to the next auto-save; edited resets it, and a timeout sets a longer retry delay.
     */
    private int autoSaveDelay;
    private boolean closeAfterSave;
    private boolean invalidDraft;
    private FormStatus status = FormStatus.SAVED;

    private Popup popup = Popup.NONE;
    private View view = View.FULL;
    private boolean compact;
    private float scale = 1;
    private float artLeft;
    private float artTop;

    /**
     * Sets the art size before init runs and loads the selected template from the initial
     * snapshot. Font is still unset here, so refreshWatermark and refreshFields skip their work.
     */
    public InvoiceWorkbenchScreen(
            DeviceMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        imageWidth = 672;
        imageHeight = 360;
        seenSnapshot = menu.snapshot();
        restoreTemplate();
    }

    public boolean isFor(DeviceSnapshotPayload update) {
        return menu.isFor(update);
    }

    /** Applies every server-owned snapshot without discarding local artwork edits. */
    public void acceptSnapshot(DeviceSnapshotPayload update) {
        // A snapshot already handled (same object) or one meant for another device is ignored.
        if (update == seenSnapshot || !isFor(update)) return;
        DeviceSnapshotPayload previous = seenSnapshot;
        int previousId = previous.invoiceTemplates().selectedId();
        // Stash or clear the draft of the template that was selected before this update, judged
        // against the snapshot seen so far.
        boolean hadDraft = dirty();
        if (hadDraft) {
            drafts.put(previousId, new Draft(ticketName, dataStrip.state(), face(), ticketType));
        } else {
            drafts.remove(previousId);
        }
        // A pending action is settled by the first snapshot whose session token differs from the
        // one it was sent against.
        if (pending != null && update.sessionToken() != previous.sessionToken()) {
            switch (pending.action()) {
                case SAVE_INVOICE -> {
                    // Saved only if the server now holds exactly the settings that were sent for
                    // that template.
                    boolean saved = update.invoiceTemplates().settings(pending.invoiceTemplateId())
                            .filter(pending.invoiceSettings()::equals).isPresent();
                    // The local draft still equals the settings that were sent.
                    boolean untouched = matches(pending.invoiceSettings());
                    if (saved && untouched) drafts.remove(pending.invoiceTemplateId());
                    // Not stored, revision unchanged and draft unchanged means the server refused
                    // this draft; it is flagged invalid so auto-save stops retrying it, and a
                    // close waiting on it turns into the confirm dialog.
                    if (!saved && update.invoiceRevision() == previous.invoiceRevision()
                            && untouched) {
                        invalidDraft = true;
                        if (closeAfterSave) {
                            closeAfterSave = false;
                            setPopup(Popup.CLOSE);
                        }
                    }
                    status = saved ? FormStatus.SAVED : FormStatus.CHANGED;
                }
                // Recovery succeeded when the server's selected template became the one requested.
                case RECOVER_INVOICE -> status = update.invoiceTemplates().selectedId()
                        == pending.invoiceTemplateId() ? FormStatus.SAVED : FormStatus.CHANGED;
                default -> status = FormStatus.SAVED;
            }
            pending = null;
        } else if (update.invoiceRevision() != previous.invoiceRevision() && hadDraft) {
            status = FormStatus.CHANGED;
        }
        // Keep the menu's copy in step when the update came from elsewhere, so later
        // menu.snapshot() reads agree with seenSnapshot.
        if (update != menu.snapshot()) menu.updateSnapshot(update);
        seenSnapshot = update;
        // Undo history and error state belong to a template, so they reset when the server selects
        // a different one.
        boolean selectedChanged = previousId != update.invoiceTemplates().selectedId();
        if (selectedChanged) {
            frontUndo.clear();
            backUndo.clear();
            invalidDraft = false;
            status = FormStatus.SAVED;
        }
        // Reload when the selection changed, or when the form was clean before this update but no
        // longer matches the new saved template; a clean form thus follows server changes while a
        // dirty one keeps its edits.
        if (selectedChanged || (!drafts.containsKey(previousId)
                && !matches(savedTemplate()))) {
            restoreTemplate();
            // The strip inputs exist only after init, so they are rebuilt only when nameBox shows
            // init has run.
            if (nameBox != null) dataStrip.rebuild();
        }
        refreshFields();
        refreshWatermark();
    }

    /**
     * Settings of the selected template, or InvoiceSettings.DEFAULT when the snapshot has none for
     * that id.
     */
    private InvoiceSettings savedTemplate() {
        InvoiceTemplates saved = seenSnapshot.invoiceTemplates();
        return saved.settings(saved.selectedId()).orElse(InvoiceSettings.DEFAULT);
    }

    /**
     * Loads name, type, data and both faces from the stored draft if there is one, otherwise from
     * the saved template, then shows the side chosen by editBack.
     */
    private void restoreTemplate() {
        templateGeneration++;
        InvoiceSettings saved = savedTemplate();
        Draft draft = drafts.get(seenSnapshot.invoiceTemplates().selectedId());
        ticketType = draft == null ? saved.type() : draft.type();
        ticketName = draft == null ? saved.name() : draft.name();
        dataStrip.restore(ticketType, saved, draft == null ? null : draft.data());
        TicketFace face = draft == null ? saved.face() : draft.face();
        frontArtwork = face.front();
        backArtwork = face.back();
        applyFace(editBack ? backArtwork : frontArtwork);
    }

    @Override
    protected void init() {
        super.init();
        acceptSnapshot(menu.snapshot());
        refreshWatermark();
        float fullScale = fit(View.FULL);
        // Compact mode starts when the full view would draw under one device pixel per art pixel;
        // the screen then shows the editor or the press alone and offers a toggle.
        compact = fullScale * minecraft.getWindow().getGuiScale() < 1;
        if (!compact) {
            view = View.FULL;
        } else if (view == View.FULL) {
            view = View.EDITOR;
        }
        placeView();
        placeForm();
        InvoiceWorkbenchArt.Field nameArt = ART.fields.get("name");
        // The text area keeps the same left and right margins inside the name field that the art
        // gives it inside the art field box.
        Box nameDraw = nameArt.text()
                .atX(nameField.x() + nameArt.text().x() - nameArt.box().x())
                .withWidth(nameField.width() - (nameArt.box().width() - nameArt.text().width()));
        nameBox = addRenderableWidget(input(nameDraw, message("name_label"), 64));
        nameBox.setHint(Component.translatable(PREFIX + "blank").withColor(0xFF867155));
        // The field is resized on every change, since placeForm sizes it to the entered text.
        nameBox.setResponder(value -> {
            if (!ticketName.equals(value)) {
                ticketName = value;
                placeForm();
                edited();
            }
        });
        dataStrip.rebuild();
        refreshFields();
    }

    /**
     * Centres a single-line box of font height inside bounds, converting art offsets to screen
     * positions with leftPos and topPos.
     */
    SelectableEditBox input(Box bounds, Component narration, int limit) {
        SelectableEditBox box = new SelectableEditBox(font, leftPos + bounds.x(),
                topPos + bounds.y() + (bounds.height() - font.lineHeight) / 2,
                bounds.width(), font.lineHeight, narration);
        box.setBordered(false);
        box.setTextShadow(false);
        box.setMaxLength(limit);
        box.setTextColor(INK);
        box.setTextColorUneditable(INK);
        return box;
    }

    Font stripFont() {
        return font;
    }

    int stripLeft() {
        return leftPos;
    }

    int stripTop() {
        return topPos;
    }

    /**
     * Added with addWidget rather than addRenderableWidget, so these boxes take input while the
     * strip does its own drawing in dataStrip.draw.
     */
    void addStripInput(SelectableEditBox box) {
        addWidget(box);
    }

    void removeStripInputs(List<SelectableEditBox> boxes) {
        // Focus is dropped first so the screen does not keep a focused widget that was removed.
        if (boxes.contains(getFocused())) unfocus();
        boxes.forEach(super::removeWidget);
    }

    private void refreshFields() {
        // nameBox is null until init, and then there is nothing to refresh.
        if (nameBox == null) return;
        nameBox.visible = view.editor;
        nameBox.setEditable(editable());
        nameBox.setValue(ticketName);
        placeForm();
        dataStrip.available(view.editor, editable());
    }

    /**
     * Lays out the owner-name watermark to fit a fixed fraction of the canvas; renderPaper draws
     * it only when the side has its watermark flag.
     */
    private void refreshWatermark() {
        if (font == null) return;
        watermarkLayout = TicketWatermark.layout(font,
                menu.snapshot().ownerName(),
                ART.canvas.width() * 23.5f / 32,
                ART.canvas.height() * 2.5f / 16);
    }

    /**
     * Largest scale that fits the view's art box in the window with 4 pixels of margin on each
     * side, floored at 0.01 so later divisions by scale stay finite.
     */
    private float fit(View target) {
        Box source = ART.views.get(target.key);
        return Math.max(0.01f, Math.min((width - 8f) / source.width(),
                (height - 8f) / source.height()));
    }

    /**
     * When the scale covers at least one device pixel it is snapped down to whole device pixels; a
     * fit of 1.3 at GUI scale 2 gives 2.6, floored to 2, so scale 1.0. The origin is rounded to a
     * device pixel so the art stays sharp.
     */
    private void placeView() {
        Box source = ART.views.get(view.key);
        double guiScale = minecraft.getWindow().getGuiScale();
        scale = fit(view);
        if (scale * guiScale >= 1) scale = (float) (Math.floor(scale * guiScale) / guiScale);
        artLeft = (float) (Math.round((width - source.width() * scale) * guiScale / 2) / guiScale)
                - source.x() * scale;
        artTop = (float) (Math.round((height - source.height() * scale) * guiScale / 2) / guiScale)
                - source.y() * scale;
        leftPos = Math.round(artLeft);
        topPos = Math.round(artTop);
    }

    /**
     * Right-aligns the type control and its label against the frequency label, then sizes the name
     * field to its text between 28 art pixels and the room left before the type group.
     */
    private void placeForm() {
        Box frequency = ART.labels.get("frequency_label").box();
        Box typeArt = ART.fields.get("type").box();
        Box typeLabelArt = ART.labels.get("type_label").box();
        Box nameArt = ART.fields.get("name").box();
        int frequencyWidth = font.width(fitted(message("frequency_label").getString(),
                frequency.width() - 2));
        int typeLabelWidth = font.width(fitted(message("type_label").getString(),
                typeLabelArt.width() - 2));
        // The control grows with the selected type's label plus room for the caret, within 30 and
        // the art field's width.
        int controlWidth = Math.clamp(
                font.width(message(ticketType.id())) + 24, 30, typeArt.width());
        int typeLeft = frequency.right() - frequencyWidth - FORM_GROUP_GAP - controlWidth;
        typeField = typeArt.atX(typeLeft).withWidth(controlWidth);
        typeLabel = typeLabelArt.atX(typeField.x() - FORM_LABEL_GAP - typeLabelArt.width());
        int typeGroupLeft = typeLabel.right() - typeLabelWidth - FORM_GROUP_GAP;
        Box nameLabel = ART.labels.get("name_label").box();
        int nameText = font.width(message("name_label"));
        int nameLeft = nameLabel.x() + Math.min(nameText, nameLabel.width()) + FORM_LABEL_GAP;
        int sample = ticketName.isEmpty()
                ? font.width(message("blank"))
                : font.width(ticketName);
        nameField = nameArt.atX(nameLeft).withWidth(Math.clamp(
                sample + 14, 28,
                typeGroupLeft - nameLeft));
        if (nameBox != null) {
            nameBox.setX(leftPos + nameLeft + 5);
            resizeInput(nameBox, nameField.width() - 10);
        }
    }

    /**
     * Returns early when nothing changed; otherwise the cursor is parked at 0 and restored so its
     * placement is computed again for the new width with the same index.
     */
    static void resizeInput(SelectableEditBox box, int width) {
        if (box.getWidth() == width) return;
        int cursor = box.getCursorPosition();
        box.setWidth(width);
        box.setCursorPosition(0);
        box.setCursorPosition(cursor);
    }

    /**
     * Stops a running mold first; rebuildWidgets runs init again, which lays out the new view.
     */
    private void switchView() {
        stopMold();
        view = view == View.PRESS ? View.EDITOR : View.PRESS;
        rebuildWidgets();
    }

    /**
     * Art is drawn through a pose that maps art space to screen space. Children get floored board
     * coordinates, the colour picker draws over everything in screen space, and tooltips show only
     * when no popup or picker is open.
     */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(g);
        g.pose().pushPose();
        g.pose().translate(artLeft, artTop, 0);
        g.pose().scale(scale, scale, 1);
        g.pose().translate(-leftPos, -topPos, 0);
        // Stored before super.render so renderBg gets the exact pointer instead of the floored
        // one.
        canvasPointerX = localX(mouseX);
        canvasPointerY = localY(mouseY);
        super.render(g, (int) Math.floor(afnBoardPointerX(mouseX)),
                        (int) Math.floor(afnBoardPointerY(mouseY)),
                        partialTick);
        g.pose().popPose();
        if (colorPicker != null) {
            colorPicker.render(g, font, width, height, mouseX, mouseY);
            closeColorPickerIfFinished();
        } else if (popup == Popup.NONE) {
            renderTooltip(g, mouseX, mouseY);
            Component canvasTip = canvasToolTooltip(localX(mouseX), localY(mouseY));
            Component tooltip = canvasTip != null ? canvasTip
                    : dataStrip.tooltip(localX(mouseX), localY(mouseY));
            // Tool and strip tooltips stay hidden while an item is carried on the cursor.
            if (tooltip != null && menu.getCarried().isEmpty()) {
                g.renderTooltip(font, tooltip, mouseX, mouseY);
            }
        }
    }

    @Override
    protected void renderTooltip(GuiGraphics g, int mouseX, int mouseY) {
        if (hoveredSlot == null
                || hoveredSlot.index != 0
                        && hoveredSlot.index != 1) {
            super.renderTooltip(g, mouseX, mouseY);
        }
    }

    // Draws only the workbench art in place of the default screen background.
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBg(g, partialTick, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.pose().pushPose();
        g.pose().translate(leftPos, topPos, 0);
        double local_x = mouseX - leftPos;
        double local_y = mouseY - topPos;

        ART.backing(g, view.key);
        // Popup state follows the pointer every frame, so hover alone opens and closes the shape
        // and size menus.
        updateBrushPopup(canvasPointerX, canvasPointerY);
        if (view.editor) {
            ART.platen(g);
            ART.texture(g, "form", ART.panels.get("form"));
            renderCanvas(g);
            renderSwatches(g);
            renderFormStatus(g, local_x, local_y);
        }
        if (view.press) {
            ART.texture(g, "press", ART.panels.get("press"));
            ART.texture(g, "bag", ART.panels.get("bag"));
            renderMold(g, local_x, local_y);
        }

        // The material and die slots are left out here because renderMold draws them with its own
        // frame.
        ART.slots.forEach((name, slot) -> {
            if (visible(slot.box())
                    && !name.equals("material")
                    && !name.equals("die")) {
                ART.sprite(g, slot.sprite(), slot.box());
            }
        });
        // Status and data labels are drawn by renderFormStatus and the data strip; the type label
        // uses the box placeForm computed.
        ART.labels.values().forEach(label -> {
            if (label.translation().equals("gui.create_afn.ticket_workbench.status_label")
                    || label.translation().equals("gui.create_afn.ticket_workbench.data_label")) return;
            if (visible(label.box())) alignedText(g,
                    Component.translatable(label.translation()),
                    label.translation().equals("gui.create_afn.ticket_workbench.type_label")
                            ? typeLabel : label.box(),
                    label.alignment(), label.color());
        });

        if (view.editor) {
            text(g, message(ticketType.id()),
                    typeField.atX(typeField.x() + 5)
                            .withWidth(typeField.width() - 18),
                    false, INK);
            ART.sprite(g, "caret", new Box(typeField.right() - 12,
                    typeField.y() + 8, 7, 5));
            dataStrip.draw(g, local_x, local_y, partialTick);
        }
        // Canvas tools are drawn by renderToolRail inside the scrolling viewport, so only the
        // fixed buttons are drawn here.
        ART.buttons.forEach((key, button) -> {
            if (!CANVAS_TOOLS.contains(key) && visible(button.box())) {
                renderButton(g, key, button, button.box(), local_x, local_y);
            }
        });
        if (view.editor) renderToolRail(g, local_x, local_y);
        if (brushPopup != null) renderBrushSize(g, canvasPointerX, canvasPointerY);
        if (shapePopup) renderShapeMenu(g, local_x, local_y);

        if (compact) {
            Box toggle = view.press ? ART.mold.moldToggle() : ART.mold.editorToggle();
            compactButton(g, toggle, message(view.press ? "show_editor" : "show_press"),
                    toggle.contains(local_x, local_y));
        }
        Box close = ART.close.get(view.key);
        // The close sprite shows pressed only while a press that started on it is held and the
        // pointer is still over it.
        String closeState = !close.contains(local_x, local_y) ? "normal"
                : closeArmed ? "pressed" : "hover";
        ART.sprite(g, "close_" + closeState, close);
        g.pose().popPose();
    }

    /**
     * Draws only tools that sit entirely inside the viewport, clipped to it. Hover is passed only
     * while the pointer is inside the viewport, so a tool scrolled under another area cannot light
     * up.
     */
    private void renderToolRail(GuiGraphics g, double x, double y) {
        boolean inside = TOOL_VIEWPORT.contains(x, y);
        clip(g, TOOL_VIEWPORT);
        for (String key : CANVAS_TOOLS) {
            Box box = toolBounds(key);
            if (toolIsVisible(box)) {
                renderButton(g, key, ART.buttons.get(key), box,
                        inside ? x : -1, inside ? y : -1);
            }
        }
        g.disableScissor();
        if (TOOL_SCROLL_MAX == 0) return;
        int trackX = TOOL_VIEWPORT.right() + 1;
        int trackHeight = TOOL_VIEWPORT.height();
        // The thumb shrinks with the overflow; a 100-pixel track with a scroll maximum of 44 gives
        // a thumb of 10000 / 144 = 69 pixels, which moves over the other 31 pixels as toolScroll
        // goes from 0 to 44.
        int thumbHeight = trackHeight * trackHeight
                / (trackHeight + TOOL_SCROLL_MAX);
        int thumbY = TOOL_VIEWPORT.y()
                + (trackHeight - thumbHeight) * toolScroll / TOOL_SCROLL_MAX;
        g.fill(trackX, TOOL_VIEWPORT.y(), trackX + 1,
                TOOL_VIEWPORT.bottom(), 0xFF48483C);
        g.fill(trackX, thumbY, trackX + 1, thumbY + thumbHeight,
                ART.toolRail.contains(x, y) ? 0xFFCAB483 : 0xFF988A6E);
    }

    /**
     * When older designs exist a cycle button takes the right end of the status row and the
     * message is shortened to the space left.
     */
    private void renderFormStatus(GuiGraphics g, double x, double y) {
        Box row = FORM_STATUS;
        Box legacyButton = legacyDesignButton();
        if (hasLegacyDesigns()) {
            compactButton(g, legacyButton, Component.translatable(
                            PREFIX + "legacy_design",
                            currentDesignIndex() + 1,
                            seenSnapshot.invoiceTemplates().plates().size()),
                    legacyButton.contains(x, y));
            row = new Box(row.x(), row.y(),
                    legacyButton.x() - row.x() - 6, row.height());
        }
        // Conditions outrank the stored status in this order: design still loading, invalid draft,
        // then write access missing.
        FormStatus shown = status;
        if (savedDesignUnavailable()) {
            shown = FormStatus.LOADING;
        } else if (invalidDraft) {
            shown = FormStatus.INVALID;
        } else if (!menu.snapshot().canWrite()) {
            shown = FormStatus.READ_ONLY;
        }
        g.fill(row.x(), row.y() - 3, row.right(), row.y() - 2, 0xFFBAA785);
        int glyph = switch (shown) {
            case INVALID, TIMEOUT, CHANGED, IMPORT_INVALID -> 47;
            case LOADING, SAVING -> 35;
            case SAVED, PASTED, COPIED -> 23;
            case READ_ONLY -> 59;
        };
        ART.gaugeSprite(g, new Box(row.x(),
                row.y() + (row.height() - 8) / 2, 8, 8), glyph, 23);
        text(g, message(shown.key), new Box(row.x() + 11, row.y(),
                        row.width() - 16, row.height()), false,
                shown.error ? 0xFF8A3F2E : INK);
    }

    /**
     * Rightmost 100 art pixels of the status row.
     */
    private Box legacyDesignButton() {
        return new Box(FORM_STATUS.right() - 100, FORM_STATUS.y(), 100, FORM_STATUS.height());
    }

    /**
     * Button state, in priority order: pressed while held, disabled when it cannot be armed, then
     * hover or normal. A reason from moldStatus is shown beneath it.
     */
    private void renderMold(GuiGraphics g, double x, double y) {
        InvoiceWorkbenchArt.MoldConversion mold = ART.mold;
        String disabledReason = moldStatus();
        boolean ready = canArmMold() && !invalidDraft;
        Box button = mold.button();
        String state = moldArmed ? "pressed"
                : !ready ? "disabled" : button.contains(x, y) ? "hover" : "normal";
        ART.moldSprite(g, button, mold.states().get(state));
        drawMoldSlot(g, "material", 0);
        drawMoldSlot(g, "die", 1);
        drawMoldProgress(g, mold.progress(), menu.moldProgress());

        text(g, Component.translatable(mold.translation()), button, true,
                !ready && !moldArmed ? 0xFF837460 : INK);
        if (disabledReason != null) {
            text(g, message(disabledReason), mold.status(), true,
                    invalidDraft ? 0xFF893E2D : INK);
        }
    }

    private void drawMoldSlot(GuiGraphics g, String artName, int index) {
        Box slot = ART.slots.get(artName).box();
        g.fill(slot.x() - 2, slot.y() - 2, slot.right() + 2,
                slot.bottom() + 2, 0xFF5E685B);
        g.fill(slot.x() - 1, slot.y() - 2, slot.right() + 1,
                slot.bottom() + 1, 0xFF28322C);
        g.fill(slot.x(), slot.y(), slot.right(), slot.bottom(), 0xFF39463E);
        if (!menu.getSlot(index).hasItem()) {
            ART.moldSprite(g, new Box(slot.x() + 1, slot.y() + 1, 16, 16),
                    ART.mold.emptyDieIcon());
        }
    }

    /**
     * Progress is clamped to 0..200 and scaled to a 96-pixel bar; progress 100 gives 48 pixels,
     * and 0 draws no bar.
     */
    private static void drawMoldProgress(GuiGraphics g, Box bounds, int progress) {
        ART.gaugeSprite(g, bounds, 0, 0);
        int width = Math.clamp(progress, 0, 200) * 96
                / 200;
        if (width > 0) {
            ART.gaugeSprite(g, new Box(bounds.x() + 8, bounds.y() + 5,
                    width, 4), 0, 17);
        }
    }

    /**
     * The mold can start only with write access, a ready credential, a loaded design, an empty
     * second slot and a die item in the first slot.
     */
    private boolean canArmMold() {
        return menu.snapshot().canWrite()
                && seenSnapshot.credentialReady()
                && !savedDesignUnavailable()
                && !menu.getSlot(1).hasItem()
                && TicketDieBehaviour.isDie(menu.getSlot(0).getItem());
    }

    /**
     * Returns the translation key suffix explaining why the mold cannot run, or null. No reason is
     * shown while it runs or once the output slot holds an item, and the editor view suppresses
     * reasons that the form status already covers.
     */
    private String moldStatus() {
        if (moldStarted || menu.getSlot(1).hasItem()) return null;
        if (!menu.snapshot().canWrite()) return view.editor ? null : "mold_read_only";
        if (!seenSnapshot.credentialReady()) return "no_credential";
        ItemStack material = menu.getSlot(0).getItem();
        if (material.isEmpty()) return "insert_stock";
        if (!TicketDieBehaviour.isDie(material)) return "need_stock";
        if (view.editor) return null;
        if (invalidDraft) return "invalid_data";
        return pending == null && !dirty() && !savedDesignUnavailable() ? null : "save_first";
    }

    private boolean savedDesignUnavailable() {
        return seenSnapshot.invoiceTemplates().plates().isEmpty();
    }

    private boolean hasLegacyDesigns() {
        return seenSnapshot.invoiceTemplates().plates().size() > 1;
    }

    /**
     * Position of the selected template among the plates, or 0 when it is not listed.
     */
    private int currentDesignIndex() {
        InvoiceTemplates templates = seenSnapshot.invoiceTemplates();
        for (int i = 0; i < templates.plates().size(); i++) {
            if (templates.plates().get(i).id() == templates.selectedId()) return i;
        }
        return 0;
    }

    /**
     * At zoom 1 the paper draws directly. Otherwise the paper is clipped and drawn through a pan
     * and zoom transform, and the try blocks restore the pose and scissor even if drawing throws.
     */
    private void renderCanvas(GuiGraphics g) {
        Box bounds = ART.paper;
        if (canvasZoom == 1) {
            renderPaper(g);
            renderBrushOutline(g);
            return;
        }
        clip(g, bounds);
        try {
            g.pose().pushPose();
            try {
                g.pose().translate(bounds.x() + canvasPanX, bounds.y() + canvasPanY, 0);
                g.pose().scale((float) canvasZoom, (float) canvasZoom, 1);
                g.pose().translate(-bounds.x(), -bounds.y(), 0);
                renderPaper(g);
            } finally {
                g.pose().popPose();
            }
            renderBrushOutline(g);
        } finally {
            g.disableScissor();
        }
    }

    /**
     * Converts an art box into a screen scissor, rounding outward so edge pixels are kept.
     */
    void clip(GuiGraphics g, Box bounds) {
        g.enableScissor((int) Math.floor(artLeft + bounds.x() * scale),
                (int) Math.floor(artTop + bounds.y() * scale),
                (int) Math.ceil(artLeft + bounds.right() * scale),
                (int) Math.ceil(artTop + bounds.bottom() * scale));
    }

    /**
     * No outline while any menu, picker, drag or shape is active, or while the pointer is over the
     * size strip.
     */
    private void renderBrushOutline(GuiGraphics g) {
        if (!editable() || popup != Popup.NONE || colorPicker != null
                || panningCanvas || sizingTool != null || shapePopup
                || shapeStart >= 0
                || brushPopup != null && brushSizeBox(brushPopup)
                        .contains(canvasPointerX, canvasPointerY)) return;
        int center = cellAt(canvasPointerX, canvasPointerY);
        if (center < 0) return;
        // The fill tool outlines the whole region it would fill, the shape tool a single cell, and
        // the brush or eraser its footprint.
        Box cells = switch (tool) {
            case FILL -> findFillRegion(center);
            case SHAPE -> new Box(center % 64,
                    center / 64, 1, 1);
            default -> brushBounds(center);
        };
        Box paper = ART.paper;
        Box drawing = ART.canvas;
        int cellWidth = drawing.width() / 64;
        int cellHeight = drawing.height() / 32;
        // The outline is drawn outside the zoom pose, so the pan and zoom are applied to the grid
        // origin here by hand.
        double gridX = paper.x() + canvasPanX
                + (drawing.x() - paper.x()) * canvasZoom;
        double gridY = paper.y() + canvasPanY
                + (drawing.y() - paper.y()) * canvasZoom;
        int left = (int) Math.round(
                gridX + cells.x() * cellWidth * canvasZoom);
        int top = (int) Math.round(
                gridY + cells.y() * cellHeight * canvasZoom);
        int right = (int) Math.round(
                gridX + cells.right() * cellWidth * canvasZoom);
        int bottom = (int) Math.round(
                gridY + cells.bottom() * cellHeight * canvasZoom);
        // Dark outer and light inner outline so the marker shows on any ink.
        g.renderOutline(left - 1, top - 1, right - left + 2,
                bottom - top + 2, 0xFF27241D);
        g.renderOutline(left, top, right - left, bottom - top, 0xFFF9EBC8);
    }

    /**
     * Inks are drawn as horizontal runs of equal adjacent cells, one fill per run instead of one
     * per cell. Cells in the outer rows and columns stretch to the paper edge, so edge ink reaches
     * the rounded paper border.
     */
    private void renderPaper(GuiGraphics g) {
        ART.texture(g, "paper", ART.paper);
        Box drawing = ART.canvas;
        int cellWidth = drawing.width() / 64;
        int cellHeight = drawing.height() / 32;
        for (int row = 0; row < 32; row++) {
            int y = row == 0 ? ART.paper.y() : drawing.y() + row * cellHeight;
            int bottom = row + 1 == 32
                    ? ART.paper.bottom()
                    : drawing.y() + (row + 1) * cellHeight;
            for (int column = 0; column < 64;) {
                // previewInk puts an in-progress shape on screen without writing it to pixels.
                int ink = previewInk(row * 64 + column);
                int end = column + 1;
                while (end < 64
                        && previewInk(row * 64 + end) == ink) {
                    end++;
                }
                // Ink 0 is bare paper, so those runs draw nothing.
                if (ink != 0) {
                    int left = column == 0 ? ART.paper.x()
                            : drawing.x() + column * cellWidth;
                    int right = end == 64 ? ART.paper.right()
                            : drawing.x() + end * cellWidth;
                    renderInkRun(g, left, y, right, bottom, palette[ink]);
                }
                column = end;
            }
        }
        // The watermark is right-aligned at a fixed point of the canvas and scaled by its layout.
        if (watermark && watermarkLayout != null
                && !watermarkLayout.text().isEmpty()) {
            float watermarkScale = watermarkLayout.scale();
            float right = drawing.x()
                    + drawing.width() * 25.5f / 32;
            float bottom = drawing.y()
                    + drawing.height() * 13.65f / 16;
            g.pose().pushPose();
            g.pose().translate(right - watermarkLayout.width() * watermarkScale,
                    bottom - font.lineHeight * watermarkScale / 2, 0);
            g.pose().scale(watermarkScale, watermarkScale, 1);
            g.drawString(font, watermarkLayout.text(), 0, 0,
                    0x945A4936, false);
            g.pose().popPose();
        }
        // Grid lines sit at each interior cell border, 63 vertical and 31 horizontal.
        if (showGrid) {
            for (int column = 1; column < 64; column++) {
                int x = drawing.x() + column * cellWidth;
                g.fill(x, drawing.y(), x + 1, drawing.bottom(), 0x56534C3D);
            }
            for (int row = 1; row < 32; row++) {
                int y = drawing.y() + row * cellHeight;
                g.fill(drawing.x(), y, drawing.right(), y + 1, 0x56534C3D);
            }
        }
    }

    private void renderInkRun(GuiGraphics g, int left, int top, int right, int bottom, int color) {
        Box paper = ART.paper;
        // Runs clear of the paper's rounded corners fill in one call; the rest follow the inset row by row.
        if (top >= paper.y() + 3 && bottom <= paper.bottom() - 3
                || left >= paper.x() + 3 && right <= paper.right() - 3) {
            g.fill(left, top, right, bottom, color);
            return;
        }
        // Near the rounded corners, rows that share the same inset are merged into one fill,
        // clipped to the paper's inset at that height.
        for (int row = top; row < bottom;) {
            int inset = ART.paperInset(row);
            int end = row + 1;
            while (end < bottom && ART.paperInset(end) == inset) end++;
            g.fill(Math.max(left, paper.x() + inset), row,
                    Math.min(right, paper.right() - inset), end, color);
            row = end;
        }
    }

    /**
     * Each swatch is a light frame with a dark inner border around its palette colour; the
     * selected one gets a bright outline.
     */
    private void renderSwatches(GuiGraphics g) {
        for (int i = 0; i < ART.swatches.length; i++) {
            Box bounds = ART.swatches[i];
            g.fill(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), 0xFFC4A67C);
            g.fill(bounds.x(), bounds.y(), bounds.right() - 1, bounds.bottom() - 1, 0xFF50483B);
            g.fill(bounds.x() + 2, bounds.y() + 2, bounds.right() - 2, bounds.bottom() - 2, palette[i]);
            if (color == i) {
                g.renderOutline(bounds.x() - 1, bounds.y() - 1,
                        bounds.width() + 2, bounds.height() + 2, 0xFFFFEEC0);
            }
        }
    }

    /**
     * Chooses a sprite state, then centres the icon and label as a group. A label too wide for the
     * button shrinks to fit, never grows, and the shape and grid buttons get drawn icons.
     */
    private void renderButton(GuiGraphics g, String key, InvoiceWorkbenchArt.Button art,
                              Box bounds, double x, double y) {
        boolean enabled = enabled(key);
        // Selected covers the current tool, the grid when shown and the side button while the back
        // is being edited.
        boolean active = tool.key.equals(key)
                || key.equals("grid") && showGrid
                || key.equals("engrave_side") && editBack;
        String state = !enabled ? "disabled"
                : active ? "selected" : bounds.contains(x, y) ? "hover" : "normal";
        ART.sprite(g, art.style() + "_" + state, bounds);
        int iconSize = art.iconSize();
        Component label = key.equals("engrave_side")
                ? message(editBack ? "engrave_front" : "engrave_back")
                : art.withText() ? Component.translatable(art.translation()) : Component.empty();
        int labelWidth = font.width(label);
        int gap = iconSize > 0 && labelWidth > 0 ? 4 : 0;
        // A 60-wide button without an icon and a 70-wide label gives a scale of (60 - 8) / 70,
        // about 0.74.
        float labelScale = Math.min(1, (float) (bounds.width() - iconSize - gap - 8)
                / Math.max(1, labelWidth));
        int left = Math.round(bounds.x() + (bounds.width()
                - iconSize - gap - labelWidth * labelScale) / 2);
        if (!art.icon().isEmpty()) {
            ART.sprite(g, art.icon() + (enabled ? "" : "_muted"),
                    new Box(left, bounds.y() + (bounds.height() - iconSize) / 2,
                            iconSize, iconSize));
        }
        if (key.equals("shape")) {
            drawShapeIcon(g, shape, bounds.x() + (bounds.width() - 11) / 2,
                    bounds.y() + (bounds.height() - 11) / 2);
        }
        if (key.equals("grid")) {
            int gridX = bounds.x() + (bounds.width() - 11) / 2;
            int gridY = bounds.y() + (bounds.height() - 11) / 2;
            for (int position = 0; position <= 10; position += 5) {
                g.fill(gridX + position, gridY, gridX + position + 1,
                        gridY + 11, INK);
                g.fill(gridX, gridY + position, gridX + 11,
                        gridY + position + 1, INK);
            }
        }
        if (labelWidth == 0) return;
        g.pose().pushPose();
        g.pose().translate(left + iconSize + gap,
                Math.round(bounds.y() + (bounds.height() - font.lineHeight
                        * labelScale) / 2), 0);
        g.pose().scale(labelScale, labelScale, 1);
        g.drawString(font, label, 0, 0, INK, false);
        g.pose().popPose();
    }

    /**
     * Popups are drawn here, lifted on z so they cover slot items. Mouse values are board
     * coordinates, so subtracting the origin gives art space.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        if (popup == Popup.NONE) return;
        g.pose().pushPose();
        g.pose().translate(0, 0, 240);
        int x = mouseX - leftPos;
        int y = mouseY - topPos;
        if (popup == Popup.TYPE) {
            renderDropdown(g, x, y);
        } else {
            Box dialog = closeDialog(CLOSE_DIALOG);
            g.fill(dialog.x(), dialog.y(), dialog.right(), dialog.bottom(), 0xFFDBC9A7);
            g.renderOutline(dialog.x(), dialog.y(), dialog.width(), dialog.height(), 0xFF806547);
            Box text = new Box(dialog.x() + 10, dialog.y() + 7, dialog.width() - 20, 20);
            text(g, message("confirm_close"), text, true, INK);
            Box apply = closeDialog(CLOSE_APPLY);
            Box cancel = closeDialog(CLOSE_CANCEL);
            compactButton(g, apply, message("apply"), apply.contains(x, y));
            compactButton(g, cancel, message("cancel"), cancel.contains(x, y));
        }
        g.pose().popPose();
    }

    /**
     * Rows highlight on hover and for the current type.
     */
    private void renderDropdown(GuiGraphics g, int x, int y) {
        Box bounds = dropdownBounds();
        g.fill(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), 0xFFEEE0C1);
        g.renderOutline(bounds.x(), bounds.y(), bounds.width(), bounds.height(), 0xFF7E6B50);
        for (int i = 0; i < TYPES.size(); i++) {
            Box row = option(bounds, i);
            String value = TYPES.get(i);
            boolean selected = value.equals(ticketType.id());
            if (row.contains(x, y) || selected) {
                g.fill(row.x(), row.y(), row.right(), row.bottom(), 0xFFDDC589);
            }
            text(g, message(value), new Box(row.x() + 5, row.y(), row.width() - 10,
                    row.height()), false, INK);
        }
    }

    /**
     * Canvas tools move up by toolScroll; other buttons keep their art position.
     */
    private Box toolBounds(String key) {
        Box source = ART.buttons.get(key).box();
        if (!CANVAS_TOOLS.contains(key)) return source;
        return new Box(source.x(), source.y() - toolScroll,
                source.width(), source.height());
    }

    /**
     * A canvas tool can be hit only while fully inside the viewport, matching what renderToolRail
     * draws.
     */
    private boolean hitsButton(String key, double x, double y) {
        Box bounds = toolBounds(key);
        return visible(bounds) && bounds.contains(x, y)
                && (!CANVAS_TOOLS.contains(key) || toolIsVisible(bounds));
    }

    private static boolean toolIsVisible(Box bounds) {
        return bounds.y() >= TOOL_VIEWPORT.y()
                && bounds.bottom() <= TOOL_VIEWPORT.bottom();
    }

    /**
     * Opens to the right of the shape button, pinned to the viewport top when the button is
     * scrolled partly above it.
     */
    private Box shapeMenu() {
        Box button = toolBounds("shape");
        return new Box(button.right(), Math.max(TOOL_VIEWPORT.y(), button.y()),
                118, SHAPES.length * DROPDOWN_ROW_HEIGHT + 2);
    }

    private void renderShapeMenu(GuiGraphics g, double x, double y) {
        Box menu = shapeMenu();
        g.fill(menu.x(), menu.y(), menu.right(), menu.bottom(), 0xFFEEE0C1);
        g.renderOutline(menu.x(), menu.y(), menu.width(), menu.height(),
                0xFF7E6B50);
        for (int index = 0; index < SHAPES.length; index++) {
            Box row = option(menu, index);
            if (SHAPES[index] == shape || row.contains(x, y)) {
                g.fill(row.x(), row.y(), row.right(), row.bottom(),
                        0xFFDDC589);
            }
            drawShapeIcon(g, SHAPES[index], row.x() + 4, row.y() + 2);
            text(g, message(SHAPES[index].key()), new Box(row.x() + 20, row.y(),
                    row.width() - 23, row.height()), false, INK);
        }
    }

    /**
     * Reused bit set for shape icons, so drawing icons every frame allocates nothing.
     */
    private final java.util.BitSet shapeIcon = new java.util.BitSet();

    /**
     * Rasterizes the shape between two fixed cells of a 64-column grid and plots each set cell as
     * one pixel at (cell % 64, cell / 64) from the given corner.
     */
    private void drawShapeIcon(GuiGraphics g, TicketCanvasShape icon, int x, int y) {
        icon.rasterize(65, 650, shapeIcon);
        for (int cell = shapeIcon.nextSetBit(0); cell >= 0; cell = shapeIcon.nextSetBit(cell + 1)) {
            int px = x + cell % 64;
            int py = y + cell / 64;
            g.fill(px, py, px + 1, py + 1, INK);
        }
    }

    /**
     * The shape menu stays open while the pointer is on the shape button or on the open menu, and
     * only when no other interaction is running. The size strip follows the brush or eraser button
     * the same way, and a drag on it keeps it open.
     */
    private void updateBrushPopup(double x, double y) {
        shapePopup = view.editor && editable() && popup == Popup.NONE
                && colorPicker == null && !painting && shapeStart < 0
                && sizingTool == null && (hitsButton("shape", x, y)
                || shapePopup && shapeMenu().contains(x, y));
        if (!view.editor || !editable() || popup != Popup.NONE
                || colorPicker != null || shapePopup) {
            brushPopup = null;
            return;
        }
        if (sizingTool != null) brushPopup = sizingTool;
        else if (hitsButton("brush", x, y)) brushPopup = Tool.BRUSH;
        else if (hitsButton("erase", x, y)) brushPopup = Tool.ERASE;
        else if (brushPopup == null || !brushSizeBox(brushPopup).contains(x, y)) {
            brushPopup = null;
        }
    }

    private Box brushSizeBox(Tool target) {
        Box button = toolBounds(target.key);
        return new Box(button.right(), button.y(), 83, button.height());
    }

    private void renderBrushSize(GuiGraphics g, double x, double y) {
        Box box = brushSizeBox(brushPopup);
        g.fill(box.x(), box.y(), box.right(), box.bottom(), 0xFFEEE0C1);
        g.renderOutline(box.x(), box.y(), box.width(), box.height(), 0xFF7E6B50);
        int selected = brushPopup == Tool.BRUSH ? brushSize : eraserSize;
        for (int size = 0; size < MAX_BRUSH_SIZE; size++) {
            Box stepBox = new Box(box.x() + 2 + size * 10, box.y() + 2,
                    10, box.height() - 4);
            if (size + 1 == selected || stepBox.contains(x, y)) {
                g.fill(stepBox.x(), stepBox.y(), stepBox.right(),
                        stepBox.bottom(), 0xFFDDC589);
            }
            text(g, Component.literal(Integer.toString(size + 1)), stepBox,
                    true, INK);
        }
    }

    /**
     * Maps the pointer to a step of 10 art pixels after a 2-pixel margin; a point 25 pixels into
     * the steps gives floor(2.5) + 1 = 3, clamped to 1..8.
     */
    private void updateBrushSize(double x) {
        int size = (int) Math.floor((x - brushSizeBox(sizingTool).x() - 2) / 10) + 1;
        size = Math.clamp(size, 1, MAX_BRUSH_SIZE);
        if (sizingTool == Tool.BRUSH) brushSize = size;
        else eraserSize = size;
    }

    /**
     * The press view alone is drawn 334 art pixels to the right, so the dialog moves with it.
     */
    private Box closeDialog(Box box) {
        return view == View.PRESS ? new Box(box.x() + 334, box.y(), box.width(), box.height()) : box;
    }

    private void compactButton(GuiGraphics g, Box bounds, Component label, boolean hover) {
        ART.sprite(g, "cream_94x20_" + (hover ? "hover" : "normal"), bounds);
        text(g, label, bounds, true, INK);
    }

    /**
     * Art left of x 447 belongs to the editor half and the rest to the press half; a box is
     * visible only when the current view includes its half.
     */
    private boolean visible(Box bounds) {
        return bounds.x() < 447
                ? view.editor : view.press;
    }

    @Override
    protected void renderSlot(GuiGraphics g, Slot slot) {
        if (slot.x < 447 ? view.editor : view.press) {
            super.renderSlot(g, slot);
        }
    }

    @Override
    protected boolean isHovering(
            int left, int top, int width, int height, double mouseX, double mouseY) {
        return popup == Popup.NONE && colorPicker == null
                && (left < 447 ? view.editor : view.press)
                && super.isHovering(left, top, width, height, mouseX, mouseY);
    }

    @Override
    protected boolean hasClickedOutside(
            double mouseX, double mouseY, int guiLeft, int guiTop, int mouseButton) {
        return !ART.views.get(view.key).contains(mouseX - guiLeft, mouseY - guiTop);
    }

    /**
     * Tooltip of the canvas tool under the pointer, only in the editor and while the shape menu is
     * closed.
     */
    private Component canvasToolTooltip(double x, double y) {
        if (!view.editor || shapePopup || !TOOL_VIEWPORT.contains(x, y)) return null;
        for (String key : CANVAS_TOOLS) {
            if (hitsButton(key, x, y)) {
                return Component.translatable(ART.buttons.get(key).translation());
            }
        }
        return null;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (colorPicker != null) {
            colorPicker.mouseClicked(mouseX, mouseY, button);
            closeColorPickerIfFinished();
            return true;
        }
        double x = localX(mouseX);
        double y = localY(mouseY);
        if (popup != Popup.NONE) return clickPopup(x, y, button);
        if (button == 0 && ART.close.get(view.key).contains(x, y)) {
            closeArmed = true;
            return true;
        }
        if (button == 0 && compact && (view.press
                ? ART.mold.moldToggle() : ART.mold.editorToggle()).contains(x, y)) {
            switchView();
            return true;
        }
        // Refreshed here with the click position so menu hit tests do not rely on the last
        // rendered frame.
        updateBrushPopup(x, y);
        if (shapePopup && shapeMenu().contains(x, y)) {
            if (button == 0) {
                Box menu = shapeMenu();
                for (int index = 0; index < SHAPES.length; index++) {
                    if (option(menu, index).contains(x, y)) {
                        shape = SHAPES[index];
                        tool = Tool.SHAPE;
                        shapePopup = false;
                        break;
                    }
                }
                unfocus();
            }
            return true;
        }
        if (button == 0 && brushPopup != null
                && brushSizeBox(brushPopup).contains(x, y)) {
            unfocus();
            sizingTool = brushPopup;
            updateBrushSize(x);
            return true;
        }
        if (view.editor && ART.paper.contains(x, y)) {
            // Middle button pans anywhere on the paper; only the left button paints, and only on
            // cells cellAt accepts.
            if (button == InputConstants.MOUSE_BUTTON_MIDDLE) {
                panningCanvas = true;
                return true;
            }
            int cell = cellAt(x, y);
            if (button == 0 && cell >= 0) {
                unfocus();
                if (editable()) startStroke(cell);
                return true;
            }
        }
        if (button == 0 && view.editor && nameField.contains(x, y)) {
            setFocused(nameBox);
            // The x position is clamped into the text box so a click on the field's padding still
            // places the cursor.
            nameBox.mouseClicked(Math.clamp(x + leftPos,
                    nameBox.getX(), nameBox.getRight() - 1), nameBox.getY(), button);
            return true;
        }
        if (dataStrip.click(x, y, button)) return true;
        if (button == 0 && clickControl(x, y)) {
            unfocus();
            return true;
        }
        return super.mouseClicked(afnBoardPointerX(mouseX),
                                  afnBoardPointerY(mouseY), button);
    }

    /**
     * Returns true for any click on a control, even a disabled one, so the click is not passed on
     * to slots.
     */
    private boolean clickControl(double x, double y) {
        if (view.press && ART.mold.button().contains(x, y)) {
            // Arming needs a usable mold; tickMold sends the first packet on a later tick.
            moldArmed = canArmMold() && !invalidDraft;
            return true;
        }
        if (view.editor && hasLegacyDesigns() && legacyDesignButton().contains(x, y)) {
            if (editable()) {
                // A dirty form only shows saving here, since auto-save must store it before
                // another design is loaded.
                if (dirty()) {
                    status = FormStatus.SAVING;
                } else {
                    List<InvoiceTemplates.Plate> designs = seenSnapshot.invoiceTemplates().plates();
                    // Cycles through the plates; with 3 plates and the selected one at index 2,
                    // the next id comes from index 0.
                    int next = designs.get((currentDesignIndex() + 1) % designs.size()).id();
                    sendWorkbenchAction(
                            DeviceActionPayload.Action.RECOVER_INVOICE, next, InvoiceSettings.DEFAULT);
                }
            }
            return true;
        }
        if (view.editor) {
            if (typeField.contains(x, y)) {
                if (editable()) setPopup(Popup.TYPE);
                return true;
            }
            for (int i = 0; i < ART.swatches.length; i++) {
                if (ART.swatches[i].contains(x, y)) {
                    color = i;
                    return true;
                }
            }
        }
        for (var entry : ART.buttons.entrySet()) {
            if (hitsButton(entry.getKey(), x, y)) {
                if (enabled(entry.getKey())) activate(entry.getKey());
                return true;
            }
        }
        return false;
    }

    /**
     * While a popup is open every click is taken. Only left clicks act; a click outside the
     * dropdown options or the dialog closes the popup.
     */
    private boolean clickPopup(double x, double y, int button) {
        if (button != 0) return true;
        if (popup == Popup.TYPE) {
            List<String> options = TYPES;
            Box dropdown = dropdownBounds();
            for (int i = 0; i < options.size(); i++) {
                if (option(dropdown, i).contains(x, y)) {
                    if (editable()) {
                        ticketType = TicketType.fromId(options.get(i));
                        dataStrip.changeType(ticketType);
                    }
                    setPopup(Popup.NONE);
                    return true;
                }
            }
            setPopup(Popup.NONE);
            return true;
        }
        if (closeDialog(CLOSE_APPLY).contains(x, y)) {
            // Apply closes straight away through the parent, so the unsaved draft is dropped.
            super.onClose();
        } else if (closeDialog(CLOSE_CANCEL).contains(x, y)
                || !closeDialog(CLOSE_DIALOG).contains(x, y)) {
            setPopup(Popup.NONE);
        }
        return true;
    }

    /**
     * Opens below the type field unless it would pass the bottom of the view, then above. It is as
     * wide as the field or the widest label plus padding, and right-aligned with the field.
     */
    private Box dropdownBounds() {
        int height = TYPES.size() * DROPDOWN_ROW_HEIGHT + 2;
        Box anchor = typeField;
        int top = anchor.bottom() + height
                <= ART.views.get(view.key).bottom()
                ? anchor.bottom() : anchor.y() - height;
        int width = Math.max(anchor.width(), TYPES.stream()
                .mapToInt(value -> font.width(message(value)) + 10)
                .max().orElse(anchor.width()));
        return new Box(anchor.right() - width, top, width, height);
    }

    private Box option(Box dropdown, int index) {
        return new Box(dropdown.x() + 1, dropdown.y() + 1 + index * DROPDOWN_ROW_HEIGHT,
                dropdown.width() - 2, DROPDOWN_ROW_HEIGHT);
    }

    /**
     * Drops focus and refreshes fields, since editability and visibility depend on the popup.
     */
    private void setPopup(Popup next) {
        popup = next;
        setFocused(null);
        refreshFields();
    }

    /**
     * Does nothing while the form is locked or an item is carried. The picker's validity check
     * compares templateGeneration and the selected id, so a choice made after the form was
     * replaced is not applied to the wrong row.
     */
    void openGoodsPicker(int row) {
        if (!editable() || !menu.getCarried().isEmpty()) return;
        unfocus();
        int generation = templateGeneration;
        List<ItemStack> samples = TradeCounterBlockEntity
                .availableCurrencies(minecraft.player)
                .values().stream()
                .map(TicketWalletData::currencySample)
                .toList();
        minecraft.pushGuiLayer(new TradeItemPicker(this, samples,
                () -> editable() && popup == Popup.NONE
                        && ticketType == TicketType.FUTURE
                        && templateGeneration == generation
                        && menu.snapshot().invoiceTemplates().selectedId()
                                == seenSnapshot.invoiceTemplates().selectedId(),
                sample -> dataStrip.select(row, sample)));
    }

    /**
     * Undo also needs entries for the current side, and colour mixing is blocked on palette index
     * 0.
     */
    private boolean enabled(String key) {
        return switch (key) {
            case "undo" -> editable() && !undoHistory().isEmpty();
            case "template", "engrave_side" -> !savedDesignUnavailable();
            case "grid" -> true;
            case "mix" -> editable() && color != 0;
            default -> editable();
        };
    }

    private void activate(String key) {
        switch (key) {
            case "brush", "fill", "erase", "shape" -> tool = Tool.valueOf(key.toUpperCase(Locale.ROOT));
            case "grid" -> showGrid = !showGrid;
            case "undo" -> undo();
            case "mix" -> openColorPicker();
            case "engrave_side" -> switchSide();
            case "template" -> {
                unfocus();
                minecraft.pushGuiLayer(new TicketPresetPopup(
                        this, InvoiceWorkbenchArt.PRESETS,
                        new PersonalTicketPresets(minecraft.gameDirectory.toPath()),
                        ticketType.id()));
            }
        }
    }

    /**
     * The swatch index and reset colour are captured so later swatch changes cannot redirect the
     * picker. A negative value from the picker means reset, and an undo entry is pushed only when
     * the colour really changes.
     */
    private void openColorPicker() {
        int selected = color;
        int reset = DEFAULT_COLORS[selected];
        colorPicker = new BridgeColorPickerOverlay(palette[selected] & 0x00FFFFFF,
                reset & 0x00FFFFFF, value -> {
                    int next = value < 0 ? reset : 0xFF000000 | value;
                    if (editable() && next != palette[selected]) {
                        remember();
                        palette[selected] = next;
                    }
                });
    }

    private void closeColorPickerIfFinished() {
        if (colorPicker.closed()) colorPicker = null;
    }

    /**
     * Pushes an undo entry before replacing the side. With ignoreSourceWatermark the watermark
     * flag stays as it was.
     */
    void applyLibraryFace(TicketFace face, boolean ignoreSourceWatermark) {
        if (!editable()) return;
        remember();
        boolean current = watermark;
        applyFace(face);
        if (ignoreSourceWatermark) watermark = current;
    }

    void copyLibraryFace() {
        // Copies only the side being edited, as JSON.
        minecraft.keyboardHandler.setClipboard(sideFace().toJson());
        status = FormStatus.COPIED;
    }

    void pasteLibraryFace() {
        if (!editable()) return;
        try {
            // Only the front of the pasted face is applied, to whichever side is being edited;
            // text the parser rejects sets the import error status.
            applyLibraryFace(TicketFace.fromJson(minecraft.keyboardHandler.getClipboard()).front(), false);
            status = FormStatus.PASTED;
        } catch (IllegalArgumentException e) {
            status = FormStatus.IMPORT_INVALID;
        }
    }

    /**
     * Every edit clears the invalid flag, since the changed draft may now pass, and restarts the
     * auto-save countdown.
     */
    void edited() {
        autoSaveDelay = AUTO_SAVE_TICKS;
        invalidDraft = false;
        status = FormStatus.SAVING;
    }

    /**
     * The settings constructor may normalize the name, so a differing result is copied back into
     * the field before sending.
     */
    private void save() {
        InvoiceSettings settings;
        try {
            // The settings constructor rejects invalid drafts.
            settings = new InvoiceSettings(
                    ticketName, dataStrip.savedValue(), face(), ticketType, dataStrip.savedNote());
        } catch (IllegalArgumentException e) {
            invalidDraft = true;
            stopMold();
            status = FormStatus.INVALID;
            if (closeAfterSave) {
                closeAfterSave = false;
                setPopup(Popup.CLOSE);
            }
            return;
        }
        if (!ticketName.equals(settings.name())) {
            ticketName = settings.name();
            refreshFields();
        }
        sendWorkbenchAction(DeviceActionPayload.Action.SAVE_INVOICE,
                seenSnapshot.invoiceTemplates().selectedId(), settings);
    }

    /**
     * Records the pending action against the current token and revision, starts the timeout and
     * locks the form before the packet goes out.
     */
    private void sendWorkbenchAction(
            DeviceActionPayload.Action action, int id, InvoiceSettings settings) {
        DeviceSnapshotPayload snapshot = seenSnapshot;
        pending = DeviceActionPayload.workbenchAction(
                snapshot.pos(), snapshot.sessionToken(), action, snapshot.invoiceRevision(), id,
                settings);
        saveTicks = SAVE_TIMEOUT;
        status = FormStatus.SAVING;
        refreshFields();
        PacketDistributor.sendToServer(pending);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        acceptSnapshot(menu.snapshot());
        if (pending != null && --saveTicks <= 0) {
            pending = null;
            closeAfterSave = false;
            // A timed-out save is retried after 40 ticks rather than at once.
            autoSaveDelay = SAVE_TIMEOUT * 2 / 5;
            stopMold();
            status = FormStatus.TIMEOUT;
            refreshFields();
        }
        if (autoSaveDelay > 0) autoSaveDelay--;
        boolean dirty = dirty();
        if (pending == null && dirty && menu.snapshot().canWrite()
                && !savedDesignUnavailable() && !invalidDraft && !painting && shapeStart < 0
                && (autoSaveDelay == 0 || moldArmed || closeAfterSave)) {
            save();
        }
        // A close waiting on a save finishes only when nothing is pending and the form matches the
        // server.
        if (closeAfterSave && pending == null && !dirty()) {
            closeAfterSave = false;
            super.onClose();
            return;
        }
        if (closeAfterSave && pending == null && !menu.snapshot().canWrite()) {
            closeAfterSave = false;
            setPopup(Popup.CLOSE);
        }
        if (status == FormStatus.SAVING && pending == null && !dirty()) status = FormStatus.SAVED;
        tickMold();
    }

    /**
     * Polls the real left mouse button through GLFW, so the press stops when the button is not
     * held even if no release event arrived. It waits while a save is pending or the form is
     * dirty, then sends MAKE_TICKET_DIE once and HOLD_MOLD every MOLD_HEARTBEAT_TICKS.
     */
    private void tickMold() {
        if (!moldArmed || menu.moldProgress() >= 200) return;
        if (!minecraft.isWindowActive() || GLFW.glfwGetMouseButton(
                minecraft.getWindow().getWindow(), InputConstants.MOUSE_BUTTON_LEFT)
                != GLFW.GLFW_PRESS || !view.press || !canArmMold() || invalidDraft) {
            stopMold();
            return;
        }
        if (pending != null || dirty()) {
            if (moldStarted) stopMold();
            return;
        }
        if (!moldStarted) {
            moldStarted = true;
            nextMoldPulse = MOLD_HEARTBEAT_TICKS;
            sendMold(DeviceActionPayload.Action.MAKE_TICKET_DIE);
        } else if (--nextMoldPulse <= 0) {
            sendMold(DeviceActionPayload.Action.HOLD_MOLD);
            nextMoldPulse = MOLD_HEARTBEAT_TICKS;
        }
    }

    /**
     * Always disarms, but sends a cancel only if the server was told the mold started.
     */
    private void stopMold() {
        moldArmed = false;
        if (!moldStarted) return;
        moldStarted = false;
        sendMold(DeviceActionPayload.Action.CANCEL_MOLD);
    }

    private void sendMold(DeviceActionPayload.Action action) {
        DeviceSnapshotPayload snapshot = seenSnapshot;
        PacketDistributor.sendToServer(DeviceActionPayload.workbenchAction(
                snapshot.pos(), snapshot.sessionToken(), action, snapshot.invoiceRevision(),
                0, InvoiceSettings.DEFAULT));
    }

    /**
     * Editing stays open during a pending save but not during other actions, without write access,
     * before a design loads, or while a close waits.
     */
    boolean editable() {
        return (pending == null || pending.action() == DeviceActionPayload.Action.SAVE_INVOICE)
                && menu.snapshot().canWrite() && !savedDesignUnavailable() && !closeAfterSave;
    }

    private boolean dirty() {
        return !matches(savedTemplate());
    }

    /**
     * The side in pixels is compared with the saved face of the same side, and the other side with
     * its stored copy, so a change on either side makes the form dirty.
     */
    private boolean matches(InvoiceSettings saved) {
        TicketFace visible = editBack ? saved.face().back() : saved.face().front();
        TicketFace hidden = editBack ? saved.face().front() : saved.face().back();
        return ticketType == saved.type()
                && ticketName.equals(saved.name())
                && dataStrip.matches(saved)
                && visible.matchesArtwork(palette, pixels, watermark)
                && hidden.equals(editBack ? frontArtwork : backArtwork);
    }

    /**
     * Snapshot of the side being edited, used for undo entries and for storing a side when
     * switching.
     */
    TicketFace sideFace() {
        return new TicketFace(palette, pixels, watermark);
    }

    private TicketFace face() {
        TicketFace saved = savedTemplate().face();
        TicketFace front = editBack ? frontArtwork : sideFace();
        TicketFace back = editBack ? sideFace() : backArtwork;
        // Reuse the saved face when neither side changed.
        return saved.front().equals(front) && saved.back().equals(back)
                ? saved : front.withBack(back);
    }

    /**
     * Stores the current side before flipping, so both sides keep their edits.
     */
    private void switchSide() {
        if (editBack) backArtwork = sideFace();
        else frontArtwork = sideFace();
        editBack = !editBack;
        applyFace(editBack ? backArtwork : frontArtwork);
    }

    /**
     * Any shape in progress is cancelled and the fill cache dropped, because the cells they refer
     * to changed.
     */
    private void applyFace(TicketFace face) {
        cancelShape();
        palette = face.palette();
        pixels = face.pixels();
        fillBounds = null;
        watermark = face.watermark();
    }

    private ArrayDeque<TicketFace> undoHistory() {
        return editBack ? backUndo : frontUndo;
    }

    /**
     * Pushes the current side before a change and marks the form edited; at 32 entries the oldest
     * is dropped first.
     */
    private void remember() {
        ArrayDeque<TicketFace> history = undoHistory();
        if (history.size() == UNDO_LIMIT) history.removeLast();
        history.addFirst(sideFace());
        edited();
    }

    private void undo() {
        ArrayDeque<TicketFace> history = undoHistory();
        if (history.isEmpty()) return;
        applyFace(history.removeFirst());
        edited();
    }

    /**
     * Undoes pan and zoom to find the art point, then maps it onto the 64 by 32 grid. At zoom 2
     * with pan -40, a point 30 right of the paper's left edge maps to (30 + 40) / 2 = 35. Returns
     * -1 off the paper or where ART.canPaint refuses.
     */
    private int cellAt(double x, double y) {
        Box drawing = ART.canvas;
        Box paper = ART.paper;
        if (!paper.contains(x, y)) return -1;
        x = paper.x() + (x - paper.x() - canvasPanX) / canvasZoom;
        y = paper.y() + (y - paper.y() - canvasPanY) / canvasZoom;
        if (!ART.canPaint(x, y)) return -1;
        int column = Math.clamp((int) ((x - drawing.x()) * 64
                / drawing.width()), 0, 64 - 1);
        int row = Math.clamp((int) ((y - drawing.y()) * 32
                / drawing.height()), 0, 32 - 1);
        return row * 64 + column;
    }

    /**
     * Even cells use the high nibble and odd cells the low one; cell 7 reads the low nibble of
     * byte 3.
     */
    private int inkAt(int cell) {
        int shift = (cell & 1) == 0 ? 4 : 0;
        return (pixels[cell / 2] >>> shift) & 0xF;
    }

    /**
     * value must lie in 0..15, since it is shifted into place without a mask; writing drops the
     * fill cache.
     */
    private void putInk(int cell, int value) {
        int shift = (cell & 1) == 0 ? 4 : 0;
        pixels[cell / 2] = (byte) ((pixels[cell / 2] & ~(0xF << shift)) | value << shift);
        fillBounds = null;
    }

    private int previewInk(int cell) {
        return shapeStart >= 0 && shapeCells.get(cell) ? color : inkAt(cell);
    }

    /**
     * Off-canvas cells and the current end cell are skipped, so the shape is rasterized again only
     * when the end moves.
     */
    private void updateShape(int cell) {
        if (cell < 0 || cell == shapeEnd) return;
        shapeEnd = cell;
        shape.rasterize(shapeStart, cell, shapeCells);
    }

    private void cancelShape() {
        shapeStart = -1;
        shapeEnd = -1;
        shapeCells.clear();
    }

    /**
     * Cells already in the target colour are skipped, and one undo entry is pushed before the
     * first real change; a shape that changes nothing leaves no undo entry.
     */
    private void finishShape() {
        boolean remembered = false;
        if (editable()) {
            for (int cell = shapeCells.nextSetBit(0); cell >= 0;
                    cell = shapeCells.nextSetBit(cell + 1)) {
                if (inkAt(cell) == color) continue;
                if (!remembered) {
                    remember();
                    remembered = true;
                }
                putInk(cell, color);
            }
        }
        cancelShape();
    }

    /**
     * Shape starts a drag preview, fill acts at once, and brush or eraser begins a stroke
     * continued by mouseDragged.
     */
    private void startStroke(int cell) {
        if (tool == Tool.SHAPE) {
            shapeStart = cell;
            updateShape(cell);
        } else if (tool == Tool.FILL) {
            fill(cell);
        } else {
            painting = true;
            undoCaptured = false;
            lastCell = cell;
            brush(cell);
        }
    }

    /**
     * Square footprint centred on the cell, clipped to the grid; even sizes reach one cell further
     * right and down. Size 4 at column 10 covers columns 9 to 12, and size 4 at cell 0 clips to a
     * 3 by 3 box.
     */
    private Box brushBounds(int center) {
        int brush = tool == Tool.ERASE ? eraserSize : brushSize;
        int left = center % 64 - (brush - 1) / 2;
        int top = center / 64 - (brush - 1) / 2;
        int right = Math.min(64, left + brush);
        int bottom = Math.min(32, top + brush);
        left = Math.max(0, left);
        top = Math.max(0, top);
        return new Box(left, top, right - left, bottom - top);
    }

    /**
     * The eraser writes ink 0; cells already holding the value are skipped so an unchanged stroke
     * records no undo entry.
     */
    private void brush(int center) {
        int value = tool == Tool.ERASE ? 0 : color;
        Box cells = brushBounds(center);
        for (int y = cells.y(); y < cells.bottom(); y++) {
            for (int x = cells.x(); x < cells.right(); x++) {
                int cell = y * 64 + x;
                if (inkAt(cell) == value) continue;
                if (!undoCaptured) {
                    remember();
                    undoCaptured = true;
                }
                putInk(cell, value);
            }
        }
    }

    /**
     * Bresenham line from one cell to another, inclusive at both ends, stamping the brush at each
     * step so fast drags leave no gaps.
     */
    private void stroke(int from, int to) {
        int x0 = from % 64;
        int y0 = from / 64;
        int x1 = to % 64;
        int y1 = to / 64;
        int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
        for (int error = dx + dy; ; ) {
            brush(y0 * 64 + x0);
            if (x0 == x1 && y0 == y1) return;
            int doubled = error * 2;
            if (doubled >= dy) {
                error += dy;
                x0 += sx;
            }
            if (doubled <= dx) {
                error += dx;
                y0 += sy;
            }
        }
    }

    /**
     * Filling with the colour already there does nothing. findFillRegion refills fillCells before
     * use, even when it returns a cached box, because the cache is valid only while those cells
     * are still queued.
     */
    private void fill(int start) {
        int from = inkAt(start);
        if (from == color) return;
        findFillRegion(start);
        remember();
        for (int i = 0; i < fillCellCount; i++) putInk(fillCells[i], color);
    }

    /**
     * Four-way flood fill over cells with the start cell's ink, using fillCells as a queue. The
     * cached box is reused while the pointer stays inside the last region and no ink changed,
     * which keeps the per-frame fill outline cheap.
     */
    private Box findFillRegion(int start) {
        if (fillBounds != null && fillVisited.get(start)) return fillBounds;
        fillVisited.clear();
        fillCellCount = 0;
        int from = inkAt(start);
        enqueueFillCell(start, from);

        int minX = 64, minY = 32, maxX = 0, maxY = 0;
        for (int next = 0; next < fillCellCount; next++) {
            int cell = fillCells[next];
            int x = cell % 64;
            int y = cell / 64;
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x + 1);
            maxY = Math.max(maxY, y + 1);
            if (x > 0) enqueueFillCell(cell - 1, from);
            if (x + 1 < 64) enqueueFillCell(cell + 1, from);
            if (y > 0) enqueueFillCell(cell - 64, from);
            if (y + 1 < 32) enqueueFillCell(cell + 64, from);
        }
        fillBounds = new Box(minX, minY, maxX - minX, maxY - minY);
        return fillBounds;
    }

    /**
     * Queues a cell only once and only when it has the ink being replaced.
     */
    private void enqueueFillCell(int target, int from) {
        if (fillVisited.get(target) || inkAt(target) != from) return;
        fillVisited.set(target);
        fillCells[fillCellCount++] = target;
    }

    @Override
    public boolean mouseDragged(
            double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (colorPicker != null) {
            return colorPicker.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        }
        if (button == 0 && sizingTool != null) {
            updateBrushSize(localX(mouseX));
            return true;
        }
        if (button == InputConstants.MOUSE_BUTTON_MIDDLE && panningCanvas) {
            canvasPanX += dragX / scale;
            canvasPanY += dragY / scale;
            constrainCanvasPan();
            return true;
        }
        if (button == 0 && moldArmed) {
            if (!ART.mold.button().contains(localX(mouseX), localY(mouseY))) stopMold();
            return true;
        }
        double x = afnBoardPointerX(mouseX);
        double y = afnBoardPointerY(mouseY);
        if (button == 0 && shapeStart >= 0) {
            updateShape(cellAt(localX(mouseX), localY(mouseY)));
            return true;
        }
        if (button == 0 && painting) {
            int cell = cellAt(localX(mouseX), localY(mouseY));
            // A drag re-entering the canvas after leaving it starts from the new cell instead of
            // joining across the gap.
            if (cell >= 0) stroke(lastCell < 0 ? cell : lastCell, cell);
            lastCell = cell;
            return true;
        }
        return TextInputPointerRouter.drag(this, x, y, button, dragX / scale, dragY / scale)
                || popup != Popup.NONE
                || closeArmed
                || super.mouseDragged(x, y, button, dragX / scale, dragY / scale);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (colorPicker != null) {
            return colorPicker.mouseReleased(mouseX, mouseY, button);
        }
        if (button == 0 && sizingTool != null) {
            sizingTool = null;
            return true;
        }
        if (button == InputConstants.MOUSE_BUTTON_MIDDLE && panningCanvas) {
            panningCanvas = false;
            return true;
        }
        if (button == 0 && moldArmed) {
            stopMold();
            return true;
        }
        if (button == 0 && closeArmed) {
            closeArmed = false;
            if (ART.close.get(view.key).contains(localX(mouseX), localY(mouseY))) onClose();
            return true;
        }
        if (button == 0 && shapeStart >= 0) {
            updateShape(cellAt(localX(mouseX), localY(mouseY)));
            finishShape();
            return true;
        }
        if (button == 0 && painting) {
            painting = false;
            return true;
        }
        double x = afnBoardPointerX(mouseX);
        double y = afnBoardPointerY(mouseY);
        return TextInputPointerRouter.release(this, x, y, button)
                || popup != Popup.NONE
                || super.mouseReleased(x, y, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (colorPicker != null) {
            colorPicker.keyPressed(keyCode, scanCode, modifiers);
            closeColorPickerIfFinished();
            return true;
        }
        if (popup != Popup.NONE) {
            if (keyCode == InputConstants.KEY_ESCAPE) setPopup(Popup.NONE);
            return true;
        }
        if (shapeStart >= 0 && keyCode == InputConstants.KEY_ESCAPE) {
            cancelShape();
            return true;
        }
        if (!hasFocusedField() && view.editor && editable()
                && keyCode == InputConstants.KEY_Z
                && AFNTextInput.hasClipboardModifier(modifiers)) {
            undo();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return colorPicker != null ? colorPicker.charTyped(codePoint, modifiers)
                : popup != Popup.NONE || super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (colorPicker != null || popup != Popup.NONE) return true;
        double x = localX(mouseX);
        double y = localY(mouseY);
        if (dataStrip.scroll(x, y, scrollX, scrollY)) return true;
        if (view.editor && (ART.toolRail.contains(x, y)
                || shapePopup && shapeMenu().contains(x, y))) {
            if (scrollY != 0 && sizingTool == null && shapeStart < 0 && !painting) {
                toolScroll = Math.clamp(toolScroll - (int) Math.copySign(TOOL_STEP, scrollY),
                        0, TOOL_SCROLL_MAX);
                updateBrushPopup(x, y);
            }
            return true;
        }
        if (view.editor && ART.paper.contains(x, y)) {
            if (!painting && shapeStart < 0 && scrollY != 0
                    && (brushPopup == null
                            || !brushSizeBox(brushPopup).contains(x, y))) {
                zoomCanvas(x, y, scrollY);
            }
            return true;
        }
        return super.mouseScrolled(afnBoardPointerX(mouseX),
                afnBoardPointerY(mouseY), scrollX, scrollY);
    }

    /**
     * Keeps the art point under the cursor fixed: zooming from 1 to 1.25 with the cursor 40 from
     * the paper edge and pan 0 gives pan 40 - 40 * 1.25 = -10, and (40 + 10) / 1.25 maps back to
     * 40.
     */
    private void zoomCanvas(double x, double y, double scroll) {
        Box paper = ART.paper;
        double next = Math.clamp(canvasZoom * Math.pow(1.25, scroll),
                1, MAX_CANVAS_ZOOM);
        double change = next / canvasZoom;
        double cursorX = x - paper.x();
        double cursorY = y - paper.y();
        canvasPanX = cursorX - (cursorX - canvasPanX) * change;
        canvasPanY = cursorY - (cursorY - canvasPanY) * change;
        canvasZoom = next;
        constrainCanvasPan();
    }

    /**
     * Keeps the zoomed paper covering its viewport; a paper 100 wide at zoom 2 allows pan from
     * -100 to 0.
     */
    private void constrainCanvasPan() {
        canvasPanX = Math.clamp(canvasPanX,
                ART.paper.width() * (1 - canvasZoom), 0);
        canvasPanY = Math.clamp(canvasPanY,
                ART.paper.height() * (1 - canvasZoom), 0);
    }

    @Override
    public void onClose() {
        stopMold();
        if (colorPicker != null) colorPicker = null;
        else if (popup != Popup.NONE) setPopup(Popup.NONE);
        else if (invalidDraft || dirty() && !menu.snapshot().canWrite()) {
            setPopup(Popup.CLOSE);
        } else if (pending == null && !dirty()) super.onClose();
        else {
            closeAfterSave = true;
            unfocus();
            refreshFields();
        }
    }

    private boolean hasFocusedField() {
        return getFocused() instanceof SelectableEditBox field && field.isFocused();
    }

    void unfocus() {
        setFocused(null);
    }

    @Override
    public boolean afnBoardShortcutBlocked() {
        return colorPicker != null || popup != Popup.NONE || pending != null
                || !view.editor || hasFocusedField();
    }

    @Override
    public double afnBoardPointerX(double mouseX) {
        return leftPos + localX(mouseX);
    }

    @Override
    public double afnBoardPointerY(double mouseY) {
        return topPos + localY(mouseY);
    }

    /**
     * Inverts the render transform: removes the fractional art origin, then divides by the scale.
     */
    private double localX(double mouseX) {
        return (mouseX - artLeft) / scale;
    }

    private double localY(double mouseY) {
        return (mouseY - artTop) / scale;
    }

    static Component message(String key) {
        return Component.translatable(PREFIX + key);
    }

    /**
     * Trims text to fit the width in pixels, leaving room for an ellipsis; the kept part is never
     * negative.
     */
    private String fitted(String value, int limit) {
        if (font.width(value) <= limit) return value;
        return font.plainSubstrByWidth(value,
                Math.max(0, limit - font.width("…"))) + "…";
    }

    void text(GuiGraphics g, Component value, Box bounds, boolean centered, int ink) {
        alignedText(g, value, bounds,
                centered ? InvoiceWorkbenchArt.Alignment.CENTER
                        : InvoiceWorkbenchArt.Alignment.LEFT, ink);
    }

    /**
     * Text is trimmed to two pixels under the box width and vertically centred.
     */
    private void alignedText(GuiGraphics g, Component value, Box bounds,
                             InvoiceWorkbenchArt.Alignment alignment, int ink) {
        String fitted = fitted(value.getString(), bounds.width() - 2);
        int x = switch (alignment) {
            case LEFT -> bounds.x();
            case CENTER -> bounds.x() + (bounds.width() - font.width(fitted)) / 2;
            case RIGHT -> bounds.right() - font.width(fitted);
        };
        g.drawString(font, fitted, x,
                bounds.y() + (bounds.height() - font.lineHeight) / 2, ink, false);
    }

    /**
     * Which halves of the workbench a view shows; the key selects its art box and close button.
     */
    private enum View {
        FULL("full", true, true),
        EDITOR("editor", true, false),
        PRESS("press", false, true);

        final String key; final boolean editor; final boolean press;
        View(String key, boolean editor, boolean press) {
            this.key = key; this.editor = editor; this.press = press;
        }
    }

    private enum Tool { BRUSH("brush"), FILL("fill"), ERASE("erase"), SHAPE("shape"); final String key; Tool(String key) { this.key = key; } }
    private enum Popup { NONE, TYPE, CLOSE }
    /**
     * Status messages for the form; error entries draw in red.
     */
    private enum FormStatus {
        LOADING("loading_design", false),
        SAVING("save_first", false),
        SAVED("saved", false),
        READ_ONLY("mold_read_only", false),
        CHANGED("changed", true),
        INVALID("invalid_data", true),
        TIMEOUT("save_timeout", true),
        IMPORT_INVALID("import_invalid", true),
        COPIED("copied_face", false),
        PASTED("pasted_face", false);

        final String key; final boolean error;
        FormStatus(String key, boolean error) { this.key = key; this.error = error; }
    }
    /**
     * Unsaved state of one template, kept in drafts by template id.
     */
    private record Draft(String name, InvoiceDataStrip.State data, TicketFace face, TicketType type) {}
}

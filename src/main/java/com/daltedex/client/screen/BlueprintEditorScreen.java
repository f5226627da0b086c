/*
 * Runs the client screen for editing a blueprint, with three tabs: frequency rows, access entries
 * and bulk rename tools. All displayed data comes from the latest server snapshot held by the
 * menu. Every user request goes back as a search or action packet tagged with the snapshot's
 * token. Page and access-list scroll positions are tracked locally as requested offsets with
 * pending flags, so the UI moves at once and `containerTick` resends until a snapshot confirms
 * them. The whole panel is drawn at `uiScale` about its top-left corner, so every pointer event is
 * first mapped back to logical coordinates.
 */
package com.daltedex.client.screen;

import com.daltedex.blueprint.BlueprintEditorActionPayload;
import com.daltedex.blueprint.BlueprintEditorLayout;
import com.daltedex.blueprint.BlueprintEditorMenu;
import com.daltedex.blueprint.BlueprintEditorSearchPayload;
import com.daltedex.blueprint.BlueprintEditorSnapshotPayload;
import com.daltedex.blueprint.BlueprintText;
import com.daltedex.client.AFNTextInput;
import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.client.blueprint.BlueprintLocalizedSearch;
import com.daltedex.client.gui.GuiControls;
import com.daltedex.client.gui.GuiSprites;
import com.daltedex.client.gui.GuiTexture;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Treats `snapshot` as the single source of shown data; `accept` replaces it and reconciles local
 * requests. `ContainerBoardPointerHost` is served through the same logical-coordinate mapping used
 * for this screen's own hit tests.
 */
public final class BlueprintEditorScreen extends AbstractContainerScreen<BlueprintEditorMenu>
		implements ContainerBoardPointerHost {
	/**
	 * The frame texture also holds the 18×18 slot frame, drawn from texture coordinates 728,46 by
	 * the slot and inventory renderers.
	 */
	private static final GuiTexture FRAME = GuiTexture.BRIDGE_EDITOR;
	private static final int TEXT = 0xF0DFBF;

	private static final int MUTED = 0xBDA58D;
	private static final int DARK_TEXT = 0x4A2D31;
	/**
	 * Text drawn through `small` is shrunk by this factor, so pixel budgets are divided by it. A
	 * 49 px budget allows 49 / 0.82 ≈ 59 unscaled pixels.
	 */
	private static final float SMALL_TEXT_SCALE = 0.82F;
	/**
	 * The selected tab decides which edit boxes and buttons are visible in `updateWidgets` and
	 * which render method `renderBg` calls.
	 */
	private enum Page { FREQUENCY, AUTHORIZATION, EDIT }

	/**
	 * Stays null until the menu supplies a snapshot; nearly every method guards on that and does
	 * nothing without one.
	 */
	private BlueprintEditorSnapshotPayload snapshot;
	private EditBox frequencySearch;
	/**
	 * Id of the newest local search. A snapshot counts as answering it only when it echoes this id
	 * and the same query text.
	 */
	private int searchRequestId;
	/**
	 * Debounce countdown in ticks; the search is sent when it reaches zero.
	 */
	private int searchDelay;
	/**
	 * Ticks left before an unanswered search is resent.
	 */
	private int searchRetry;
	/**
	 * Set while a PAGE request is out and no snapshot has yet reported that page.
	 */
	private boolean frequencyPagePending;
	private int pageRetry;
	private final BlueprintLocalizedSearch localizedSearch = new BlueprintLocalizedSearch();
	private Page page = Page.FREQUENCY;
	/**
	 * Never above 1. The panel only shrinks to fit small windows and is never enlarged.
	 */
	private float uiScale = 1.0F;

	private EditBox prefixAdd;
	private EditBox prefixSet;
	private EditBox suffixAdd;
	private EditBox suffixSet;
	private EditBox replaceFrom;
	private EditBox replaceTo;
	private EditorButton bindAuth;
	private EditorButton prefixAddApply;
	private EditorButton prefixSetApply;
	private EditorButton suffixAddApply;
	private EditorButton suffixSetApply;
	private EditorButton replaceApply;
	private EditorButton commit;
	private EditorButton cancel;
	/**
	 * When not blank, replaces the snapshot status line and is drawn in a reddish colour. Every
	 * sent action clears it.
	 */
	private String fileError = "";
	private boolean draggingAclScrollbar;
	private int aclScrollbarGrabOffset;
	/**
	 * Local ACL scroll position; while `aclScrollPending` it leads the server value and is resent
	 * until a snapshot matches it.
	 */
	private int requestedAclOffset;
	private boolean aclScrollPending;
	private int aclScrollRetry;
	/**
	 * Local frequency page offset, used for the scrollbar thumb so the thumb moves before the
	 * server answers.
	 */
	private int requestedOffset;
	private boolean draggingScrollbar;
	private int scrollbarGrabOffset;
	/**
	 * Caches resolved display names per block id, including ids that fall back to the raw string.
	 */
	private final Map<String, String> deviceNames = new HashMap<>();

	/**
	 * Seeding the request id from the snapshot makes the first `queueSearch` produce an id above
	 * the one the server already answered.
	 */
	public BlueprintEditorScreen(BlueprintEditorMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);
		this.imageWidth = 476;
		this.imageHeight = 272;
		this.snapshot = menu.snapshot();
		this.searchRequestId = snapshot == null ? 0 : snapshot.searchRequestId();
	}

	@Override
	protected void init() {
		// `init` can run again on a live screen, for example after a resize, when the old edit
		// boxes still hold typed text. Their values are captured before new boxes replace them. On
		// first init the search falls back to the snapshot's query, or an empty string without
		// one.
		String savedFrequencySearch = frequencySearch == null ? snapshot == null ? "" : snapshot.searchQuery() : frequencySearch.getValue();
		// Keyed by layout rect, so `field` can map each saved value back to the new box after the
		// rebuild.
		Map<BlueprintEditorLayout.Rect, String> savedEdits = new LinkedHashMap<>();
		if (prefixAdd != null) savedEdits.put(BlueprintEditorLayout.EDIT_PREFIX_ADD, prefixAdd.getValue());
		if (prefixSet != null) savedEdits.put(BlueprintEditorLayout.EDIT_PREFIX_SET, prefixSet.getValue());
		if (suffixAdd != null) savedEdits.put(BlueprintEditorLayout.EDIT_SUFFIX_ADD, suffixAdd.getValue());
		if (suffixSet != null) savedEdits.put(BlueprintEditorLayout.EDIT_SUFFIX_SET, suffixSet.getValue());
		if (replaceFrom != null) savedEdits.put(BlueprintEditorLayout.EDIT_REPLACE_FROM, replaceFrom.getValue());
		if (replaceTo != null) savedEdits.put(BlueprintEditorLayout.EDIT_REPLACE_TO, replaceTo.getValue());
		super.init();
		// Leaves a 4 px margin on each side. For a 400×300 window: 392/476 ≈ 0.82 and 292/272 ≈
		// 1.07, so uiScale ≈ 0.82.
		uiScale = Math.min(
				1.0F,
				Math.min((width - 8.0F) / imageWidth, (height - 8.0F) / imageHeight)
		);
		// Windows smaller than 8 px give a zero or negative ratio; scale 1 is used instead of a
		// degenerate transform.
		if (uiScale <= 0.0F || !Float.isFinite(uiScale)) uiScale = 1.0F;
		// Centres the scaled panel. With width 400 and scale 0.8235, the panel is 392 px wide and
		// leftPos = round(8 / 2) = 4. Widgets below read leftPos and topPos, so they must be
		// created after this.
		leftPos = Math.round((width - imageWidth * uiScale) / 2.0F);
		topPos = Math.round((height - imageHeight * uiScale) / 2.0F);
		frequencySearch = editor(BlueprintEditorLayout.FREQUENCY_SEARCH, BlueprintText.text("search"), 128);
		frequencySearch.setHint(Component.literal(BlueprintText.text("search_frequencies_items_or_positions")));
		// The value is restored before the responder is attached, so restoring it does not queue a
		// new search.
		frequencySearch.setValue(savedFrequencySearch);
		frequencySearch.setResponder(value -> queueSearch());

		prefixAdd = editor(BlueprintEditorLayout.EDIT_PREFIX_ADD, BlueprintText.text("add_prefix"), 96);
		prefixSet = editor(BlueprintEditorLayout.EDIT_PREFIX_SET, BlueprintText.text("set_prefix"), 96);
		suffixAdd = editor(BlueprintEditorLayout.EDIT_SUFFIX_ADD, BlueprintText.text("add_suffix"), 96);
		suffixSet = editor(BlueprintEditorLayout.EDIT_SUFFIX_SET, BlueprintText.text("set_suffix"), 96);
		replaceFrom = editor(BlueprintEditorLayout.EDIT_REPLACE_FROM, BlueprintText.text("find"), 128);
		replaceTo = editor(BlueprintEditorLayout.EDIT_REPLACE_TO, BlueprintText.text("replace_with"), 128);
		replaceFrom.setHint(Component.literal(BlueprintText.text("find_text")));
		replaceTo.setHint(Component.literal(BlueprintText.text("replace_with")));
		// Reapplies the text captured before the rebuild to the matching new boxes.
		savedEdits.forEach((bounds, value) -> field(bounds).setValue(value));

		bindAuth = button(BlueprintEditorLayout.BIND_AUTH, BlueprintText.text("authorize"), () -> action(BlueprintEditorActionPayload.Action.BIND_AUTH_BOARDS, 0, "", "", false));
		// The -1 label offset moves the short Add/Set labels up one pixel inside their buttons.
		prefixAddApply = button(BlueprintEditorLayout.EDIT_PREFIX_ADD_APPLY, BlueprintText.text("add"), -1, () -> action(BlueprintEditorActionPayload.Action.ADD_PREFIX, 0, prefixAdd.getValue(), "", false));
		prefixSetApply = button(BlueprintEditorLayout.EDIT_PREFIX_SET_APPLY, BlueprintText.text("set"), -1, () -> action(BlueprintEditorActionPayload.Action.SET_PREFIX, 0, prefixSet.getValue(), "", false));
		suffixAddApply = button(BlueprintEditorLayout.EDIT_SUFFIX_ADD_APPLY, BlueprintText.text("add"), -1, () -> action(BlueprintEditorActionPayload.Action.ADD_SUFFIX, 0, suffixAdd.getValue(), "", false));
		suffixSetApply = button(BlueprintEditorLayout.EDIT_SUFFIX_SET_APPLY, BlueprintText.text("set"), -1, () -> action(BlueprintEditorActionPayload.Action.SET_SUFFIX, 0, suffixSet.getValue(), "", false));
		replaceApply = button(BlueprintEditorLayout.EDIT_REPLACE_APPLY, BlueprintText.text("replace"), -1, () -> action(BlueprintEditorActionPayload.Action.REPLACE, 0, replaceFrom.getValue(), replaceTo.getValue(), false));
		// An empty find string keeps Replace disabled, so its state is rechecked on every change
		// of the find box.
		replaceFrom.setResponder(value -> updateReplaceButton());
		// Focus is dropped before the AUTHORIZE action is sent.
		commit = button(BlueprintEditorLayout.COMMIT, BlueprintText.text("save"), () -> {
			setFocused(null);
			action(BlueprintEditorActionPayload.Action.AUTHORIZE, 0, "", "", false);
		});
		// Cancel only closes the screen; it sends no action.
		cancel = button(BlueprintEditorLayout.CANCEL, BlueprintText.text("cancel"), this::onClose);
		// The page offset always resyncs to the snapshot. The ACL offset is kept when a scroll
		// request is still in flight, so a rebuild does not undo it.
		requestedOffset = snapshot == null ? 0 : snapshot.page();
		if (!aclScrollPending) requestedAclOffset = snapshot == null ? 0 : snapshot.aclOffset();
		updateWidgets();
	}

	/**
	 * The max with the snapshot id keeps each new id above any id already seen: local 3 and
	 * snapshot 5 give 6. Each keystroke restarts the 2-tick debounce. It also ends any scrollbar
	 * drag and drops a pending page request, since the result set is about to change.
	 */
	private void queueSearch() {
		searchRequestId = Math.max(searchRequestId, snapshot == null ? 0 : snapshot.searchRequestId()) + 1;
		searchDelay = 2;
		draggingScrollbar = false;
		frequencyPagePending = false;
		searchRetry = 0;
		menu.clientSetSearchPending(true);
	}

	@Override protected void containerTick() {
		super.containerTick();
		// The snapshot is compared by identity, so any new payload object from the menu goes
		// through `accept`.
		if (menu.snapshot() != null && menu.snapshot() != snapshot) accept(menu.snapshot());
		// A delay of 2 becomes 1 on the next tick and 0 on the tick after, which sends; typing
		// keeps resetting it. A token is required, so nothing is sent without a snapshot.
		if (searchDelay > 0 && snapshot != null && --searchDelay == 0) {
			sendSearch();
		} else if (searchDelay == 0 && snapshot != null && searchPending() && searchRequestId > 0 && --searchRetry <= 0) {
			sendSearch();
		}
		// The page request is retried only after the search has settled and the server is idle,
		// resending the same requested offset every 10 ticks until `accept` clears the flag.
		if (frequencyPagePending && snapshot != null && !snapshot.busy() && !searchPending() && --pageRetry <= 0) {
			pageRetry = 10;
			action(BlueprintEditorActionPayload.Action.PAGE, requestedOffset, "", "", false);
		}
		// Same retry scheme for ACL scrolling, independent of search state.
		if (aclScrollPending && snapshot != null && !snapshot.busy() && --aclScrollRetry <= 0) {
			aclScrollRetry = 10;
			action(BlueprintEditorActionPayload.Action.ACL_SCROLL, requestedAclOffset, "", "", false);
		}
	}

	private void sendSearch() {
		// Along with the raw query, item and block matches resolved on the client by
		// `BlueprintLocalizedSearch` are sent. Callers ensure `snapshot` is non-null for the
		// token.
		BlueprintLocalizedSearch.Matches localized = localizedSearch.match(frequencySearch.getValue());
		PacketDistributor.sendToServer(new BlueprintEditorSearchPayload(
				menu.containerId,
				snapshot.token(),
				searchRequestId,
				frequencySearch.getValue(),
				localized.items(),
				localized.blocks()
		));
		// Starts the 10-tick resend countdown used in `containerTick`.
		searchRetry = 10;
	}

	private boolean frequencyRowsPending() {
		return searchPending() || frequencyPagePending;
	}

	/**
	 * False before `init` creates the search box. Otherwise pending while debouncing, with no
	 * snapshot, or when the snapshot's id or query differs. Typed "abc" under id 6 with a snapshot
	 * at id 6 and query "ab" is still pending.
	 */
	private boolean searchPending() {
		return frequencySearch != null && (
				searchDelay > 0 ||
				snapshot == null ||
				snapshot.searchRequestId() != searchRequestId ||
				!snapshot.searchQuery().equals(frequencySearch.getValue())
		);
	}

	/**
	 * The box sits 4 px inside the layout rect, 8 px narrower and 6 px shorter. It has no border
	 * because `input` draws the frame behind it during rendering.
	 */
	private EditBox editor(BlueprintEditorLayout.Rect rect, String label, int max) {
		EditBox box = addRenderableWidget(new SelectableEditBox(font, leftPos + rect.x() + 4, topPos + rect.y() + 4,
				rect.width() - 8, rect.height() - 6, Component.literal(label)));
		box.setBordered(false);
		box.setTextColor(0xF0DFBF);
		box.setTextColorUneditable(0xBDA58D);
		box.setMaxLength(max);
		return box;
	}

	/**
	 * Matches rects by identity; any rect not listed maps to `replaceTo`.
	 */
	private EditBox field(BlueprintEditorLayout.Rect rect) {
		if (rect == BlueprintEditorLayout.EDIT_PREFIX_ADD) return prefixAdd;
		if (rect == BlueprintEditorLayout.EDIT_PREFIX_SET) return prefixSet;
		if (rect == BlueprintEditorLayout.EDIT_SUFFIX_ADD) return suffixAdd;
		if (rect == BlueprintEditorLayout.EDIT_SUFFIX_SET) return suffixSet;
		if (rect == BlueprintEditorLayout.EDIT_REPLACE_FROM) return replaceFrom;
		return replaceTo;
	}

	private EditorButton button(BlueprintEditorLayout.Rect rect, String label, Runnable action) {
		return button(rect, label, 0, action);
	}

	private EditorButton button(BlueprintEditorLayout.Rect rect, String label,
								int labelOffset, Runnable action) {
		return addRenderableWidget(new EditorButton(rect, label, labelOffset, action));
	}

	public void accept(BlueprintEditorSnapshotPayload value) {
		// A reply with the same token but an older search id is dropped, so a late answer cannot
		// overwrite newer results. A different token is always accepted.
		if (snapshot != null && value.token() == snapshot.token()
				&& value.searchRequestId() < snapshot.searchRequestId()) return;
		snapshot = value;
		if (frequencyPagePending && !searchPending()) {
			// The local request is clamped to the new result size. If page 7 was requested but the
			// maximum is now 4, it becomes 4, and the pending flag clears once the server reports
			// page 4.
			requestedOffset = Math.clamp(requestedOffset, 0, BlueprintEditorLayout.maximumScroll(value.visibleEntries()));
			if (requestedOffset == value.page()) frequencyPagePending = false;
		}
		// With nothing pending, the local offset follows the server's page.
		if (!frequencyPagePending) requestedOffset = value.page();
		if (aclScrollPending) {
			requestedAclOffset = Math.clamp(
					requestedAclOffset,
					0,
					BlueprintEditorLayout.maximumAclScroll(value.aclEntries())
			);
			// The pending scroll ends only when the server's offset equals the clamped request;
			// until then `containerTick` keeps resending it.
			if (requestedAclOffset == value.aclOffset()) aclScrollPending = false;
		}
		if (!aclScrollPending) requestedAclOffset = value.aclOffset();
		menu.clientSetSearchPending(frequencyRowsPending());
		updateWidgets();
		// Closing is driven by the server: the screen closes once a snapshot reports the blueprint
		// saved and idle.
		if (value.saved() && !value.busy()) onClose();
	}

	/**
	 * Shown in place of the status line until the next action is sent.
	 */
	public void fileError(String error) {
		fileError = error;
	}

	private void updateWidgets() {
		// The menu is told which tab is shown even when this runs before `init` has built the
		// widgets; the null check below covers that case.
		menu.clientSetFrequencyPage(page == Page.FREQUENCY);
		if (bindAuth == null) return;
		// Edits are allowed only with a snapshot that is not busy.
		boolean mutable = snapshot != null && !snapshot.busy();
		setEditorVisible(frequencySearch, page == Page.FREQUENCY, snapshot != null);
		menu.clientSetSearchPending(frequencyRowsPending());
		bindAuth.visible = page == Page.AUTHORIZATION;
		// Authorizing needs at least one authenticated entry in the snapshot.
		bindAuth.active = mutable && snapshot.authenticated() > 0;
		setEditorVisible(prefixAdd, page == Page.EDIT, mutable);
		setEditorVisible(prefixSet, page == Page.EDIT, mutable);
		setEditorVisible(suffixAdd, page == Page.EDIT, mutable);
		setEditorVisible(suffixSet, page == Page.EDIT, mutable);
		setEditorVisible(replaceFrom, page == Page.EDIT, mutable);
		setEditorVisible(replaceTo, page == Page.EDIT, mutable);
		prefixAddApply.visible = prefixSetApply.visible = suffixAddApply.visible = suffixSetApply.visible = page == Page.EDIT;
		replaceApply.visible = page == Page.EDIT;
		prefixAddApply.active = prefixSetApply.active = suffixAddApply.active = suffixSetApply.active = mutable;
		updateReplaceButton();
		// Saving needs at least one device.
		commit.active = mutable && snapshot.devices() > 0;
		// Cancel stays usable with no snapshot at all, and is blocked only while the server is
		// busy.
		cancel.active = snapshot == null || !snapshot.busy();
	}

	private void updateReplaceButton() {
		if (replaceApply != null) replaceApply.active = snapshot != null && !snapshot.busy()
				&& !replaceFrom.getValue().isEmpty();
	}

	/**
	 * A hidden box is always inactive and uneditable. Losing activity also drops its focus, so
	 * keystrokes cannot reach a box the user cannot see or use.
	 */
	private void setEditorVisible(EditBox box, boolean visible, boolean active) {
		box.visible = visible;
		box.active = visible && active;
		box.setEditable(box.active);
		if (!box.active) {
			box.setFocused(false);
			if (getFocused() == box) setFocused(null);
		}
	}

	private void action(BlueprintEditorActionPayload.Action action, int index, String first, String second, boolean flag) {
		// Reads as `snapshot == null || (busy && action != UPLOAD_FAILED)`: while busy, every
		// action except UPLOAD_FAILED is dropped.
		if (snapshot == null || snapshot.busy() && action != BlueprintEditorActionPayload.Action.UPLOAD_FAILED) return;
		fileError = "";
		// Each action carries the menu id and the snapshot token it was issued against.
		PacketDistributor.sendToServer(new BlueprintEditorActionPayload(menu.containerId, snapshot.token(), action, index, first, second, flag));
	}

	private boolean aclRowsPending() {
		// ACL rows are hidden and clicks on them ignored while no snapshot exists, the server is
		// busy or a scroll is unconfirmed.
		return snapshot == null || snapshot.busy() || aclScrollPending;
	}

	private void requestAclOffset(int offset) {
		if (snapshot == null || snapshot.busy()) return;
		// Out-of-range offsets are clamped; -1 becomes 0. A request equal to the current one sends
		// nothing.
		int target = Math.clamp(offset, 0, BlueprintEditorLayout.maximumAclScroll(snapshot.aclEntries()));
		if (target == requestedAclOffset) return;
		requestedAclOffset = target;
		aclScrollPending = true;
		aclScrollRetry = 10;
		action(BlueprintEditorActionPayload.Action.ACL_SCROLL, target, "", "", false);
	}

	@Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
		// Drawn once at screen scale, because the overridden `renderBackground` below only draws
		// the panel.
		renderTransparentBackground(graphics);
		double logicalMouseX = logicalX(mouseX);
		double logicalMouseY = logicalY(mouseY);
		// Scales about (leftPos, topPos), so the panel's top-left corner stays fixed and
		// everything else shrinks towards it.
		graphics.pose().pushPose();
		graphics.pose().translate(leftPos, topPos, 0.0F);
		graphics.pose().scale(uiScale, uiScale, 1.0F);
		graphics.pose().translate(-leftPos, -topPos, 0.0F);
		// The base render gets logical mouse coordinates, so hover and slot detection line up with
		// the scaled layout.
		super.render(graphics, (int) Math.round(logicalMouseX), (int) Math.round(logicalMouseY), delta);
		graphics.pose().popPose();
		// The item tooltip is drawn after the pose is popped, at the real cursor and full size.
		if (hoveredSlot != null && hoveredSlot.isActive() && hoveredSlot.hasItem() && menu.getCarried().isEmpty()) {
			graphics.renderTooltip(font, hoveredSlot.getItem(), mouseX, mouseY);
		}
	}

	/**
	 * Draws only the panel, which the base render calls inside the scaled pose.
	 */
	@Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
		renderBg(graphics, delta, mouseX, mouseY);
	}

	@Override protected void renderBg(GuiGraphics graphics, float delta, int mouseX, int mouseY) {
		graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
		FRAME.blit(graphics, leftPos, topPos, 0.0F, 0.0F, imageWidth, imageHeight);
		divider(graphics, 102);
		divider(graphics, 336);
		centered(graphics, title.getString(), 238, 4, DARK_TEXT);
		tab(graphics, BlueprintEditorLayout.FREQUENCY_TAB, BlueprintText.text("frequencies"), page == Page.FREQUENCY);
		tab(graphics, BlueprintEditorLayout.AUTHORIZATION_TAB, BlueprintText.text("access"), page == Page.AUTHORIZATION);
		tab(graphics, BlueprintEditorLayout.EDIT_TAB, BlueprintText.text("edit"), page == Page.EDIT);
		renderSummary(graphics);
		renderInventory(graphics);
		if (page == Page.AUTHORIZATION) renderAuthorization(graphics, mouseX, mouseY);
		else if (page == Page.EDIT) renderEdit(graphics);
		else renderFrequencies(graphics, mouseX, mouseY);
		// A file error wins over the snapshot status. With neither, the line is empty.
		String message = fileError.isBlank() ? snapshot == null ? "" : snapshot.status() : fileError;
		label(graphics, ellipsize(BlueprintText.resolve(message), 436), 20, 260,
				fileError.isBlank() ? 0x403E37 : 0x792F28);
	}

	private void tab(GuiGraphics graphics, BlueprintEditorLayout.Rect rect, String label, boolean active) {
		int center = rect.x() + rect.width() / 2;
		centered(graphics, label, center, rect.y() + 4, active ? 0xF8F8EC : MUTED);
		if (active) {
			// The underline is the label width plus 4 px, centred under the active tab.
			int halfWidth = (font.width(label) + 4) / 2;
			graphics.fill(leftPos + center - halfWidth, topPos + rect.bottom() - 1,
					leftPos + center + halfWidth, topPos + rect.bottom(), 0xFFEAD8C5);
		}
	}

	private void renderSummary(GuiGraphics graphics) {
		label(graphics, BlueprintText.text("blueprint"), BlueprintEditorLayout.SOURCE_LABEL.x(), BlueprintEditorLayout.SOURCE_LABEL.y() + (BlueprintEditorLayout.SOURCE_LABEL.height() - font.lineHeight) / 2, TEXT);
		BlueprintEditorLayout.Rect source = BlueprintEditorLayout.SOURCE_SLOT;
		// The slot frame is drawn 1 px up and left so the 16 px slot sits inside the 18 px frame.
		FRAME.blit(graphics, leftPos + source.x() - 1, topPos + source.y() - 1, 728, 46, 18, 18);
		String file = snapshot == null ? "" : snapshot.filename();
		// The filename is shown only when the snapshot has one.
		if (!file.isBlank()) small(graphics, file, 21, 65, 75, MUTED);
		// Counters need a snapshot; the static label and slot frame above do not.
		if (snapshot == null) return;
		small(graphics, BlueprintText.text("devices"), 21, 103, 49, TEXT);
		rightSmall(graphics, Integer.toString(snapshot.devices()), 96, 103, 28, TEXT);
		small(graphics, BlueprintText.text("groups"), 21, 122, 49, TEXT);
		rightSmall(graphics, Integer.toString(snapshot.entries()), 96, 122, 28, TEXT);
		small(graphics, BlueprintText.text("access"), 21, 141, 49, TEXT);
		rightSmall(graphics, Integer.toString(snapshot.authenticated()), 96, 141, 28, TEXT);
		small(graphics, BlueprintText.text("hidden_faces"), 21, 160, 49, TEXT);
		rightSmall(graphics, Integer.toString(snapshot.hidden()), 96, 160, 28, TEXT);
	}

	private void renderInventory(GuiGraphics graphics) {
		small(graphics, Component.translatable("container.inventory").getString(), 360, 39, 78, MUTED);
		BlueprintEditorLayout.Rect inventory = BlueprintEditorLayout.INVENTORY;
		// Reuses the slot-frame texture region at 78×178 px to frame the whole inventory grid.
		FRAME.blit(graphics, leftPos + inventory.x() - 1, topPos + inventory.y() - 1, 728, 46, 78, 178);
	}

	private void renderFrequencies(GuiGraphics graphics, int mouseX, int mouseY) {
		input(graphics, BlueprintEditorLayout.FREQUENCY_SEARCH);
		BlueprintEditorLayout.Rect header = BlueprintEditorLayout.FREQUENCY_HEADER;
		small(graphics, BlueprintText.text("item"), header.x(), header.y(), 170, TEXT);
		small(graphics, BlueprintText.text("frequencies"), 286, header.y(), 40, TEXT);
		// The match count and empty-result message appear only for a non-blank query whose results
		// are current, so stale counts are not shown.
		if (snapshot != null && !searchPending() && !frequencySearch.getValue().isBlank()) {
			rightSmall(graphics, BlueprintText.text("matched", snapshot.visibleEntries()), 278, header.y(), 104, MUTED);
			if (snapshot.rows().isEmpty()) {
				small(graphics, BlueprintText.text("no_matching_frequencies"), 112, BlueprintEditorLayout.FREQUENCY_LIST.y() + 9, 214, MUTED);
			}
		}
		if (snapshot == null) return;
		for (int index = 0; index < snapshot.rows().size(); index++) {
			BlueprintEditorSnapshotPayload.Entry row = snapshot.rows().get(index);
			BlueprintEditorLayout.Rect raw = BlueprintEditorLayout.frequencyRow(index);
			boolean hovered = inside(mouseX, mouseY, raw);
			tableRow(graphics, raw, false, hovered);
			// Disclosure arrows appear on the first row of a device group, or on the top visible
			// row, if the group is collapsible. `mouseClicked` uses the same test to find the
			// clickable arrow.
			if ((row.deviceStart() || index == 0) && row.collapsible()) {
				BlueprintEditorLayout.Rect disclosure =
						BlueprintEditorLayout.frequencyDisclosure(index);
				drawDisclosure(graphics, disclosure, row.collapsed(),
						inside(mouseX, mouseY, disclosure));
			}
			// A row whose contents are hidden shows one line: device name and group count.
			if (!row.contentsVisible()) {
				String label = deviceName(row.blockId()) + " (" + row.groupedCount() + ")";
				small(graphics, label, raw.x() + 16, raw.y() + 8, raw.width() - 22, TEXT);
			} else {
				// Continuation rows show only their label, centred at y+7; group-starting rows
				// stack the device name above the label.
				if (!row.deviceStart() && index != 0) {
					small(graphics, BlueprintText.label(row.label()), raw.x() + 16, raw.y() + 7, 148, MUTED);
				} else {
					String device = deviceName(row.blockId());
					small(graphics, device, raw.x() + 16, raw.y() + 3, 148, TEXT);
					small(graphics, BlueprintText.label(row.label()), raw.x() + 16, raw.y() + 13, 148, MUTED);
				}
				BlueprintEditorLayout.Rect first = BlueprintEditorLayout.frequencySlot(index, false);
				frequencySlotFrame(graphics, first);
				// The second slot frame is drawn only for rows with more than one slot.
				if (row.slotCount() > 1) {
					BlueprintEditorLayout.Rect second = BlueprintEditorLayout.frequencySlot(index, true);
					frequencySlotFrame(graphics, second);
				}
				if (frequencyRowsPending()) {
					if (!row.first().isEmpty()) {
						graphics.renderItem(row.first(), leftPos + first.x(), topPos + first.y());
					}
					if (row.slotCount() > 1 && !row.second().isEmpty()) {
						BlueprintEditorLayout.Rect second =
								BlueprintEditorLayout.frequencySlot(index, true);
						graphics.renderItem(row.second(), leftPos + second.x(), topPos + second.y());
					}
				}
			}
		}
		// The thumb uses the requested offset, not the server page, so it follows the user at
		// once.
		if (BlueprintEditorLayout.maximumScroll(snapshot.visibleEntries()) > 0) {
			BlueprintEditorLayout.Rect thumb = BlueprintEditorLayout.frequencyScrollThumb(
					snapshot.visibleEntries(),
					requestedOffset
			);
			drawScrollThumb(graphics, thumb);
		}
	}

	private void drawDisclosure(GuiGraphics graphics, BlueprintEditorLayout.Rect rect,
								boolean collapsed, boolean hovered) {
		int x = leftPos + rect.x();
		int y = topPos + rect.y();
		if (hovered) graphics.fill(x, y, x + rect.width(), y + rect.height(), 0x80644836);
		int color = 0xFFF0DFBF;
		// Collapsed groups show a right-pointing triangle, expanded ones a downward triangle.
		if (collapsed) {
			// Column 0 spans 9 px (y+2 to y+11) and each next column loses 2 px, down to 1 px at
			// column 4. The expanded branch does the same with horizontal rows.
			for (int column = 0; column < 5; column++) {
				graphics.fill(x + 3 + column, y + 2 + column, x + 4 + column, y + 11 - column, color);
			}
		} else {
			for (int row = 0; row < 5; row++) {
				graphics.fill(x + 2 + row, y + 4 + row, x + 11 - row, y + 5 + row, color);
			}
		}
	}

	private String deviceName(String blockId) {
		// Ids that fail to parse or are not registered blocks map to themselves. A block with an
		// item uses the item's hover name; otherwise the block's own name is used.
		return deviceNames.computeIfAbsent(blockId, key -> {
			ResourceLocation id = ResourceLocation.tryParse(key);
			if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) return key;
			var block = BuiltInRegistries.BLOCK.get(id);
			ItemStack stack = new ItemStack(block.asItem());
			return stack.isEmpty() ? block.getName().getString() : stack.getHoverName().getString();
		});
	}

	private void frequencySlotFrame(GuiGraphics graphics, BlueprintEditorLayout.Rect slot) {
		FRAME.blit(graphics, leftPos + slot.x() - 1, topPos + slot.y() - 1,
				728, 46, 18, 18);
	}

	/**
	 * The thumb is built from a 2 px top cap, a middle tiled in 16 px pieces and a 2 px bottom
	 * cap. A 40 px thumb draws middle pieces at 2, 18 and 34 with heights 16, 16 and 4, then the
	 * cap at 38.
	 */
	private void drawScrollThumb(GuiGraphics graphics, BlueprintEditorLayout.Rect thumb) {
		int x = leftPos + thumb.x();
		int y = topPos + thumb.y();
		GuiSprites.SCROLLBAR.blit(graphics, x, y, 0, 0, 5, 2);
		for (int position = 2; position < thumb.height() - 2; position += 16) {
			int height = Math.min(16, thumb.height() - 2 - position);
			GuiSprites.SCROLLBAR.blit(graphics, x, y + position, 0, 2, 5, height);
		}
		GuiSprites.SCROLLBAR.blit(graphics, x, y + thumb.height() - 2,
				0, 18, 5, 2);
	}

	private void renderAuthorization(GuiGraphics graphics, int mouseX, int mouseY) {
		List<BlueprintEditorSnapshotPayload.Acl> entries =
				snapshot == null ? List.of() : snapshot.aclRows();
		// At most 13 rows are drawn, and none while a scroll or busy state could leave them
		// showing the old offset.
		int visibleRows = aclRowsPending() ? 0 : Math.min(13, entries.size());
		for (int index = 0; index < visibleRows; index++) {
			BlueprintEditorSnapshotPayload.Acl entry = entries.get(index);
			BlueprintEditorLayout.Rect row = BlueprintEditorLayout.aclRow(index);
			tableRow(graphics, row, false, inside(mouseX, mouseY, row));
			// Online entries get the online text appended to their resolved name.
			small(graphics, BlueprintText.resolve(entry.name()) + (entry.online() ? BlueprintText.text("online") : ""), 112, row.y() + 3, 154, TEXT);
			centered(graphics, aclPermissionLabel(entry.permission().name()), 305, row.y() + 3, MUTED);
		}
		if (snapshot != null && BlueprintEditorLayout.maximumAclScroll(snapshot.aclEntries()) > 0) {
			drawScrollThumb(graphics, BlueprintEditorLayout.aclScrollThumb(
					snapshot.aclEntries(), requestedAclOffset));
		}
	}

	private String aclPermissionLabel(String permission) {
		// Switches on the permission enum name; any other name is labelled as none.
		return switch (permission) {
			case "READ" -> BlueprintText.text("read");
			case "WRITE" -> BlueprintText.text("read_write");
			case "MIXED" -> BlueprintText.text("mixed");
			default -> BlueprintText.text("none");
		};
	}

	/**
	 * The edit boxes are widgets drawn by the base render; this only draws labels, input frames
	 * and the arrow between find and replace.
	 */
	private void renderEdit(GuiGraphics graphics) {
		small(graphics, BlueprintText.text("dot_separated_prefix_suffix_applies_to"), 112, 37, 214, MUTED);
		editRow(graphics, BlueprintText.text("add_prefix"), BlueprintEditorLayout.EDIT_PREFIX_ADD_LABEL, BlueprintEditorLayout.EDIT_PREFIX_ADD);
		editRow(graphics, BlueprintText.text("set_prefix"), BlueprintEditorLayout.EDIT_PREFIX_SET_LABEL, BlueprintEditorLayout.EDIT_PREFIX_SET);
		editRow(graphics, BlueprintText.text("add_suffix"), BlueprintEditorLayout.EDIT_SUFFIX_ADD_LABEL, BlueprintEditorLayout.EDIT_SUFFIX_ADD);
		editRow(graphics, BlueprintText.text("set_suffix"), BlueprintEditorLayout.EDIT_SUFFIX_SET_LABEL, BlueprintEditorLayout.EDIT_SUFFIX_SET);
		label(graphics, BlueprintText.text("global_replace"), BlueprintEditorLayout.EDIT_REPLACE_LABEL.x(), BlueprintEditorLayout.EDIT_REPLACE_LABEL.y(), TEXT);
		input(graphics, BlueprintEditorLayout.EDIT_REPLACE_FROM);
		input(graphics, BlueprintEditorLayout.EDIT_REPLACE_TO);
		BlueprintEditorLayout.Rect arrow = BlueprintEditorLayout.EDIT_REPLACE_ARROW;
		centered(graphics, "→", arrow.x() + arrow.width() / 2, arrow.y(), MUTED);
	}

	private void editRow(GuiGraphics graphics, String text, BlueprintEditorLayout.Rect labelRect, BlueprintEditorLayout.Rect input) {
		label(graphics, text, labelRect.x(), labelRect.y(), TEXT);
		input(graphics, input);
	}

	private void tableRow(GuiGraphics graphics, BlueprintEditorLayout.Rect rect, boolean selected, boolean hovered) {
		// The hover or selection fill stops 1 px short of the bottom, which is left for the
		// separator line drawn next.
		if (selected || hovered) graphics.fill(leftPos + rect.x(), topPos + rect.y(), leftPos + rect.right(), topPos + rect.bottom() - 1, selected ? 0x805C4038 : 0x403C2926);
		graphics.fill(leftPos + rect.x(), topPos + rect.bottom() - 1, leftPos + rect.right(), topPos + rect.bottom(), selected ? 0xFFB68E73 : 0x405D4035);
	}

	private void check(GuiGraphics graphics, BlueprintEditorLayout.Rect rect, String label, boolean checked, int mouseX, int mouseY) {
		BridgeGuiSprites.checkbox(graphics, leftPos + rect.x(), topPos + rect.y() + 2, checked, inside(mouseX, mouseY, rect));
		small(graphics, label, rect.x() + 14, rect.y() + 3, rect.width() - 14, TEXT);
	}

	/**
	 * Left empty so the default title and inventory labels are not drawn; `renderBg` draws its
	 * own.
	 */
	@Override protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {}

	@Override public boolean keyPressed(int key, int scan, int modifiers) {
		// The custom text input handler gets the key first and can consume it before normal screen
		// handling.
		if (AFNTextInput.consumeKeyPressed(this, key, scan, modifiers)) return true;
		return super.keyPressed(key, scan, modifiers);
	}

	@Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// All hit tests below use logical coordinates to match the scaled drawing.
		double localX = logicalX(mouseX), localY = logicalY(mouseY);
		if (button == 0) {
			if (inside(localX, localY, BlueprintEditorLayout.FREQUENCY_TAB)
					|| inside(localX, localY, BlueprintEditorLayout.AUTHORIZATION_TAB)
					|| inside(localX, localY, BlueprintEditorLayout.EDIT_TAB)) {
				page = inside(localX, localY, BlueprintEditorLayout.FREQUENCY_TAB) ? Page.FREQUENCY
						: inside(localX, localY, BlueprintEditorLayout.AUTHORIZATION_TAB) ? Page.AUTHORIZATION : Page.EDIT;
				// Switching tabs clears focus and reapplies widget visibility for the new page.
				setFocused(null);
				updateWidgets();
				return true;
			}
			// Tab switching works while busy; every list interaction below does not.
			if (snapshot != null && !snapshot.busy()) {
				if (page == Page.FREQUENCY && !frequencyRowsPending()) {
					BlueprintEditorLayout.Rect thumb = snapshot == null ? null :
							BlueprintEditorLayout.frequencyScrollThumb(
									snapshot.visibleEntries(), requestedOffset);
					BlueprintEditorLayout.Rect track = BlueprintEditorLayout.FREQUENCY_SCROLL;
					// The hit zone is the track widened 2 px on each side, easing clicks on the
					// thin bar.
					BlueprintEditorLayout.Rect hit = new BlueprintEditorLayout.Rect(
							track.x() - 2, track.y(), track.width() + 4, track.height());
					if (thumb != null && inside(localX, localY, hit)) {
						draggingScrollbar = true;
						// Grabbing the thumb keeps the pointer's offset within it. Clicking the
						// bare track centres the thumb on the pointer.
						scrollbarGrabOffset = inside(localX, localY, thumb)
								? (int) Math.floor(localY - topPos - thumb.y())
								: thumb.height() / 2;
						int maximum = BlueprintEditorLayout.maximumScroll(snapshot.visibleEntries());
						int movable = Math.max(1, track.height() - thumb.height());
						// Maps thumb travel to offsets. With a 100 px track and 20 px thumb,
						// movable is 80. If maximum is 40, a pointer 50 px down with grab offset
						// 10 gives 40 × 40 / 80 = 20.
						int target = maximum == 0 ? 0 : (int) Math.round(Math.clamp(
								localY - topPos - track.y() - scrollbarGrabOffset,
								0,
								movable
						) * (double) maximum / movable);
						turnPage(target);
						return true;
					}
					if (snapshot != null) {
						for (int index = 0; index < snapshot.rows().size(); index++) {
							BlueprintEditorSnapshotPayload.Entry row =
									snapshot.rows().get(index);
							// Must stay in step with the arrow condition in `renderFrequencies`.
							if ((row.deviceStart() || index == 0)
									&& row.collapsible()
									&& inside(localX, localY,
									BlueprintEditorLayout.frequencyDisclosure(index))) {
								action(BlueprintEditorActionPayload.Action.TOGGLE_GROUP,
										index, "", "", false);
								return true;
							}
						}
					}
				} else if (page == Page.AUTHORIZATION) {
					BlueprintEditorLayout.Rect track =
							BlueprintEditorLayout.ACL_SCROLL;
					BlueprintEditorLayout.Rect hit = new BlueprintEditorLayout.Rect(
							track.x() - 2, track.y(), track.width() + 4,
							track.height());
					if (BlueprintEditorLayout.maximumAclScroll(snapshot.aclEntries()) > 0
							&& inside(localX, localY, hit)) {
						BlueprintEditorLayout.Rect thumb =
								BlueprintEditorLayout.aclScrollThumb(
										snapshot.aclEntries(), requestedAclOffset);
						draggingAclScrollbar = true;
						aclScrollbarGrabOffset = inside(localX, localY, thumb)
								? (int) Math.floor(localY - topPos - thumb.y())
								: thumb.height() / 2;
						scrollAclAt(localY);
						return true;
					}
					// While rows are pending, clicks on the list are swallowed so a stale row
					// cannot be acted on.
					if (aclRowsPending()
							&& inside(localX, localY, BlueprintEditorLayout.ACL_LIST)) {
						return true;
					}
					for (int index = 0; index < Math.min(13, snapshot.aclRows().size()); index++) {
						BlueprintEditorLayout.Rect row = BlueprintEditorLayout.aclRow(index);
						if (inside(localX, localY, row)) {
							var entry = snapshot.aclRows().get(index);
							// Each click cycles the permission: none or mixed becomes read, read
							// becomes write, write becomes none.
							String permission = switch (entry.permission().name()) {
								case "READ" -> "write";
								case "WRITE" -> "none";
								default -> "read";
							};
							// The handle is sent as an unsigned decimal string, so values with the
							// top bit set are not shown negative.
							action(BlueprintEditorActionPayload.Action.ACL_SELECT, 0, Long.toUnsignedString(entry.handle()), permission, false);
							return true;
						}
					}
				}
			}
		}
		// The base class gets logical coordinates so slot clicks match the scaled slots.
		return super.mouseClicked(localX, localY, button);
	}

	@Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
		// The text-input pointer router gets the release first; a consumed release does not end
		// scrollbar drags here.
		if (TextInputPointerRouter.release(this, logicalX(mouseX), logicalY(mouseY), button)) {
			return true;
		}
		if (button == 0) {
			draggingScrollbar = false;
			draggingAclScrollbar = false;
		}
		return super.mouseReleased(logicalX(mouseX), logicalY(mouseY), button);
	}

	@Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		// An ACL drag is checked before a frequency drag; only one can be active, since each
		// starts on a different tab.
		if (draggingAclScrollbar && button == 0 && snapshot != null) {
			scrollAclAt(logicalY(mouseY));
			return true;
		}
		if (draggingScrollbar && button == 0 && snapshot != null) {
			// Unlike the click path, topPos is subtracted here, so the formula below omits it.
			double localY = logicalY(mouseY) - topPos;
			BlueprintEditorLayout.Rect track = BlueprintEditorLayout.FREQUENCY_SCROLL;
			BlueprintEditorLayout.Rect thumb = BlueprintEditorLayout.frequencyScrollThumb(
					snapshot.visibleEntries(), requestedOffset);
			int maximum = BlueprintEditorLayout.maximumScroll(snapshot.visibleEntries());
			int movable = Math.max(1, track.height() - thumb.height());
			int target = maximum == 0 ? 0 : (int) Math.round(Math.clamp(
					localY - track.y() - scrollbarGrabOffset, 0, movable
			) * (double) maximum / movable);
			turnPage(target);
			return true;
		}
		// Drag deltas are divided by uiScale so they are in the same logical units as positions.
		if (TextInputPointerRouter.drag(this, logicalX(mouseX), logicalY(mouseY), button, dragX / uiScale, dragY / uiScale)) {
			return true;
		}
		return super.mouseDragged(logicalX(mouseX), logicalY(mouseY), button, dragX / uiScale, dragY / uiScale);
	}

	@Override public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
		double localX = logicalX(mouseX), localY = logicalY(mouseY);
		if (vertical != 0 && page == Page.AUTHORIZATION && snapshot != null
				&& !snapshot.busy()
				&& inside(localX, localY, BlueprintEditorLayout.ACL_LIST)) {
			// Scrolling down (negative vertical) moves one entry forward and scrolling up moves
			// one back; clamping happens in `requestAclOffset`.
			requestAclOffset(requestedAclOffset + (vertical < 0 ? 1 : -1));
			return true;
		}
		BlueprintEditorLayout.Rect list = BlueprintEditorLayout.FREQUENCY_LIST;
		// The wheel is consumed over the frequency list area on any tab, but only the frequency
		// tab turns the page.
		if (vertical != 0 && snapshot != null && !snapshot.busy() && inside(localX, localY, list)) {
			if (page == Page.FREQUENCY) turnPage(requestedOffset + (vertical < 0 ? 1 : -1));
			return true;
		}
		return super.mouseScrolled(localX, localY, horizontal, vertical);
	}

	/**
	 * Uses the same thumb-to-offset mapping as the frequency scrollbar, with the grab offset
	 * recorded when the drag began.
	 */
	private void scrollAclAt(double logicalY) {
		if (snapshot == null || snapshot.busy()) return;
		BlueprintEditorLayout.Rect track = BlueprintEditorLayout.ACL_SCROLL;
		BlueprintEditorLayout.Rect thumb = BlueprintEditorLayout.aclScrollThumb(
				snapshot.aclEntries(), requestedAclOffset);
		int maximum = BlueprintEditorLayout.maximumAclScroll(snapshot.aclEntries());
		int movable = Math.max(1, track.height() - thumb.height());
		int target = maximum == 0 ? 0 : (int) Math.round(Math.clamp(
				logicalY - topPos - track.y() - aclScrollbarGrabOffset,
				0, movable) * (double) maximum / movable);
		requestAclOffset(target);
	}

	private void turnPage(int page) {
		// Paging is refused while a search is unanswered, because offsets refer to the current
		// result set.
		if (snapshot == null || snapshot.busy() || searchPending()) return;
		int target = Math.clamp(page, 0, BlueprintEditorLayout.maximumScroll(snapshot.visibleEntries()));
		if (target == requestedOffset) return;
		requestedOffset = target;
		// The flag and menu pending state hold the rows in their waiting state until `accept` sees
		// the page; `containerTick` resends every 10 ticks.
		frequencyPagePending = true;
		pageRetry = 10;
		menu.clientSetSearchPending(true);
		action(BlueprintEditorActionPayload.Action.PAGE, target, "", "", false);
	}

	@Override public double afnBoardPointerX(double mouseX) {
		return logicalX(mouseX);
	}

	@Override public double afnBoardPointerY(double mouseY) {
		return logicalY(mouseY);
	}

	private double logicalX(double mouseX) {
		// Inverse of the render scale about leftPos. With leftPos 4 and scale 0.8235, screen x 200
		// maps to 4 + 196 / 0.8235 ≈ 242.
		return leftPos + (mouseX - leftPos) / uiScale;
	}

	private double logicalY(double mouseY) {
		return topPos + (mouseY - topPos) / uiScale;
	}

	private boolean inside(double mouseX, double mouseY, BlueprintEditorLayout.Rect rect) {
		// Layout rects are relative to the panel's top-left corner, so the panel origin is removed
		// before testing.
		return rect.contains(mouseX - leftPos, mouseY - topPos);
	}

	private void label(GuiGraphics graphics, String text, int x, int y, int color) {
		graphics.drawString(font, text, leftPos + x, topPos + y, color, false);
	}

	private void centered(GuiGraphics graphics, String text, int x, int y, int color) {
		label(graphics, text, x - font.width(text) / 2, y, color);
	}

	private String ellipsize(String text, int maxPixels) {
		if (font.width(text) <= maxPixels) return text;
		// Truncates to leave room for the ellipsis; a budget narrower than the ellipsis yields
		// just the ellipsis.
		return font.plainSubstrByWidth(text, Math.max(0, maxPixels - font.width("…"))) + "…";
	}

	private void small(GuiGraphics graphics, String text, int x, int y, int maxPixels, int color) {
		// The budget is divided by the scale because the text is measured unscaled but drawn
		// shrunk. Budgets below 1 are raised to 1.
		String visible = ellipsize(text, Math.max(1, (int) (maxPixels / SMALL_TEXT_SCALE)));
		graphics.pose().pushPose();
		graphics.pose().translate(leftPos + x, topPos + y, 0.0F);
		graphics.pose().scale(SMALL_TEXT_SCALE, SMALL_TEXT_SCALE, 1.0F);
		graphics.drawString(font, visible, 0, 0, color, false);
		graphics.pose().popPose();
	}

	private void rightSmall(GuiGraphics graphics, String text, int rightX, int y, int maxPixels, int color) {
		String visible = ellipsize(text, Math.max(1, (int) (maxPixels / SMALL_TEXT_SCALE)));
		// The scaled width is rounded up so the right edge lands at or just left of rightX.
		small(graphics, visible, rightX - (int) Math.ceil(font.width(visible) * SMALL_TEXT_SCALE), y, maxPixels, color);
	}

	private void divider(GuiGraphics graphics, int x) {
		// Dividers are vertical lines starting 31 px down the panel and 224 px long.
		GuiControls.divider(graphics, leftPos + x, topPos + 31, 224);
	}

	private void input(GuiGraphics graphics, BlueprintEditorLayout.Rect rect) {
		int x = leftPos + rect.x(), y = topPos + rect.y();
		int width = rect.width();
		int height = rect.height();
		// Draws only the input frame; the text comes from the borderless edit box placed inside
		// it.
		GuiControls.input(graphics, x, y, width, height);
	}

	/**
	 * Buttons capture absolute positions from leftPos and topPos when constructed, so they are
	 * rebuilt whenever `init` recomputes the panel position.
	 */
	private final class EditorButton extends AbstractButton {
		private final Runnable action;
		private final int labelOffset;

		EditorButton(BlueprintEditorLayout.Rect rect, String label,
					 int labelOffset, Runnable action) {
			super(leftPos + rect.x(), topPos + rect.y(), rect.width(), rect.height(),
					Component.literal(label));
			this.action = action;
			this.labelOffset = labelOffset;
		}

		@Override public void onPress() { action.run(); }

		@Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
			// Inactive buttons are tinted by 0.72; the colour is reset before the label so only
			// the button body is dimmed.
			if (!active) graphics.setColor(0.72F, 0.72F, 0.72F, 1.0F);
			GuiControls.textButton(graphics, getX(), getY(), width, height, 3,
					isHoveredOrFocused() && active);
			graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
			// The label is ellipsized to the width minus 6 px, centred, and shifted down 1 px plus
			// the per-button offset.
			String text = ellipsize(getMessage().getString(), width - 6);
			graphics.drawString(font, text,
					getX() + (width - font.width(text)) / 2,
					getY() + (height - font.lineHeight) / 2 + 1 + labelOffset,
					active ? DARK_TEXT : 0x74685C, false);
		}

		@Override protected void updateWidgetNarration(NarrationElementOutput output) {
			defaultButtonNarrationText(output);
		}
	}
}

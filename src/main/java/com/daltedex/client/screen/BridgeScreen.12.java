package com.daltedex.client.screen;

import com.daltedex.bridge.BridgeMenu;
import com.daltedex.bridge.model.BridgeScreenColorSlot;
import com.daltedex.bridge.model.BridgeScreenColors;
import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.client.gui.GuiTexture;
import com.daltedex.structured.StructuredDiagnostic;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

public final class BridgeScreen extends AbstractSimiContainerScreen<BridgeMenu>
        implements LongSignalConfirmationOverlay.Host, ContainerBoardPointerHost {
	private static final GuiTexture WIDE_BACKGROUND = GuiTexture.BRIDGE_EDITOR;

    private final List<BridgeScreenDraft.DraftChannel> channels = new ArrayList<>();
    private BridgeScreenDraft.Page page = BridgeScreenDraft.Page.CHANNELS;
    private boolean awaitingResponse;
    private int awaitingResponseTicks;
    private Component localStatus = Component.empty();
    private boolean localStatusWarning;
    private int savePressedTicks;
    private float uiScale = 1.0F;
    private ScaledGuiTransform screenTransform = new ScaledGuiTransform(0, 0, 1.0F);
    private BridgeMultiLineEditBox ruleBox;
    private BridgeMultiLineEditBox activationConditionBox;
    private BridgeMultiLineEditBox outputSignalStrengthBox;
    private final List<FrequencyAutoComplete> frequencyCompletions = new ArrayList<>();
    private BridgeMultiLineEditBox observedAuxiliarySyntaxFocus;
    private String cachedSyntaxErrorText = "";
    private int cachedSyntaxErrorWidth = -1;
    private List<FormattedCharSequence> cachedSyntaxErrorLines = List.of();
    private String ruleEditorChannelId = "";
    private boolean ruleEditorWasFocused;
    private boolean rulePreviewDirty;
    private String cachedRulePreviewText;
    private int cachedRulePreviewWidth = -1;
    private List<FormattedCharSequence> cachedRulePreviewLines = List.of();
    private String pendingRuleChannelId = "";
    private int pendingRuleResponseTicks;
    private BridgeColorPickerOverlay colorPicker;
	private double inlineMouseX;
	private double inlineMouseY;

    private record ChannelLayout(int primaryLabelRow, int primaryControlRow, int valueLabelRow,
            int valueControlRow, int valueEditorRows, int ruleLabelRow, int ruleControlRow,
            int rulePreviewRow, int secondaryModeRow, int secondaryValueRow,
            int redstoneHeaderRow, int firstBindingRow, int timedActivationLabelRow,
            int timedActivationControlRow, int activateOnScreenEditRow, int activationConditionLabelRow,
            int activationConditionControlRow, int continuousActivationRow, int outputSignalStrengthLabelRow,
            int outputSignalStrengthControlRow, int totalRows) {
        private static final ChannelLayout EMPTY =
                new ChannelLayout(0, 1, 2, 3, 1, 4, 5, 6, 1, -1, 7, 8, 9, 10, 11, 12, 13, 14, 15,
                        16, 17);
    }

    private void openColorPickerForSlot(BridgeScreenColorSlot slot, int rgb) {
        BridgeScreenDraft.DraftChannel selected = selected();
        if (!editable() || selected == null || slot == null) {
            return;
        }
        // White is the fallback default when the slot has no computed default; the initial rgb is
        // masked to 24 bits for the picker.
        int defaultRgb = colorDefaults(selected).getOrDefault(slot, 0xFFFFFF);
        colorPicker = new BridgeColorPickerOverlay(rgb & 0xFFFFFF, defaultRgb,
                selectedRgb -> applyColorOverride(slot, selectedRgb));
    }

    private void applyColorOverride(BridgeScreenColorSlot slot, int rgb) {
        BridgeScreenDraft.DraftChannel selected = selected();
        if (!editable() || selected == null || slot == null) {
            return;
        }
        // These three slots are the base colors kept as separate fields on the channel; every
        // other slot lives in the screenColors override map, handled below.
        if (slot == BridgeScreenColorSlot.CONTROL || slot == BridgeScreenColorSlot.BACKGROUND
                || slot == BridgeScreenColorSlot.OTHER) {
            // A negative rgb means "reset to default" and is stored as -1; any other value has its
            // alpha/high byte stripped so equality checks against stored colors compare only the
            // 24 RGB bits.
            int stored = rgb < 0 ? -1 : rgb & 0xFFFFFF;
            if (slot == BridgeScreenColorSlot.CONTROL) {
                // Returning early when nothing changed keeps markDirty from flagging an unchanged
                // draft.
                if (selected.controlColor == stored) {
                    return;
                }
                selected.controlColor = stored;
            } else if (slot == BridgeScreenColorSlot.BACKGROUND) {
                if (selected.backgroundColor == stored) {
                    return;
                }
                selected.backgroundColor = stored;
            } else {
                if (selected.otherColor == stored) {
                    return;
                }
                selected.otherColor = stored;
            }
            markDirty();
            return;
        }
        Map<BridgeScreenColorSlot, Integer> updated =
                new LinkedHashMap<>(selected.screenColors);
        if (rgb < 0) {
            updated.remove(slot);
        } else {
            int safe = rgb & 0xFFFFFF;
            updated.put(slot, safe);
            int defaultRgb = colorDefaults(selected).getOrDefault(slot, -1);
            // An override equal to the computed default is dropped, so the map only ever holds
            // real deviations and a slot picked back to its default reads as unset.
            if (safe == defaultRgb) {
                updated.remove(slot);
            }
        }
        // The map is rebuilt and replaced as an immutable copy rather than mutated in place, so
        // any other holder of the previous map never sees a partial update.
        selected.screenColors = Map.copyOf(updated);
        markDirty();
    }

    /**
     * Defaults depend on the channel's current base colors and map source palettes, so they must
     * be recomputed after a base color changes; with a null channel the result is empty and
     * callers fall back to getOrDefault.
     */
    private Map<BridgeScreenColorSlot, Integer> colorDefaults(BridgeScreenDraft.DraftChannel channel) {
        if (channel == null) {
            return Map.of();
        }
        BridgeScreenColors.Base base = BridgeScreenColors.Base.of(channel.controlColor,
                channel.backgroundColor, channel.otherColor,
                controlPalette(channel.mapSourceMask), backgroundPalette(channel.mapSourceMask));
        Map<BridgeScreenColorSlot, Integer> defaults = new EnumMap<>(BridgeScreenColorSlot.class);
        for (BridgeScreenColorSlot slot : BridgeScreenColorSlot.values()) {
            defaults.put(slot, BridgeScreenColors.defaultColor(slot, base) & 0xFFFFFF);
        }
        return defaults;
    }

    private void finishColorPicking() {
        if (colorPicker != null && colorPicker.closed()) {
            colorPicker = null;
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        for (BridgeScreenDraft.DraftChannel channel : channels) {
            int strength = menu.runtimeStrength(channel.id);
            // A changed runtime strength can change what the rule preview evaluates to, so the
            // preview is marked stale while a rule is being edited.
            if (channel.strength != strength && !ruleEditorChannelId.isEmpty()) {
                rulePreviewDirty = true;
            }
            channel.strength = strength;
            channel.active = strength > 0;
        }
        if (savePressedTicks > 0) {
            savePressedTicks--;
        }
        // After 100 client ticks without a reply the wait is abandoned and a timeout warning is
        // shown; the counter is reset so a later submit starts from zero.
        if (awaitingResponse && ++awaitingResponseTicks >= 100) {
            awaitingResponse = false;
            awaitingResponseTicks = 0;
            localStatus = Component.translatable("message.create_afn.bridge.submit_timeout");
            localStatusWarning = true;
            rebuildWidgets();
        }
        // Pending rule evaluations time out the same way, independently of the main submit wait.
        if (!pendingRuleChannelId.isEmpty() && ++pendingRuleResponseTicks >= 100) {
            clearPendingRule();
            localStatus = Component.translatable("message.create_afn.bridge.submit_timeout");
            localStatusWarning = true;
            rebuildWidgets();
        }
        // Focusing the rule box by any route (click, tab) starts rule editing for the selected
        // channel, even if no explicit begin call happened.
        if (page == BridgeScreenDraft.Page.CHANNELS
                && ruleBox != null && ruleBox.isFocused()
                && !isRuleEditing(selected())) {
            beginRuleEditing(selected());
        }
        // Editing ends only on a focus loss after the box was seen focused at least once, so a
        // freshly opened editor that has not yet received focus is not closed on the first tick.
        if (isRuleEditing()) {
            if (ruleBox != null && ruleBox.isFocused()) {
                ruleEditorWasFocused = true;
            } else if (ruleEditorWasFocused) {
                finishRuleEditing(true, true);
                // finishRuleEditing may rebuild widgets, so the rest of the tick is skipped rather
                // than ticking the preview on stale state.
                return;
            }
            tickRulePreview();
        }
    }

	public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		renderBg(graphics, partialTick, mouseX, mouseY);
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		inlineMouseX = mouseX;
		inlineMouseY = mouseY;
		refreshAuxiliarySyntaxLayout();
		renderTransparentBackground(graphics);
		double logicalMouseX = toLogicalX(mouseX);
		double logicalMouseY = toLogicalY(mouseY);
		// At scale 1 no pose change is needed; otherwise the screen is scaled about its top-left
		// corner (leftPos, topPos) and the mouse is converted to logical coordinates so widget hit
		// tests match the drawn positions.
		if (uiScale == 1.0F) {
			super.render(graphics, mouseX, mouseY, partialTick);
			// The preview and syntax feedback are drawn after super.render so they sit on top of
			// the editor widgets, inside the same scale transform.
			renderRulePreview(graphics);
			renderAuxiliarySyntaxFeedback(graphics);
			return;
		}
		graphics.pose().pushPose();
		graphics.pose().translate(leftPos, topPos, 0.0F);
		graphics.pose().scale(uiScale, uiScale, 1.0F);
		graphics.pose().translate(-leftPos, -topPos, 0.0F);
		super.render(graphics, (int) Math.round(logicalMouseX), (int) Math.round(logicalMouseY), partialTick);
		renderRulePreview(graphics);
		renderAuxiliarySyntaxFeedback(graphics);
		graphics.pose().popPose();
	}

	protected void renderForeground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// Foreground content and tooltips are drawn in renderLateOverlay.
	}

	public void renderLateOverlay(GuiGraphics graphics, int mouseX, int mouseY) {
		if (colorPicker != null) {
			colorPicker.render(graphics, font, width, height, mouseX, mouseY);
			return;
		}
		if (infiniteRangeConfirmationOpen()) {
			LongSignalConfirmationOverlay.render(this, graphics, font, width, height, mouseX, mouseY);
			return;
		}
		// Overlays are checked in priority order: the color picker, then the infinite range
		// confirmation; each hides everything else.
		int logicalMouseX = (int) Math.round(toLogicalX(mouseX));
		int logicalMouseY = (int) Math.round(toLogicalY(mouseY));
		// Flushing first ensures batched geometry is drawn before the pose is reset, and the
		// current Z translation is read so the overlay lands above it.
		graphics.flush();
		float overlayZ = graphics.pose().last().pose().m32();
		// A non-finite Z from a degenerate matrix would hide the overlay, so it falls back to 0.
		if (!Float.isFinite(overlayZ)) {
			overlayZ = 0.0F;
		}
		graphics.pose().pushPose();
		graphics.pose().setIdentity();
		// The large Z offset puts completions, dropdowns and tooltips in front of everything drawn
		// earlier in the frame.
		graphics.pose().translate(0.0F, 0.0F, overlayZ + 9000.0F);
		try {
			graphics.pose().pushPose();
			try {
				if (uiScale != 1.0F) {
					graphics.pose().translate(leftPos, topPos, 0.0F);
					graphics.pose().scale(uiScale, uiScale, 1.0F);
					graphics.pose().translate(-leftPos, -topPos, 0.0F);
				}
				if (appearanceDropdownOpen()) {
					renderAppearanceDropdown(graphics, logicalMouseX, logicalMouseY);
				} else {
					renderCompletionAndTooltip(graphics, logicalMouseX, logicalMouseY);
				}
			} finally {
				graphics.pose().popPose();
			}
			// The vanilla tooltip uses raw screen mouse coordinates and is drawn outside the scale
			// transform, unlike the dropdown and completions above.
			if (page == BridgeScreenDraft.Page.CHANNELS && !appearanceDropdownOpen()) {
				renderTooltip(graphics, mouseX, mouseY);
			}
		} finally {
			// The nested finally blocks keep the pose stack balanced even if rendering or flushing
			// throws.
			try {
				graphics.flush();
			} finally {
				graphics.pose().popPose();
			}
		}
	}

    private void renderCompletionAndTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        for (FrequencyAutoComplete completion : frequencyCompletions) {
            // Completion popups are clamped against the screen size in logical units, for example
            // a 960-wide screen at uiScale 1.5 gives 640.
            completion.render(graphics, font, Math.round(width / uiScale),
                    Math.round(height / uiScale));
        }
        renderListTooltip(graphics, mouseX, mouseY);
        renderContextTooltip(graphics, mouseX, mouseY);
    }

    private BridgeMultiLineEditBox focusedSyntaxEditor() {
        if (page != BridgeScreenDraft.Page.CHANNELS) {
            return null;
        }
        if (ruleBox != null && ruleBox.isFocused()) {
            return ruleBox;
        }
        if (activationConditionBox != null && activationConditionBox.isFocused()) {
            return activationConditionBox;
        }
        if (outputSignalStrengthBox != null && outputSignalStrengthBox.isFocused()) {
            return outputSignalStrengthBox;
        }
        return null;
    }

    private void refreshAuxiliarySyntaxLayout() {
        BridgeMultiLineEditBox focused = focusedSyntaxEditor();
        // The rule box has its own preview, so only the other two editors affect the auxiliary
        // layout; geometry is recomputed only when that focus actually changes.
        if (focused == ruleBox) {
            focused = null;
        }
        if (observedAuxiliarySyntaxFocus == focused) {
            return;
        }
        observedAuxiliarySyntaxFocus = focused;
        if (page != BridgeScreenDraft.Page.CHANNELS || selected() == null) {
            return;
        }
        updateChannelEditorGeometry(selected());
    }

    private List<FormattedCharSequence> auxiliarySyntaxErrorLines(
            BridgeScreenDraft.DraftChannel channel, boolean condition) {
        if (channel == null || page != BridgeScreenDraft.Page.CHANNELS) {
            return List.of();
        }
        BridgeMultiLineEditBox editor = condition
                ? activationConditionBox
                : outputSignalStrengthBox;
        boolean valid = condition ? channel.activationConditionValid
                : channel.outputSignalStrengthValid;
        if (editor == null || !editor.isFocused() || valid) {
            return List.of();
        }
        String source = condition ? channel.activationCondition : channel.outputSignalStrength;
        String detail = condition ? channel.activationConditionDetail
                : channel.outputSignalStrengthDetail;
        StructuredDiagnostic diagnostic = condition
                ? channel.activationConditionDiagnostic
                : channel.outputSignalStrengthDiagnostic;
        String text = StructuredRuleFeedback.message(source, diagnostic, detail).getString();
        // Text is drawn at 0.82 scale, so the wrap width is widened to match; for example an
        // inputWidth of 170 gives floor(164 / 0.82) = 200. It never drops below 1.
        int wrapWidth = Math.max(1, (int) Math.floor((inputWidth() - 6) / 0.82F));
        // Wrapping is cached and redone only when the text or width changes, since this runs every
        // frame.
        if (!text.equals(cachedSyntaxErrorText) || wrapWidth != cachedSyntaxErrorWidth) {
            cachedSyntaxErrorText = text;
            cachedSyntaxErrorWidth = wrapWidth;
            cachedSyntaxErrorLines = font.split(Component.literal(text), wrapWidth);
        }
        return cachedSyntaxErrorLines;
    }

    private int auxiliarySyntaxErrorHeight(BridgeScreenDraft.DraftChannel channel,
            boolean condition) {
        List<FormattedCharSequence> lines = auxiliarySyntaxErrorLines(channel, condition);
        return lines.isEmpty() ? 0
                : Math.max(12, Mth.ceil(lines.size() * font.lineHeight * 0.82F) + 4);
    }

    private void renderAuxiliarySyntaxFeedback(GuiGraphics graphics) {
        BridgeScreenDraft.DraftChannel channel = selected();
        BridgeMultiLineEditBox editor = focusedSyntaxEditor();
        if (channel == null || editor == null || editor == ruleBox) {
            return;
        }
        boolean condition = editor == activationConditionBox;
        List<FormattedCharSequence> lines = auxiliarySyntaxErrorLines(channel, condition);
        if (lines.isEmpty()) {
            return;
        }
        int x = editor.getX();
        int y = editor.getY() + editor.getHeight();
        int height = auxiliarySyntaxErrorHeight(channel, condition);
        int viewportBottom = detailViewY() + detailVisibleRows() * 17;
        // The panel is skipped when it lies fully outside the scrolled detail viewport (rows of 17
        // pixels); otherwise it is scissored to that viewport.
        if (y >= topPos + viewportBottom || y + height <= topPos + detailViewY()) {
            return;
        }
        screenTransform.enableScissor(graphics, 104, detailViewY(), detailScrollX(),
                detailViewY() + detailVisibleRows() * 17);
        graphics.fill(x, y, x + editor.getWidth(), y + height, 0x806E5B51);
        graphics.fill(x + 1, y + 1, x + editor.getWidth() - 1, y + height - 1, 0xE62A2421);
        graphics.pose().pushPose();
        graphics.pose().translate(x + 3, y + 2, 0.0F);
        graphics.pose().scale(0.82F, 0.82F, 1.0F);
        for (int index = 0; index < lines.size(); index++) {
            graphics.drawString(font, lines.get(index), 0, index * font.lineHeight, 0xFFB084,
                    false);
        }
        graphics.pose().popPose();
        graphics.disableScissor();
    }

    private void renderRulePreview(GuiGraphics graphics) {
        BridgeScreenDraft.DraftChannel channel = selected();
        if (page != BridgeScreenDraft.Page.CHANNELS || !isRuleEditing(channel) || ruleBox == null
                || !ruleBox.isFocused()) {
            return;
        }
        ChannelLayout layout = channelLayout(channel);
        if (layout.rulePreviewRow() < 0) {
            return;
        }
        int x = leftPos + 104 + 4;
        int y = ruleBox.getY() + ruleBox.getHeight();
        int width = inputWidth();
        List<FormattedCharSequence> lines = rulePreviewLines(channel);
        int height = rulePreviewHeight(channel);
        int viewportBottom = topPos + detailViewY() + detailVisibleRows() * 17;
        if (y >= viewportBottom || y + height <= topPos + detailViewY()) {
            return;
        }
        screenTransform.enableScissor(graphics, 104, detailViewY(), detailScrollX(),
                detailViewY() + detailVisibleRows() * 17);
        graphics.fill(x, y, x + width, y + height, 0x806E5B51);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xE62A2421);
        StructuredDiagnostic diagnostic = rulePreviewDiagnostic(channel);
        int color = diagnostic == StructuredDiagnostic.NONE ? 0xF0DFBF : 0xFFB084;
        graphics.pose().pushPose();
        graphics.pose().translate(x + 3, y + 2, 0.0F);
        graphics.pose().scale(0.82F, 0.82F, 1.0F);
        for (int index = 0; index < lines.size(); index++) {
            graphics.drawString(font, lines.get(index), 0, index * font.lineHeight, color,
                    false);
        }
        graphics.pose().popPose();
        graphics.disableScissor();
    }

    private String rulePreviewText(BridgeScreenDraft.DraftChannel channel) {
        // An unsaved ruleDraft takes precedence over the saved rule source; while editing, the
        // local preview and diagnostics are shown instead of the server-side ones.
        String ruleSource = channel.ruleDraft == null ? channel.outputRuleSource : channel.ruleDraft;
        StructuredDiagnostic diagnostic = rulePreviewDiagnostic(channel);
        String previewValue = isRuleEditing(channel) ? channel.localRulePreview : channel.outputRulePreview;
        if (ruleSource.isBlank()) {
            return Component.translatable("gui.create_afn.bridge.rule.preview.none").getString();
        }
        if (diagnostic != StructuredDiagnostic.NONE) {
            String detail = isRuleEditing(channel) ? channel.localRuleDetail : channel.outputRuleDetail;
            return StructuredRuleFeedback.message(ruleSource, diagnostic, detail).getString();
        }
        if (previewValue.isEmpty()) {
            return Component.translatable("gui.create_afn.bridge.rule.preview.absent").getString();
        }
        // A valid rule with a value is shown as an arrow followed by that value.
        return "\u2192 " + previewValue;
    }

    private StructuredDiagnostic rulePreviewDiagnostic(BridgeScreenDraft.DraftChannel channel) {
        return isRuleEditing(channel) ? channel.localRuleDiagnostic : channel.outputRuleDiagnostic;
    }

    private List<FormattedCharSequence> rulePreviewLines(BridgeScreenDraft.DraftChannel channel) {
        int wrapWidth = Math.max(1, (int) Math.floor((inputWidth() - 6) / 0.82F));
        String text = rulePreviewText(channel);
        if (!text.equals(cachedRulePreviewText) || wrapWidth != cachedRulePreviewWidth) {
            cachedRulePreviewText = text;
            cachedRulePreviewWidth = wrapWidth;
            cachedRulePreviewLines = font.split(Component.literal(text), wrapWidth);
        }
        return cachedRulePreviewLines;
    }

    private int rulePreviewHeight(BridgeScreenDraft.DraftChannel channel) {
        return Math.max(12, Mth.ceil(rulePreviewLines(channel).size() * font.lineHeight * 0.82F)
                + 4);
    }

    private static Component diagnosticComponent(StructuredDiagnostic diagnostic) {
        // A null diagnostic is treated as an invalid expression, so a translation key is always
        // formed.
        StructuredDiagnostic safeDiagnostic = diagnostic == null
                ? StructuredDiagnostic.INVALID_EXPRESSION
                : diagnostic;
        return Component.translatable("gui.create_afn.structured.diagnostic."
                + safeDiagnostic.name().toLowerCase(Locale.ROOT));
    }

	protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
		WIDE_BACKGROUND.blit(graphics, leftPos, topPos, 0.0F, 0.0F, 476, 272);
        renderColumnDividers(graphics);
		drawCentered(graphics, Component.translatable("screen.create_afn.bridge"), leftPos + 238, topPos + 4, 436, 0x4A2D31);
        renderTabs(graphics);
        renderList(graphics, mouseX, mouseY);
        switch (page) {
            case CHANNELS -> renderChannelPage(graphics, mouseX, mouseY);
            case DISPLAY -> renderDisplayPage(graphics);
            case SYNAXIS -> renderSynaxisPage(graphics, mouseX, mouseY);
            case COMPUTER -> renderComputerPage(graphics);
        }
        renderBottom(graphics);
    }

}

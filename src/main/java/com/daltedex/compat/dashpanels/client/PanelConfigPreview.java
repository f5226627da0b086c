/*
 * Draws a live preview under a panel configuration editor that shows what the editor's text
 * evaluates to. On each render the text is compiled with the compiler chosen by Kind. It is
 * recompiled only when the text or the structured-rules configuration revision changes. Every
 * referenced name is then resolved through the supplied resolver, and the rule is evaluated again
 * only when some resolved source differs from the last render. The result is wrapped to the widget
 * width and drawn in a color that separates values, empty or absent results, and errors.
 */
package com.daltedex.compat.dashpanels.client;

import com.daltedex.client.screen.StructuredRuleFeedback;
import com.daltedex.compat.dashpanels.PanelExpressions;
import com.daltedex.network.AFNWirelessValue;
import com.daltedex.structured.CompiledRule;
import com.daltedex.structured.StructuredDiagnostic;
import com.daltedex.structured.StructuredLimits;
import com.daltedex.structured.StructuredProjection;
import com.daltedex.structured.StructuredRuleCompiler;
import com.daltedex.structured.StructuredRulesConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import moth.boxxed.panels.api.module.config.ModuleConfigValue;
import moth.boxxed.panels.api.module.config.gui.ConfigFrameBuilder;
import moth.boxxed.panels.api.module.config.gui.widgets.ConfigFrameWidget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Shows the evaluated result of a panel expression below its editor. */
public final class PanelConfigPreview extends AbstractWidget
        implements ConfigFrameWidget<String, ModuleConfigValue.StringValue> {
    private final EditBox editor;
    private final Kind kind;
    private final Function<String, PanelExpressions.Source> resolver;
    /**
     * The last source seen for each dependency name, which also serves as the lookup during
     * evaluation. It is cleared on recompile so names from the old rule do not linger.
     */
    private final Map<String, PanelExpressions.Source> observations = new HashMap<>();
    private Set<String> dependencies = Set.of();
    private String source;
    /**
     * Together with source starting as null, this forces a compile on the first non-blank render.
     */
    private long rulesRevision = -1L;
    private CompiledRule rule;
    private StructuredLimits limits;
    private Component preview = Component.empty();
    private int color;
    private boolean evaluated;
    private List<FormattedCharSequence> previewLines = List.of();

    private PanelConfigPreview(EditBox editor, Kind kind, Function<String, PanelExpressions.Source> resolver) {
        super(0, 0, editor.getWidth(), 12, Component.empty());
        this.editor = editor;
        this.kind = kind;
        this.resolver = resolver;
        // Inactive, so the widget does not respond to clicks.
        active = false;
    }

    public static void add(
        ConfigFrameBuilder builder,
        EditBox editor,
        Kind kind,
        Function<String, PanelExpressions.Source> resolver
    ) {
        PanelConfigPreview preview = new PanelConfigPreview(editor, kind, resolver);
        if (editor instanceof PanelSelectableEditBox<?, ?> multiline) {
            // Multiline editors host the preview themselves; the flag is true for NUMBER and
            // CONDITION and false for TEXT. Other editors get the preview on a row of its own.
            multiline.attachPreview(preview, kind != Kind.TEXT);
        } else {
            builder.nextRow().addWidget(preview);
        }
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        String current = editor.getValue();
        // Blank text clears the preview and resets source, so the next non-blank value is always
        // recompiled.
        if (current.isBlank()) {
            preview = Component.empty();
            previewLines = List.of();
            source = null;
            evaluated = false;
            return;
        }
        long revision = StructuredRulesConfig.configurationRevision();
        if (!current.equals(source) || revision != rulesRevision) {
            source = current;
            rulesRevision = revision;
            limits = StructuredRulesConfig.snapshotLimits();
            rule = switch (kind) {
                case TEXT -> StructuredRuleCompiler.compileBridge(source, limits);
                case NUMBER -> StructuredRuleCompiler.compileBridgeSignalStrength(source, limits);
                case CONDITION -> StructuredRuleCompiler.compileBridgeCondition(source, limits);
            };
            // Dependencies are the union of the names read for content and the names read for
            // strength.
            HashSet<String> names = new HashSet<>(rule.referencedRoots());
            names.addAll(rule.referencedStrengthRoots());
            dependencies = Set.copyOf(names);
            observations.clear();
            evaluated = false;
        }

        // Re-evaluate only when a referenced source changed since the last render.
        boolean changed = !evaluated;
        for (String name : dependencies) {
            PanelExpressions.Source found = resolver.apply(name);
            // put returns the previous observation, so any resolved source that differs marks the
            // preview stale. Right after a recompile the map is empty, and a name resolving to
            // null compares equal to that missing entry. Evaluation still runs in that case
            // because evaluated is false.
            if (!Objects.equals(observations.put(name, found), found)) {
                changed = true;
            }
        }
        if (changed) {
            StructuredProjection.Result result = rule.evaluateWireless(
                PanelExpressions.context(observations::get, limits)
            );
            if (result.present()) {
                preview = Component.literal(
                    "→ " + AFNWirelessValue.asText(result.value().orElseThrow())
                );
                color = 0xFFB8D5B6;
            } else {
                StructuredDiagnostic diagnostic = result.diagnostic();
                preview = Component.literal("→ ").append(
                    diagnostic == StructuredDiagnostic.NONE
                        ? Component.translatable("gui.create_afn.stock.preview.empty")
                        : StructuredRuleFeedback.message(
                            source, diagnostic, result.detail()
                        )
                );
                // Grey for no result or an absent source, and a reddish tone for any other
                // diagnostic.
                color = diagnostic == StructuredDiagnostic.NONE
                    || diagnostic == StructuredDiagnostic.ABSENT_SOURCE
                        ? 0xFFA5A8A6 : 0xFFE0A19A;
            }
            evaluated = true;
            previewLines = Minecraft.getInstance().font.split(preview, getWidth() - 4);
        }
        int x = editor.getX() + 2;
        // Placed one pixel below the editor, using a fixed 38-pixel height for
        // PanelSelectableEditBox and the editor's own height otherwise.
        int y = editor.getY() + (editor instanceof PanelSelectableEditBox
            ? 38 : editor.getHeight()) + 1;
        setPosition(x, y);
        Font font = Minecraft.getInstance().font;
        // At most four wrapped lines are drawn, nine pixels apart.
        for (int i = 0; i < Math.min(4, previewLines.size()); i++) {
            graphics.drawString(
                font,
                previewLines.get(i),
                x,
                y + i * 9,
                color,
                false
            );
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }

    public enum Kind {
        TEXT,
        NUMBER,
        CONDITION
    }
}

/*
 * Holds a panel rule string, either a condition or a signal-strength expression, that only changes
 * to text that compiles under the current structured limits. Construction, set and load all run
 * the same check, whose last result is cached per source and limit snapshot. buildGuiFrame adds a
 * client-side editor with a live preview.
 */
package com.daltedex.compat.dashpanels;

import com.daltedex.compat.dashpanels.client.AFNLeverClient;
import com.daltedex.compat.dashpanels.client.PanelConfigPreview;
import com.daltedex.compat.dashpanels.client.PanelSelectableEditBox;
import com.daltedex.structured.StructuredLimits;
import com.daltedex.structured.StructuredRuleCompiler;
import com.daltedex.structured.StructuredRulesConfig;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.function.Function;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.config.ModuleConfigValue;
import moth.boxxed.panels.api.module.config.gui.ConfigFrameBuilder;
import moth.boxxed.panels.api.module.config.gui.widgets.EditBoxFrameWidget;

import net.minecraft.client.Minecraft;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

public final class PanelRuleConfigValue extends ModuleConfigValue.StringValue {
    private static final int MAX_LENGTH = 1024;
    private final boolean condition;
    private String checkedSource;
    private StructuredLimits checkedLimits;
    private boolean checkedValid;
    private Function<String, PanelExpressions.Source> previewSource = name -> null;
    /**
     * Supplies names for completion in the editor; only the module form of withPreview sets it.
     */
    private java.util.function.Supplier<java.util.List<String>> channelNames = java.util.List::of;

    public PanelRuleConfigValue(String id, String defaultValue, boolean condition) {
        super(id, Objects.requireNonNull(defaultValue));
        this.condition = condition;
        if (!validSource(defaultValue)) throw new IllegalArgumentException("Invalid default panel rule");
    }

    public PanelRuleConfigValue withPreview(Function<String, PanelExpressions.Source> sources) {
        previewSource = Objects.requireNonNull(sources);
        return this;
    }

    public PanelRuleConfigValue withPreview(Module module) {
        previewSource = name -> PanelLinkPayloads.previewSource(module, name);
        channelNames = () -> PanelLinkPayloads.previewNames(module);
        return this;
    }

    @Override
    public void set(String source) {
        // Invalid text is dropped silently and the previous value kept.
        if (validSource(source)) super.set(source);
    }

    public void load(CompoundTag data, HolderLookup.Provider provider) {
        // Tag id 8 is a string and 99 matches any numeric tag; anything else leaves the current
        // value.
        if (!data.contains("value", 8) && !data.contains("value", 99)) return;
        // Numeric tags are accepted and read as their decimal text.
        var loaded = data.contains("value", 8)
            ? data.getString("value") : Integer.toString(data.getInt("value"));
        // Loaded text must pass both the rule check and the inherited validator; otherwise the
        // stored value is unchanged.
        if (validSource(loaded) && validator.test(loaded)) value = loaded;
    }

    private boolean validSource(String source) {
        // Both a 1024-character bound and a 4096-byte UTF-8 bound apply, and multi-byte characters
        // can reach the byte bound first.
        if (source == null || source.length() > MAX_LENGTH
                || source.getBytes(StandardCharsets.UTF_8).length > 4096) return false;
        // The cached result is reused only for the same source and the same limits.
        var limits = StructuredRulesConfig.snapshotLimits();
        if (source.equals(checkedSource) && limits.equals(checkedLimits)) return checkedValid;
        // Blank input is judged by the default, so a blank signal rule is valid exactly when its
        // default compiles.
        var effective = source.isBlank() ? defaultValue : source;
        // A blank condition is accepted as it is; everything else must compile.
        checkedValid = (condition && effective.isBlank())
            || (condition
                ? StructuredRuleCompiler.compileBridgeCondition(effective, limits).valid()
                : StructuredRuleCompiler.compileBridgeSignalStrength(effective, limits).valid());
        checkedSource = source;
        checkedLimits = limits;
        return checkedValid;
    }

    @OnlyIn(Dist.CLIENT)
    public void buildGuiFrame(ConfigFrameBuilder builder) {
        EditBoxFrameWidget<String, StringValue> widget =
            new PanelSelectableEditBox<>(this, text -> text, null, Minecraft.getInstance().font, 196, 16, getName());
        // The box length matches MAX_LENGTH, so typed text cannot exceed the character bound
        // checked in validSource.
        widget.setMaxLength(MAX_LENGTH);
        widget.setValue(get());
        // Edits go through set, so invalid text typed in the box is not stored.
        widget.valueSetter(ModuleConfigValue::set);
        AFNLeverClient.colorEditor(widget, condition);
        ((PanelSelectableEditBox) widget).setCompletionChannelNames(channelNames);
        builder.addWidget(widget);
        PanelConfigPreview.add(builder, widget, condition ? PanelConfigPreview.Kind.CONDITION
                : PanelConfigPreview.Kind.NUMBER, previewSource);
    }
}

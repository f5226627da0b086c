/*
 * Holds panel text that may embed ${ } expressions. It accepts only text that fits the channel
 * text limits, builds a wireless text value, and, when it contains ${, compiles under the current
 * structured limits. The check's result is cached for the last source and limit snapshot. save and
 * load go through ChannelTextStorage, and buildGuiFrame adds a client-side editor with a text
 * preview.
 */
package com.daltedex.compat.dashpanels;

import com.daltedex.api.channel.ChannelTextLimits;
import com.daltedex.compat.dashpanels.client.AFNLeverClient;
import com.daltedex.compat.dashpanels.client.PanelConfigPreview;
import com.daltedex.compat.dashpanels.client.PanelSelectableEditBox;
import com.daltedex.data.ChannelTextStorage;
import com.daltedex.network.AFNWirelessValue;
import com.daltedex.structured.StructuredLimits;
import com.daltedex.structured.StructuredRuleCompiler;
import com.daltedex.structured.StructuredRulesConfig;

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

public final class PanelTextConfigValue extends ModuleConfigValue.StringValue {
    private String checkedSource;
    private StructuredLimits checkedLimits;
    private boolean checkedValid;
    private Function<String, PanelExpressions.Source> previewSource = name -> null;
    private java.util.function.Supplier<java.util.List<String>> channelNames = java.util.List::of;

    public PanelTextConfigValue(String id, String defaultValue) {
        super(id, Objects.requireNonNull(defaultValue));
        if (!validSource(defaultValue)) throw new IllegalArgumentException("Invalid default panel text");
    }

    public PanelTextConfigValue withPreview(Function<String, PanelExpressions.Source> sources) {
        previewSource = Objects.requireNonNull(sources);
        return this;
    }

    public PanelTextConfigValue withPreview(Module module) {
        previewSource = name -> PanelLinkPayloads.previewSource(module, name);
        channelNames = () -> PanelLinkPayloads.previewNames(module);
        return this;
    }

    @Override
    public void set(String source) {
        // Rejected text is ignored and the previous value stays.
        if (validSource(source)) super.set(source);
    }

    @Override
    public void save(CompoundTag data, HolderLookup.Provider provider) {
        // Written through ChannelTextStorage, which load reads back.
        ChannelTextStorage.put(data, "value", value);
    }

    public void load(CompoundTag data, HolderLookup.Provider provider) {
        // A missing tag leaves the current value untouched.
        if (!ChannelTextStorage.contains(data, "value")) return;
        var loaded = ChannelTextStorage.get(data, "value");
        try {
            // Construction serves only as a check: an IllegalArgumentException rejects the text,
            // and the loaded value must then also pass validator.
            new AFNWirelessValue.Text(loaded);
            if (validator.test(loaded)) value = loaded;
        } catch (IllegalArgumentException ignored) { }
    }

    private boolean validSource(String source) {
        // ChannelTextLimits is checked first, so oversized text is rejected without compiling or
        // touching the cache.
        if (source == null || !ChannelTextLimits.accepts(source)) return false;
        // The cached result is reused only for the same source and the same limits.
        var limits = StructuredRulesConfig.snapshotLimits();
        if (source.equals(checkedSource) && limits.equals(checkedLimits)) return checkedValid;
        // Reset first, so a constructor throw leaves the cached result false for this source and
        // limits.
        checkedValid = false;
        try {
            new AFNWirelessValue.Text(source);
            // Plain text without ${ needs no compile; text with it is valid only if the whole
            // string compiles as a bridge rule.
            checkedValid = !source.contains("${")
                || StructuredRuleCompiler.compileBridge(source, limits).valid();
        } catch (IllegalArgumentException ignored) { }
        checkedSource = source;
        checkedLimits = limits;
        return checkedValid;
    }

    @OnlyIn(Dist.CLIENT)
    public void buildGuiFrame(ConfigFrameBuilder builder) {
        EditBoxFrameWidget<String, StringValue> widget =
            new PanelSelectableEditBox<>(this, text -> text, null, Minecraft.getInstance().font, 196, 16, getName());
        // The box allows at least 4096 characters, or the channel limit if that is larger;
        // validSource still decides what set stores.
        widget.setMaxLength(Math.max(4096, ChannelTextLimits.maximumUtf16Length()));
        widget.setValue(get());
        widget.valueSetter(ModuleConfigValue::set);
        // Colours the editor as a non-condition, the same choice PanelRuleConfigValue makes for
        // signal rules.
        AFNLeverClient.colorEditor(widget, false);
        ((PanelSelectableEditBox) widget).setCompletionChannelNames(channelNames);
        builder.addWidget(widget);
        PanelConfigPreview.add(builder, widget, PanelConfigPreview.Kind.TEXT, previewSource);
    }
}

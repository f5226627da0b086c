/*
 * Builds the dynamic filter's tooltip lines. The short form is a description plus a hint to hold
 * Shift. With Shift held on the client, appendTooltip resolves the filter's rules through
 * DynamicFilterRules. It then lists either the quotas with what is left of each, or the whitelist
 * mode followed by one bulleted line per attribute, name, item and tag rule.
 */
package com.daltedex.dynamicfilter;

import com.simibubi.create.content.logistics.filter.AttributeFilterWhitelistMode;
import com.simibubi.create.content.logistics.item.filter.attribute.ItemAttribute;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLEnvironment;

final class DynamicFilterSummary {
    private DynamicFilterSummary() {}

    /**
     * Ignores the filter and returns the two collapsed lines, the same ones appendTooltip adds
     * without Shift.
     */
    static List<Component> summary(ItemStack filter) {
        return List.of(
            Component.translatable("dynamic_filter.tooltip").withStyle(ChatFormatting.WHITE),
            Component.translatable("dynamic_filter.tooltip.shift").withStyle(ChatFormatting.DARK_GRAY));
    }

    static void appendTooltip(List<Component> tooltip, ItemStack filter) {
        tooltip.add(Component.translatable("dynamic_filter.tooltip").withStyle(ChatFormatting.WHITE));
        // Without Shift only the hint is added; shiftDown is false off the client, so a server
        // never builds the detail lines.
        if (!shiftDown()) {
            tooltip.add(Component.translatable("dynamic_filter.tooltip.shift").withStyle(ChatFormatting.DARK_GRAY));
            return;
        }

        DynamicFilterRules.Resolved rules = DynamicFilterRules.resolve(filter);
        tooltip.add(Component.translatable("dynamic_filter.details.header").withStyle(ChatFormatting.GOLD));
        // Quota filters are listed by appendQuotaTooltip instead of the mode and rule lists.
        if (rules.isQuota()) {
            appendQuotaTooltip(tooltip, filter);
            return;
        }

        if (rules.ruleCount() == 0) {
            tooltip.add(Component.translatable("dynamic_filter.details.empty").withStyle(ChatFormatting.DARK_GRAY));
            return;
        }

        // A filter with no stored mode is shown as WHITELIST_DISJ.
        AttributeFilterWhitelistMode mode = rules.mode() == null
            ? AttributeFilterWhitelistMode.WHITELIST_DISJ
            : rules.mode();
        tooltip.add(Component.translatable(modeKey(mode)).withStyle(ChatFormatting.YELLOW));
        // Lines follow a fixed order: attributes, then names, items and tags.
        for (ItemAttribute.ItemAttributeEntry entry : rules.attributes()) {
            tooltip.add(bullet().append(entry.attribute().format(entry.inverted())));
        }
        for (String name : rules.names()) {
            tooltip.add(bullet().append(Component.translatable("dynamic_filter.rule.name", name)));
        }
        for (String item : rules.items()) {
            tooltip.add(bullet().append(Component.translatable("dynamic_filter.rule.item", item)));
        }
        for (String tag : rules.tags()) {
            tooltip.add(bullet().append(Component.translatable("dynamic_filter.rule.tag", tag)));
        }
    }

    private static void appendQuotaTooltip(List<Component> tooltip, ItemStack filter) {
        tooltip.add(Component.translatable("dynamic_filter.mode.quota").withStyle(ChatFormatting.YELLOW));
        // Each line passes the kind's rule label, the amount left and the limit as arguments to
        // one quota translation.
        for (DynamicFilterData.QuotaLeft entry : DynamicFilterData.quotaEntries(filter)) {
            MutableComponent reference = switch (entry.kind()) {
                case ITEM -> Component.translatable("dynamic_filter.rule.item", entry.ref());
                case TAG -> Component.translatable("dynamic_filter.rule.tag", entry.ref());
                case NAME -> Component.translatable("dynamic_filter.rule.name", entry.ref());
                case ATTRIBUTE -> Component.translatable("dynamic_filter.rule.attribute", entry.ref());
            };
            tooltip.add(bullet().append(
                Component.translatable("dynamic_filter.rule.quota", reference, entry.left(), entry.limit())));
        }
        int totalLimit = DynamicFilterData.totalLimit(filter);
        // A negative total limit means none is set, and the total line is left out.
        if (totalLimit >= 0) {
            tooltip.add(bullet().append(
                Component.translatable("dynamic_filter.total", DynamicFilterData.totalLeft(filter), totalLimit)));
        }
    }

    private static MutableComponent bullet() {
        // Returns a new component on each call, because append mutates it and a shared one would
        // collect every appended rule.
        return Component.literal("· ").withStyle(ChatFormatting.DARK_GRAY);
    }

    private static String modeKey(AttributeFilterWhitelistMode mode) {
        return switch (mode) {
            case WHITELIST_DISJ -> "dynamic_filter.mode.disj";
            case WHITELIST_CONJ -> "dynamic_filter.mode.conj";
            case BLACKLIST -> "dynamic_filter.mode.deny";
        };
    }

    private static boolean shiftDown() {
        // Screen is a client class; checking the dist first keeps it from being reached on a
        // dedicated server.
        if (!FMLEnvironment.dist.isClient()) {
            return false;
        }
        return Screen.hasShiftDown();
    }
}

/*
 * Serializes Create item attribute entries into a compact JSON document with an optional mode and
 * an attributes array, and returns it only if DynamicFilterRules.parse accepts the result.
 * exportSingle omits the mode, exportAll requires one, and both go through exportDocument. Any
 * encoding failure, parse failure or runtime exception there yields an empty Optional instead of a
 * partial document.
 */
package com.daltedex.dynamicfilter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import com.simibubi.create.content.logistics.filter.AttributeFilterWhitelistMode;
import com.simibubi.create.content.logistics.item.filter.attribute.ItemAttribute.ItemAttributeEntry;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.RegistryOps;

import org.jetbrains.annotations.Nullable;

public final class DynamicFilterAttributeExport {
    private DynamicFilterAttributeExport() { }

    public static Optional<String> exportSingle(ItemAttributeEntry attribute, HolderLookup.Provider lookup) {
        return attribute == null ? Optional.empty() : exportDocument(List.of(attribute), null, lookup);
    }

    public static Optional<String> exportAll(
        List<ItemAttributeEntry> attributes,
        AttributeFilterWhitelistMode mode,
        HolderLookup.Provider lookup
    ) {
        return mode == null ? Optional.empty() : exportDocument(attributes, mode, lookup);
    }

    private static Optional<String> exportDocument(
        List<ItemAttributeEntry> attributes,
        @Nullable AttributeFilterWhitelistMode mode,
        HolderLookup.Provider lookup
    ) {
        // More than 32 entries yields empty instead of a truncated export.
        if (attributes == null || lookup == null || attributes.size() > 32) {
            return Optional.empty();
        }
        try {
            // Registry ops give the codec the lookup it needs for attributes that refer to
            // registry entries.
            var ops = RegistryOps.create(JsonOps.INSTANCE, lookup);
            var list = new JsonArray();
            for (var attribute : attributes) {
                var encoded = ItemAttributeEntry.CODEC.encodeStart(ops, attribute).result();
                // One entry that cannot be encoded aborts the whole export.
                if (encoded.isEmpty()) return Optional.empty();
                list.add(encoded.get());
            }
            var document = new JsonObject();
            if (mode != null) {
                document.addProperty("mode", switch (mode) {
                    case WHITELIST_DISJ -> "disj";
                    case WHITELIST_CONJ -> "conj";
                    case BLACKLIST -> "deny";
                });
            }
            document.add("attributes", list);
            var json = escapeNormalizedPunctuation(document.toString());
            // Make sure the exported document parses back.
            DynamicFilterRules.parse(json, lookup);
            return Optional.of(json);
        } catch (RuntimeException | DynamicFilterRules.SyntaxException exception) {
            return Optional.empty();
        }
    }

    private static String escapeNormalizedPunctuation(String json) {
        var escaped = new StringBuilder(json.length());
        for (int index = 0; index < json.length(); index++) {
            var character = json.charAt(index);
            var normalized = switch (character) {
                case '‘', '’', '“', '”', '\u3000', '，', '：', '｛', '｝', '；', '＂', '\ufeff' -> true;
                default -> false;
            };
            if (normalized) {
                escaped.append("\\u");
                for (int shift = 12; shift >= 0; shift -= 4) {
                    escaped.append(Character.forDigit(character >>> shift & 0xf, 16));
                }
            } else {
                escaped.append(character);
            }
        }
        return escaped.toString();
    }
}

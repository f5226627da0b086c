/*
 * Holds a fixed, ordered list of optional companion mods, each with a translation key and a link,
 * and reports which of them are absent from a given set of loaded mod ids.
 */
package com.daltedex.client;

import java.util.List;
import java.util.Set;

public final class AFNOptionalModRecommendations {
    public record Recommendation(String modId, String translationKey, String url) {
    }

    private static final List<Recommendation> ORDERED = List.of(
            new Recommendation("computercraft", "gui.create_afn.optional_mods.cct",
                    "https://modrinth.com/mod/cc-tweaked"),
            new Recommendation("dashpanels", "gui.create_afn.optional_mods.dashpanels",
                    "https://modrinth.com/mod/dashpanels"),
            new Recommendation("touhou_little_maid_afn", "gui.create_afn.optional_mods.sfn",
                    "https://www.mcmod.cn/class/31749.html")
    );

    private AFNOptionalModRecommendations() {
    }

    public static List<Recommendation> missing(Set<String> loadedModIds) {
        // Filtering keeps the order of ORDERED and returns an unmodifiable list, e.g. with only
        // the first mod loaded it gives the second and third entries.
        return ORDERED.stream().filter(mod -> !loadedModIds.contains(mod.modId())).toList();
    }

    public static List<Recommendation> ordered() {
        return ORDERED;
    }
}

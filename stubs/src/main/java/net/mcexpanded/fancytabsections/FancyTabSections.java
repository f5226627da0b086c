// Stand-in for FancyTabSections: keeps the sections added to each creative tab.
package net.mcexpanded.fancytabsections;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcexpanded.fancytabsections.creativetab.TabSection;
import net.minecraft.resources.ResourceLocation;

public final class FancyTabSections {
    private static final Map<ResourceLocation, List<TabSection>> SECTIONS = new LinkedHashMap<>();

    private FancyTabSections() {
    }

    public static void addSection(ResourceLocation tab, TabSection section) {
        SECTIONS.computeIfAbsent(tab, k -> new ArrayList<>()).add(section);
    }

    public static List<TabSection> getSections(ResourceLocation tab) {
        return SECTIONS.getOrDefault(tab, List.of());
    }
}

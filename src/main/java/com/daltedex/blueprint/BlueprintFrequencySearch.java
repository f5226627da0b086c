/*
 * Builds a text and registry-id index over blueprint frequency groups and filters it for the
 * editor search. index turns each group holding at least one item into an Entry whose lowercased
 * text joins labels, device and block ids, block and item names, board frequency data and fixed
 * location keywords. Each Entry also records the registry ids of its block, block item and stacks,
 * and the indexed groups are counted per device. matchingIndices returns the group indices whose
 * text contains the query or whose ids are set in the caller's item or block BitSets.
 */
package com.daltedex.blueprint;

import com.daltedex.AFNItems;
import com.daltedex.data.BoardData;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

public final class BlueprintFrequencySearch {
    private BlueprintFrequencySearch() {}

    /**
     * Queries must pass through here before matchingIndices, because entry text is stripped and
     * lowercased the same way; null becomes the empty query, which matches everything.
     */
    public static String normalize(String query) {
        return query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
    }

    public static Index index(List<BlueprintDocument.FrequencyGroup> groups,
                              HolderLookup.Provider registries) {
        List<Entry> entries = new ArrayList<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (BlueprintDocument.FrequencyGroup group : groups) {
            ItemStack first = group.first(registries), second = group.hasSecond()
                    ? group.second(registries) : ItemStack.EMPTY;
            // Groups with no item in either slot are left out of both the entries and the
            // per-device counts.
            if (first.isEmpty() && second.isEmpty()) continue;
            StringBuilder text = new StringBuilder();
            append(text, group.label()); append(text, group.device());
            append(text, group.blockId()); append(text, group.searchName());
            append(text, group.searchLocation());
            // Adds keyword phrases inferred from the label, block id and device, so typed keywords
            // can match groups by their source.
            append(text, location(group.label(), group.blockId(), group.device()));
            ResourceLocation blockKey = ResourceLocation.tryParse(group.blockId());
            int blockId = -1, blockItemId = -1;
            // Unknown or unparsable block ids leave blockId and blockItemId at -1, which hit
            // treats as no match.
            if (blockKey != null && BuiltInRegistries.BLOCK.containsKey(blockKey)) {
                Block block = BuiltInRegistries.BLOCK.get(blockKey);
                blockId = BuiltInRegistries.BLOCK.getId(block);
                // Blocks without an item form map to -1 instead of the air item's id.
                blockItemId = block.asItem() == Items.AIR ? -1 : BuiltInRegistries.ITEM.getId(block.asItem());
                append(text, block.getName().getString());
                append(text, block.asItem().getDescription().getString());
            }
            appendStack(text, first); appendStack(text, second);
            entries.add(new Entry(group.index(), group.device(), normalize(text.toString()), blockId, blockItemId,
                    first.isEmpty() ? -1 : BuiltInRegistries.ITEM.getId(first.getItem()),
                    second.isEmpty() ? -1 : BuiltInRegistries.ITEM.getId(second.getItem())));
            // Counts only groups that reached the index, keyed by device.
            counts.merge(group.device(), 1, Integer::sum);
        }
        return new Index(List.copyOf(entries), Map.copyOf(counts));
    }

    public static List<Integer> matchingIndices(Index index, String normalizedQuery,
                                                BitSet items, BitSet blocks) {
        List<Integer> matches = new ArrayList<>();
        for (Entry entry : index.entries()) {
            // An empty query matches every entry; otherwise a single text or id hit is enough, so
            // the BitSets widen the result rather than narrow it.
            if (normalizedQuery.isEmpty() || entry.text().contains(normalizedQuery)
                    || hit(blocks, entry.blockId()) || hit(items, entry.blockItemId())
                    || hit(items, entry.firstItemId()) || hit(items, entry.secondItemId()))
                matches.add(entry.groupIndex());
        }
        return List.copyOf(matches);
    }

    /**
     * A negative id means the entry has no such block or item; a null BitSet turns that id filter
     * off.
     */
    private static boolean hit(BitSet bits, int id) { return id >= 0 && bits != null && bits.get(id); }

    private static void appendStack(StringBuilder text, ItemStack stack) {
        if (stack.isEmpty()) return;
        append(text, BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        append(text, stack.getHoverName().getString());
        // Board stacks also contribute their frequency, custom title and every alias, so a search
        // for any of them finds the group.
        if (AFNItems.isBoard(stack)) {
            BoardData board = BoardData.from(stack);
            append(text, board.frequency()); append(text, board.customTitle());
            board.aliases().forEach(alias -> append(text, alias.value()));
        }
    }
    private static void append(StringBuilder text, String value) {
        // Values are newline-separated; null and empty ones are skipped.
        if (value != null && !value.isEmpty()) text.append(value).append('\n');
    }

    private static String location(String label, String blockId, String device) {
        String source = label.toLowerCase(Locale.ROOT);
        // Devices whose id starts with 'sable:' get one base phrase and all others get the other;
        // the rules below add more phrases, and the same word may appear twice.
        StringBuilder location = new StringBuilder(device.startsWith("sable:")
                ? "sable 物理结构 子结构 " : "create 蓝图 ");
        // Prefix checks use the label as given, substring checks use its lowercased form, and
        // block ids are compared exactly.
        if (label.startsWith("隐藏面")) location.append("隐藏式信道面 隐藏终端 ");
        if (source.contains("currentstack") || source.contains("portable_terminal_data"))
            location.append("导航台 便携式信道终端 ");
        if (source.contains("controllerdata") || label.startsWith("按键")
                || blockId.equals("create:lectern_controller"))
            location.append("遥控器 讲台 按键 主频 副频 ");
        if (source.contains("keys") || source.contains("firstitem")
                || blockId.equals("simulated:linked_typewriter"))
            location.append("无线红石打字机 打字机 按键 ");
        if (source.contains("channels[")) location.append("桥接器 信道 屏幕 ");
        if (source.contains("frequency_items")) location.append("无线 频率槽 频段槽 ");
        return location.toString();
    }

    public record Entry(int groupIndex, String device, String text, int blockId, int blockItemId,
                        int firstItemId, int secondItemId) {}
    public record Index(List<Entry> entries, Map<String, Integer> groupCounts) {}
}

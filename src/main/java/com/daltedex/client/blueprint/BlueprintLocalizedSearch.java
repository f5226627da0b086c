/*
 * Matches a query against every item and block by substring and returns the matching registry ids
 * as two bit sets. The first non-empty query builds and caches one normalized text per entry,
 * joining the translated name and the registry key with a newline, so later calls only scan that
 * list. The cached names keep the language that was active when they were built.
 */
package com.daltedex.client.blueprint;

import com.daltedex.blueprint.BlueprintFrequencySearch;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/// Substring search over Minecraft's text as displayed in the client's active
/// language, plus the registry ids of items and blocks.
public final class BlueprintLocalizedSearch {
	private List<Name> items;
	private List<Name> blocks;

	public Matches match(String text) {
		String query = BlueprintFrequencySearch.normalize(text);
		// An empty normalized query matches nothing and does not build the cache.
		if (query.isEmpty())
			return new Matches(new BitSet(), new BitSet());
		if (items == null) {
			List<Name> itemNames = new ArrayList<>();
			for (Item item : BuiltInRegistries.ITEM) {
				int id = BuiltInRegistries.ITEM.getId(item);
				// Ids outside 0 to 65535 are skipped, so every bit set index stays in that range.
				if (id < 0 || id >= 0x10000)
					continue;
				itemNames.add(new Name(id, BlueprintFrequencySearch.normalize(
						item.getDescription().getString() + "\n" + BuiltInRegistries.ITEM.getKey(item))));
			}
			List<Name> blockNames = new ArrayList<>();
			for (Block block : BuiltInRegistries.BLOCK) {
				int id = BuiltInRegistries.BLOCK.getId(block);
				if (id < 0 || id >= 0x10000)
					continue;
				blockNames.add(new Name(id, BlueprintFrequencySearch.normalize(
						block.getName().getString() + "\n" + BuiltInRegistries.BLOCK.getKey(block))));
			}
			items = List.copyOf(itemNames);
			blocks = List.copyOf(blockNames);
		}
		return new Matches(match(items, query), match(blocks, query));
	}

	private static BitSet match(List<Name> names, String query) {
		BitSet ids = new BitSet();
		for (Name name : names)
			if (name.text.contains(query))
				ids.set(name.id);
		return ids;
	}

	private record Name(int id, String text) {
	}

	public record Matches(BitSet items, BitSet blocks) {
	}
}

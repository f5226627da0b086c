/*
 * Turns a free-text selector into an ItemStack by trying an exact registry id first, then an alias
 * table built from each item's registry path, description id, translated text and hover name, and
 * finally LogisticsItemResolver. Results, including EMPTY misses, go into a 256-entry
 * access-ordered cache. The alias table and cache are dropped when Language.getInstance() changes,
 * and reload rebuilds them. The public methods are synchronized on the class, so one thread at a
 * time changes the shared static state.
 */
package com.daltedex.logistics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Reload-safe bounded resolver for display names and translations. Registry
 * lookup remains authoritative; ambiguous names are never arbitrarily
 * assigned.
 */
public final class DisplayItemResolver {

	private static final int MAX_SELECTOR_LENGTH = 256;
	private static final int CACHE_LIMIT = 256;
	/**
	 * The language the alias table and cache were built against, compared by identity.
	 */
	private static Language language;
	private static Map<String, Item> aliases;
	private static Set<String> ambiguous;
	/**
	 * An access-ordered LinkedHashMap used as an LRU cache: adding a 257th entry evicts the least
	 * recently read or written selector.
	 */
	private static final Map<String, ItemStack> RESOLVED = new LinkedHashMap<>(32, .75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, ItemStack> eldest) {
			return size() > CACHE_LIMIT;
		}
	};

	private DisplayItemResolver() {
	}

	public static synchronized ItemStack resolve(String selector) {
		// Selectors are stripped first, so " stone " and "stone" share one cache entry; blank or
		// over-256-char input returns EMPTY without being cached.
		String value = selector == null ? "" : selector.strip();
		if (value.isEmpty() || value.length() > MAX_SELECTOR_LENGTH)
			return ItemStack.EMPTY;
		// A new language instance clears aliases and cache before lookup, so names cached under
		// the old language are not returned.
		if (language != Language.getInstance())
			invalidate();
		ItemStack cached = RESOLVED.get(value);
		if (cached != null)
			return cached;
		// A parseable id naming a registered item wins over any alias; ids that resolve to air
		// fall through to alias lookup.
		ResourceLocation id = ResourceLocation.tryParse(value);
		if (id != null) {
			Item exact = BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
			if (exact != Items.AIR) {
				ItemStack stack = exact.getDefaultInstance();
				RESOLVED.put(value, stack);
				return stack;
			}
		}
		ensureAliases();
		String key = normalize(value);
		ItemStack stack;
		// Names claimed by two different items resolve to EMPTY instead of picking one, and
		// unknown names go to LogisticsItemResolver; either outcome is cached.
		if (ambiguous.contains(key))
			stack = ItemStack.EMPTY;
		else {
			Item item = aliases.get(key);
			stack = item == null ? LogisticsItemResolver.resolve(value) : item.getDefaultInstance();
		}
		RESOLVED.put(value, stack);
		return stack;
	}

	public static synchronized void reload() {
		invalidate();
		LogisticsItemResolver.prepareAliases();
		ensureAliases();
	}

	private static void invalidate() {
		language = Language.getInstance();
		aliases = null;
		ambiguous = null;
		RESOLVED.clear();
	}

	private static void ensureAliases() {
		Language current = Language.getInstance();
		// Rebuilds only when no table exists or the language changed.
		if (aliases != null && language == current)
			return;
		Map<String, Item> names = new HashMap<>();
		Set<String> collisions = new HashSet<>();
		for (Item item : BuiltInRegistries.ITEM) {
			if (item == null || item == Items.AIR) continue;
			ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
			if (id == null) continue;
			addAlias(names, collisions, id.getPath(), item);
			// Name lookups are guarded so an item whose names fail still keeps the path alias
			// added above.
			try {
				String description = item.getDescriptionId();
				addAlias(names, collisions, description, item);
				addAlias(names, collisions, current.getOrDefault(description), item);
				addAlias(names, collisions, item.getDefaultInstance().getHoverName().getString(), item);
			} catch (RuntimeException | LinkageError ignored) {
				// Items whose names fail to resolve keep only their registry path alias.
			}
		}
		// Immutable copies are stored together with the language they were built for, and the
		// cache is cleared because it may hold results from the old table.
		aliases = Map.copyOf(names);
		ambiguous = Set.copyOf(collisions);
		language = current;
		RESOLVED.clear();
	}

	private static void addAlias(Map<String, Item> names, Set<String> collisions,
		String alias, Item item) {
		String key = normalize(alias);
		// A key marked as colliding stays excluded, so a third item with the same name cannot
		// claim it; the same item adding one alias twice is not a collision.
		if (key.isEmpty() || collisions.contains(key))
			return;
		Item previous = names.putIfAbsent(key, item);
		if (previous != null && previous != item) {
			names.remove(key);
			collisions.add(key);
		}
	}

	private static String normalize(String value) {
		// Case-folds with Locale.ROOT so keys do not depend on the default locale.
		return value == null ? "" : value.strip()
			.toLowerCase(java.util.Locale.ROOT);
	}
}

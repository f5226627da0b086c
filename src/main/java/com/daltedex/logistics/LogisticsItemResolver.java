/*
 * Turns player-typed text into an item stack: text that parses as a registered item id wins
 * outright, and anything else is trimmed, lowercased and looked up in an alias index built from
 * every registered item's id path and one translated name per description id. Translations are
 * layered, and each layer only fills keys the earlier ones left empty: the bundled dictionary
 * first, then mod-jar language files (zh_cn, then zh_tw, then en_us), then the server resource
 * manager's language files when a server is given. An alias claimed by two different items moves
 * to an ambiguous set and resolves to nothing. Indexes, translation maps and per-locale mod maps
 * live in static fields published under one shared lock. The server index is rebuilt whenever the
 * server hands out a different resource manager instance.
 */
package com.daltedex.logistics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

/**
 * Resolves player-authored item names.
 *
 * <p>The resolver accepts ItemId paths, the localized display names exposed by installed
 * resource packs, and a bundled fallback dictionary for common vanilla names.
 */
public final class LogisticsItemResolver {
	private static final String BUNDLED_VANILLA_ZH_CN = "assets/create_afn/logistics/item_aliases_zh_cn.json";
	private static final List<String> FALLBACK_LOCALES = List.of("zh_cn", "zh_tw", "en_us");
	/**
	 * 4 MiB, i.e. 4,194,304 bytes; larger or empty language files are skipped before any parsing.
	 */
	private static final long MAX_LANGUAGE_FILE_BYTES = 4L * 1024L * 1024L;
	/**
	 * Counts language files actually read across all mods and namespaces, so a huge mod list stops
	 * scanning after 4,096 reads.
	 */
	private static final int MAX_MOD_LANGUAGE_FILES = 4_096;
	// Rebuilding the full item registry on every worker tick is expensive. AliasIndex is
	// immutable, so volatile publication is enough to make reads lock-free once built.
	private static final Object INDEX_LOCK = new Object();
	/**
	 * Index built against a live server, tagged with the resource manager it was built from.
	 */
	private static volatile AliasIndex cachedIndex;
	/**
	 * Index built with no server, so it has no resource-pack layer; its resources tag is null, so
	 * once built it is reused for good.
	 */
	private static volatile AliasIndex standaloneIndex;
	/**
	 * Cached once even when empty, so the classpath resource is read at most once.
	 */
	private static volatile Map<String, String> bundledTranslations;
	/**
	 * Set by the first successful mod scan together with modNameVariants; later calls return it
	 * regardless of their descriptionIds argument.
	 */
	private static volatile Map<String, String> modTranslations;
	/**
	 * Every normalized name a mod gives a description id in any fallback locale, not just the one
	 * that won in modTranslations.
	 */
	private static volatile Map<String, Set<String>> modNameVariants;
	/**
	 * Access-ordered map used as a four-entry LRU cache: a get moves the locale to the end, so the
	 * first key in iteration is the least recently used.
	 */
	private static final Map<String, Map<String, String>> MOD_LOCALES = new LinkedHashMap<>(4, 0.75F, true);

	private LogisticsItemResolver() {
	}

	/**
	 * Uses the standalone index, so only registry ids, the bundled dictionary and mod language
	 * files are matched.
	 */
	public static ItemStack resolve(String selector) {
		return resolve(null, selector);
	}

	/** Builds item aliases on the caller's thread before it is shared with worker threads. */
	public static void prepareAliases() {
		// Only warms the standalone index; a server-backed index is still built lazily on its
		// first resolve with that server.
		aliasIndex(null);
	}

	/** Accepts an item's adapter translation key and any localized name exposed by the client/mods. */
	public static boolean matchesTranslatedName(String translationKey, String name) {
		// Bundled names are compared case-insensitively; mod names are compared after normalize,
		// which also trims and lowercases.
		if (translationKey == null || name == null || name.isBlank()) {
			return false;
		}
		String bundled = loadBundledTranslations().get(translationKey);
		if (bundled != null && bundled.equalsIgnoreCase(name)) {
			return true;
		}
		// If mod translations have not been loaded yet, building the standalone index loads them
		// and fills modNameVariants; it can still be null if the mod list is unavailable.
		Map<String, Set<String>> variants = modNameVariants;
		if (variants == null) {
			prepareAliases();
			variants = modNameVariants;
		}
		return variants != null && variants.getOrDefault(translationKey, Set.of()).contains(normalize(name));
	}

	@SuppressWarnings("deprecation")
	public static ItemStack resolve(MinecraftServer server, String selector) {
		String value = selector == null ? "" : selector.trim();
		// Input longer than 256 code points is rejected before any parsing or lookup.
		if (value.isEmpty() || value.codePointCount(0, value.length()) > 256) {
			return ItemStack.EMPTY;
		}
		// A bare path such as "stone" also parses, in the default minecraft namespace, so vanilla
		// id paths resolve here without the index; text with spaces or upper case does not parse
		// and falls through.
		ResourceLocation exactId = ResourceLocation.tryParse(value);
		if (exactId != null) {
			Item exact = BuiltInRegistries.ITEM.getOptional(exactId).orElse(null);
			if (exact != null && exact != Items.AIR) {
				return exact.getDefaultInstance();
			}
		}
		// Only reached when the text is not a registered id, or names air.
		AliasIndex index = aliasIndex(server);
		String key = normalize(value);
		// A mailbox command is resource input, not a natural-language query: ambiguous display
		// text must be rejected instead of guessing one item from the dictionary.
		if (index.ambiguous().contains(key)) {
			return ItemStack.EMPTY;
		}
		Item item = index.items().get(key);
		return item != null && item != Items.AIR ? item.getDefaultInstance() : ItemStack.EMPTY;
	}

	private static AliasIndex aliasIndex(MinecraftServer server) {
		// Without a server a separate standalone cache is used, so the registry is not rebuilt
		// on every call. Each cache is rebuilt when the resource manager changes.
		AliasIndex current = server == null ? standaloneIndex : cachedIndex;
		// Compared by identity: a resource reload that replaces the manager forces a rebuild even
		// if contents are equal.
		Object resources = server == null ? null : server.getResourceManager();
		if (current != null && current.resources() == resources) {
			return current;
		}
		// Re-checks under the lock so two threads that both missed the cache build the index only
		// once.
		synchronized (INDEX_LOCK) {
			current = server == null ? standaloneIndex : cachedIndex;
			if (current != null && current.resources() == resources) {
				return current;
			}
			current = buildIndex(server);
			if (server == null) {
				standaloneIndex = current;
			} else {
				cachedIndex = current;
			}
			return current;
		}
	}

	private static AliasIndex buildIndex(MinecraftServer server) {
		Map<String, Item> items = new HashMap<>();
		Set<String> ambiguous = new HashSet<>();
		Set<String> descriptionIds = new HashSet<>();
		// Collects every item's description id so language files keep only item-name keys and
		// ignore block, GUI and other text.
		for (Item item : BuiltInRegistries.ITEM) {
			if (item != null && item != Items.AIR) {
				descriptionIds.add(item.getDescriptionId());
			}
		}
		// Copy of the bundled map, so putIfAbsent below lets mod text fill only keys the bundled
		// dictionary lacks.
		Map<String, String> translations = new HashMap<>(loadBundledTranslations());
		loadModTranslations(descriptionIds).forEach(translations::putIfAbsent);
		if (server != null) {
			// Resource-pack zh_cn/zh_tw and built-in en_us text form a lower layer; the bundled
			// dictionary and mod translations already present take precedence.
			loadFallbackTranslations(server, descriptionIds).forEach(translations::putIfAbsent);
		}
		for (Item item : BuiltInRegistries.ITEM) {
			if (item == null || item == Items.AIR) {
				continue;
			}
			ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
			if (id == null) {
				continue;
			}
			// Id paths from different namespaces can collide; for example two mods both
			// registering "gear" make "gear" ambiguous and unresolvable by path.
			addAlias(items, ambiguous, id.getPath(), item);
			String translated = translations.get(item.getDescriptionId());
			// A translation equal to its own key is an untranslated placeholder and would only add
			// a useless alias.
			if (translated != null && !translated.isBlank() && !translated.equals(item.getDescriptionId())) {
				addAlias(items, ambiguous, translated, item);
			}
		}
		// Immutable copies let readers use the index without locking once it is published through
		// the volatile field.
		return new AliasIndex(server == null ? null : server.getResourceManager(), Map.copyOf(items), Set.copyOf(ambiguous));
	}

	private static Map<String, String> loadBundledTranslations() {
		Map<String, String> current = bundledTranslations;
		if (current != null) {
			return current;
		}
		synchronized (INDEX_LOCK) {
			current = bundledTranslations;
			if (current != null) {
				return current;
			}
			// Parsed with no key filter, so every string entry in the bundled file is kept.
			Map<String, String> loaded = new HashMap<>();
			try (InputStream stream = LogisticsItemResolver.class
					.getClassLoader()
					.getResourceAsStream(BUNDLED_VANILLA_ZH_CN)) {
				if (stream != null) {
					loadTranslationJson(stream, loaded);
				}
			} catch (IOException | RuntimeException ignored) {
				// Fall back to translations provided by resource packs or server language files.
			}
			// Failures leave an empty map cached, so later lookups fall back to the other layers
			// instead of retrying.
			current = loaded.isEmpty() ? Map.of() : Map.copyOf(loaded);
			bundledTranslations = current;
			return current;
		}
	}

	private static Map<String, String> loadModTranslations(Set<String> descriptionIds) {
		Map<String, String> current = modTranslations;
		if (current != null) {
			return current;
		}
		ModList mods;
		try {
			// Outside a running loader this can throw or return null; both cases skip the mod
			// layer without caching, so a later call may retry.
			mods = ModList.get();
		} catch (RuntimeException | LinkageError ignored) {
			return Map.of();
		}
		if (mods == null) {
			return Map.of();
		}
		synchronized (INDEX_LOCK) {
			current = modTranslations;
			if (current != null) {
				return current;
			}
			Map<String, String> loaded = new HashMap<>();
			Map<String, Set<String>> variants = new HashMap<>();
			try {
				for (String locale : FALLBACK_LOCALES) {
					// Locales are visited in zh_cn, zh_tw, en_us order and putIfAbsent keeps the
					// first text, so zh_cn wins when several locales name the same key.
					modLocale(mods, locale).forEach((key, text) -> {
						if (!descriptionIds.contains(key)) {
							return;
						}
						loaded.putIfAbsent(key, text);
						variants.computeIfAbsent(key, unused -> new HashSet<>()).add(normalize(text));
					});
				}
			} catch (RuntimeException | LinkageError ignored) {
				// Built-in language providers are optional. Missing metadata must leave vanilla,
				// resource-pack, and English aliases available.
			}
			current = loaded.isEmpty() ? Map.of() : Map.copyOf(loaded);
			Map<String, Set<String>> immutable = new HashMap<>();
			variants.forEach((key, names) -> immutable.put(key, Set.copyOf(names)));
			// Written before modTranslations so that a thread seeing modTranslations set also
			// finds the variants map assigned.
			modNameVariants = Map.copyOf(immutable);
			modTranslations = current;
			return current;
		}
	}

	public static Map<String, String> nameTranslations(String locale) {
		// Only lower-case forms such as "zh_cn" or "fil_ph" pass; "zh_CN" or "en-us" return an
		// empty map.
		if (locale == null || !locale.matches("[a-z]{2,3}_[a-z]{2}")) {
			return Map.of();
		}
		Map<String, String> result = new HashMap<>();
		// For zh_cn the bundled dictionary takes precedence and mod files only fill the gaps.
		if (locale.equals("zh_cn")) {
			result.putAll(loadBundledTranslations());
		}
		ModList mods = ModList.get();
		if (mods != null) {
			modLocale(mods, locale).forEach(result::putIfAbsent);
		}
		return Map.copyOf(result);
	}

	private static Map<String, String> modLocale(ModList mods, String locale) {
		synchronized (INDEX_LOCK) {
			// Runs entirely under INDEX_LOCK, which the callers may already hold; Java monitors
			// are reentrant, so the nested lock does not block.
			Map<String, String> cached = MOD_LOCALES.get(locale);
			if (cached != null) {
				return cached;
			}
			// Accepts bundled keys as well as item description ids, so locales can cover names the
			// bundled dictionary knows about.
			Set<String> keys = new HashSet<>(loadBundledTranslations().keySet());
			for (Item item : BuiltInRegistries.ITEM) {
				if (item != null && item != Items.AIR) {
					keys.add(item.getDescriptionId());
				}
			}
			Map<String, String> loaded = new HashMap<>();
			int visited = 0;
			Set<Path> seen = new HashSet<>();
			for (IModFileInfo fileInfo : mods.getModFiles()) {
				if (visited >= MAX_MOD_LANGUAGE_FILES) {
					break;
				}
				try {
					if (fileInfo == null || fileInfo.getFile() == null) {
						continue;
					}
					IModFile file = fileInfo.getFile();
					for (String namespace : namespaces(fileInfo)) {
						if (visited >= MAX_MOD_LANGUAGE_FILES) {
							break;
						}
						Path path = file.findResource("assets", namespace, "lang", locale + ".json");
						// The normalized path set stops the same file, reached through both a
						// namespace and a mod id or through two mods in one file, from being read
						// twice.
						if (path == null || !seen.add(path.normalize()) || !Files.isRegularFile(path)) {
							continue;
						}
						visited++;
						// Entries are put only if absent, so the first file to define a key wins
						// within this locale.
						loadTranslationPath(path, loaded, keys);
					}
				} catch (RuntimeException | LinkageError ignored) {
					// Continue scanning unrelated mod files; one malformed metadata entry must not
					// discard every other fallback dictionary.
				}
			}
			Map<String, String> result = Map.copyOf(loaded);
			// Evicts the least recently used locale before adding a new one, keeping at most four
			// locales cached.
			if (MOD_LOCALES.size() >= 4) {
				MOD_LOCALES.remove(MOD_LOCALES.keySet().iterator().next());
			}
			MOD_LOCALES.put(locale, result);
			return result;
		}
	}

	private static Set<String> namespaces(IModFileInfo fileInfo) {
		Set<String> result = new LinkedHashSet<>();
		// One mod file can hold several mods, each contributing its own namespaces.
		List<IModInfo> mods = fileInfo.getMods();
		if (mods == null) {
			return result;
		}
		for (IModInfo mod : mods) {
			if (mod == null) {
				continue;
			}
			// Use the asset namespace declared by the mod. The modId is usually the same but not
			// necessarily; checking both avoids silently missing valid language resources.
			addNamespace(result, mod.getNamespace());
			addNamespace(result, mod.getModId());
		}
		return result;
	}

	private static void addNamespace(Set<String> target, String namespace) {
		// Building a probe location checks that the string is a legal resource namespace; invalid
		// ids are dropped instead of failing later in findResource.
		if (namespace != null && ResourceLocation.tryBuild(namespace, "language_probe") != null) {
			target.add(namespace);
		}
	}

	/**
	 * Returns true only when the file had a usable size and parsed without error, even if no key
	 * was accepted.
	 */
	static boolean loadTranslationPath(Path path, Map<String, String> target,
			Set<String> acceptedKeys) {
		if (path == null || target == null || acceptedKeys == null) {
			return false;
		}
		try {
			long size = Files.size(path);
			if (size <= 0 || size > MAX_LANGUAGE_FILE_BYTES) {
				return false;
			}
			try (InputStream stream = Files.newInputStream(path)) {
				loadTranslationJson(stream, target, acceptedKeys);
			}
			return true;
		} catch (IOException | RuntimeException ignored) {
			return false;
		}
	}

	private static Map<String, String> loadFallbackTranslations(
			MinecraftServer server,
			Set<String> descriptionIds) {
		Map<String, String> result = new HashMap<>();
		try {
			ResourceManager resources = server.getResourceManager();
			if (resources == null) {
				return Map.of();
			}
			// Each locale fills its own map so that, after merging, locale order decides
			// precedence rather than namespace scan order.
			Map<String, Map<String, String>> locales = new HashMap<>();
			for (String locale : FALLBACK_LOCALES) {
				locales.put(locale, new HashMap<>());
			}
			// Probe the concrete lang file of every namespace for each locale.
			for (String locale : FALLBACK_LOCALES) {
				for (String namespace : resources.getNamespaces()) {
					ResourceLocation location = ResourceLocation.fromNamespaceAndPath(
							namespace,
							"lang/" + locale + ".json");
					Resource resource = resources.getResource(location).orElse(null);
					if (resource == null) {
						continue;
					}
					try (InputStream stream = resource.open()) {
						// Within one locale the first namespace to supply a key keeps it.
						loadTranslationJson(stream, locales.get(locale), descriptionIds);
					} catch (IOException | RuntimeException ignored) {
						// Continue scanning other language files; an optional fallback must not
						// abort the authoritative registry index.
					}
				}
			}
			// Merges zh_cn first, then zh_tw, then en_us, each only filling missing keys.
			for (String locale : FALLBACK_LOCALES) {
				for (Map.Entry<String, String> entry : locales.get(locale).entrySet()) {
					result.putIfAbsent(entry.getKey(), entry.getValue());
				}
			}
		} catch (RuntimeException ignored) {
			// Leave ItemId/ID-path aliases and terminal translations usable.
		}
		return result.isEmpty() ? Map.of() : Map.copyOf(result);
	}

	private static void loadTranslationJson(InputStream stream, Map<String, String> target)
			throws IOException {
		loadTranslationJson(stream, target, null);
	}

	/**
	 * A null acceptedKeys accepts every key; malformed JSON throws a runtime parse error, which
	 * the callers catch.
	 */
	private static void loadTranslationJson(InputStream stream, Map<String, String> target,
			Set<String> acceptedKeys) throws IOException {
		if (stream == null || target == null) {
			return;
		}
		JsonElement root = JsonParser.parseReader(
				new InputStreamReader(stream, StandardCharsets.UTF_8));
		if (!root.isJsonObject()) {
			return;
		}
		JsonObject object = root.getAsJsonObject();
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			JsonElement value = entry.getValue();
			// Non-string values such as nested objects, numbers or null are skipped.
			if (value == null
					|| !value.isJsonPrimitive()
					|| !value.getAsJsonPrimitive().isString()) {
				continue;
			}
			String key = entry.getKey();
			String text = value.getAsString();
			if (key != null && !key.isBlank() && text != null && !text.isBlank()
					&& (acceptedKeys == null || acceptedKeys.contains(key))) {
				// putIfAbsent lets text already in target, from an earlier file or layer, win over
				// this file.
				target.putIfAbsent(key, text);
			}
		}
	}

	/**
	 * Example: "Copper Gear" for item A stores "copper gear"→A; the same alias for item B removes
	 * it and marks it ambiguous; a third item then hits the ambiguous check and is ignored. The
	 * same item adding the same alias twice keeps it.
	 */
	private static void addAlias(Map<String, Item> items, Set<String> ambiguous, String alias, Item item) {
		String key = normalize(alias);
		if (key.isEmpty() || ambiguous.contains(key)) {
			return;
		}
		Item previous = items.putIfAbsent(key, item);
		if (previous != null && previous != item) {
			items.remove(key);
			ambiguous.add(key);
		}
	}

	private static String normalize(String value) {
		// Locale.ROOT keeps lowercasing independent of the server's default locale, so for example
		// "I" always becomes "i".
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * resources is kept only as an identity token for cache checks.
	 */
	private record AliasIndex(Object resources, Map<String, Item> items, Set<String> ambiguous) {
	}
}

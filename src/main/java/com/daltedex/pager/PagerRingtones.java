/*
 * Turns a free-form disc identifier into an item stack and then a jukebox song. normalizeDiscId
 * yields the canonical resource-location string, or "" for null, empty, over-256-character or
 * unparseable input. discStack looks that up in the item registry and keeps it only if it has the
 * JUKEBOX_PLAYABLE component. discSong resolves the stack against the supplied registries. Each
 * step returns an empty value instead of throwing.
 */
package com.daltedex.pager;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSong;

/** Sanitizes a free-form disc identifier into an optional jukebox song. */
public final class PagerRingtones {
	public static final int MAX_DISC_ID_LENGTH = 256;

	private PagerRingtones() {}

	public static String normalizeDiscId(String id) {
		if (id == null || id.isEmpty()) return "";
		// The length cap is checked before parsing, so overlong input is never handed to the
		// parser.
		if (id.length() > MAX_DISC_ID_LENGTH) return "";
		ResourceLocation parsed = ResourceLocation.tryParse(id);
		// Canonical form adds the default namespace, e.g. "music_disc_cat" becomes
		// "minecraft:music_disc_cat".
		return parsed == null ? "" : parsed.toString();
	}

	public static ItemStack discStack(String id) {
		ResourceLocation parsed = ResourceLocation.tryParse(normalizeDiscId(id));
		if (parsed == null) return ItemStack.EMPTY;
		// An unregistered id or an item without the jukebox component both end in ItemStack.EMPTY.
		return BuiltInRegistries.ITEM.getOptional(parsed).map(ItemStack::new)
				.filter(stack -> stack.has(DataComponents.JUKEBOX_PLAYABLE))
				.orElse(ItemStack.EMPTY);
	}

	/** Empty when the identifier names no playable disc. */
	public static Optional<Holder<JukeboxSong>> discSong(String id, HolderLookup.Provider registries) {
		ItemStack stack = discStack(id);
		// Even a playable stack can give an empty Optional, because the song is resolved through
		// the given registries.
		return stack.isEmpty() ? Optional.empty() : JukeboxSong.fromStack(registries, stack);
	}
}

/*
 * Defines the serialized state of a portable terminal item, kept as one NBT compound in the
 * PORTABLE_TERMINAL_DATA item component. The record holds up to sixteen Channel rows, and its
 * top-level per-channel fields always mirror the selected row: the compact constructor writes them
 * back into that row, and rebuild copies a row out into them. Every with-method returns a new
 * normalized copy and raises the saturating revision, except the view methods, which keep it.
 * toTag and fromTag convert to and from the stored compound, and ensureIdentity gives a stack a
 * usable id. The static stack readers check single top-level keys without parsing the whole
 * record.
 */
package com.daltedex.item;

import com.daltedex.AFNDataComponents;
import com.daltedex.AFNItems;
import com.daltedex.api.channel.ChannelTextLimits;
import com.daltedex.data.AccessLevel;
import com.daltedex.data.BoardData;
import com.daltedex.data.ChannelTextStorage;
import com.daltedex.data.FrequencyAlias;
import com.daltedex.data.FrequencyMatchMode;
import com.daltedex.network.FrequencyExpression;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Portable terminal state stored in an item data component.
 *
 * The record holds up to sixteen channels; the top-level fields mirror the
 * currently selected channel.
 */
public record PortableMapTerminalData(UUID id, String customName, PortableMapTerminalData.Slot first,
	PortableMapTerminalData.Slot second,
	PortableMapTerminalMode mode, boolean infiniteRange, boolean active,
	boolean middleClickEnabled, UUID owner, Map<UUID, AccessLevel> acl,
	PortableMapTerminalData.Target target, List<PortableMapTerminalData.Favorite> favorites, long revision,
	int signalStrength, int mapRotation, String mapViewportDimension, double mapCenterX,
	double mapCenterZ, double mapWorldSpan, UUID remoteOwnerGeneration,
	int mapEntityMask, List<PortableMapTerminalData.Channel> channels, int selectedChannel, String rawValue,
	String outputSyntax, boolean externalMouseDisabled) {
	/**
	 * Caps the channel list; addChannel refuses to grow past it, and the constructor and
	 * readChannels stop reading there.
	 */
	public static final int MAX_CHANNELS = 16;
	public static final int MAX_VALUE_LENGTH = 16384;
	public static final int MAX_OUTPUT_SYNTAX_LENGTH = 4096;
	public static final int MAX_NAME_LENGTH = 64;
	public static final int MAX_ACL_ENTRIES = 64;
	public static final int MAX_DIMENSION_LENGTH = 128;
	public static final int MAX_FAVORITES = 16;
	public static final int MAX_FAVORITE_NAME_LENGTH = 16;
	/**
	 * Redstone strength range is 0 to 15, and the default is the maximum; toTag leaves out the
	 * strength byte when it equals this value.
	 */
	public static final int DEFAULT_SIGNAL_STRENGTH = 15;
	public static final int DEFAULT_MAP_ROTATION = 0;
	public static final int MAX_MAP_ROTATION = 3;
	/**
	 * A world span of zero means no stored viewport; any real viewport must span at least
	 * MIN_MAP_WORLD_SPAN and at most MAX_MAP_WORLD_SPAN blocks.
	 */
	public static final double DEFAULT_MAP_WORLD_SPAN = 0D;
	public static final double MIN_MAP_WORLD_SPAN = 32D;
	public static final double MAX_MAP_WORLD_SPAN = 60_000_000D;
	/** Byte ceiling used when accounting the stored component's NBT size. */
	public static final int MAX_NBT_ACCOUNTING_BYTES = 1_048_576;
	/**
	 * NIL and the fixed id on the next line are both rejected by valid(), so neither is ever
	 * accepted as a terminal, owner, board owner, ACL player or entity id.
	 */
	private static final UUID NIL = new UUID(0L, 0L);
	private static final UUID PLACEHOLDER_ID = new UUID(4703533032177750605L, 5282231209224455511L);
	/**
	 * The shared defaults carry the rejected marker id, so valid(defaults().id()) is false and
	 * ensureIdentity treats such data as having no identity yet.
	 */
	private static final PortableMapTerminalData DEFAULTS = new PortableMapTerminalData(
		PLACEHOLDER_ID, "", Slot.empty(), Slot.empty(), PortableMapTerminalMode.TRANSCEIVE,
		false, false, true, null, Map.of(), Target.none(), List.of(), 0L,
		DEFAULT_SIGNAL_STRENGTH, DEFAULT_MAP_ROTATION, "", 0D,
		0D, DEFAULT_MAP_WORLD_SPAN);

	/** Convenience constructors fill the newer fields with defaults. */
	public PortableMapTerminalData(UUID id, String customName, Slot first, Slot second,
		PortableMapTerminalMode mode, boolean infiniteRange, boolean active,
		boolean middleClickEnabled, UUID owner, Map<UUID, AccessLevel> acl,
		Target target, List<Favorite> favorites, long revision,
		int signalStrength, int mapRotation, String mapViewportDimension, double mapCenterX,
		double mapCenterZ, double mapWorldSpan, UUID remoteOwnerGeneration, int mapEntityMask) {
		// The shorter constructors call each other in a chain: the 13- and 14-argument forms add
		// the map defaults, the 19-argument form adds a NIL generation, and the 20-argument form
		// adds mask 0. This one then passes an empty channel list, so the compact constructor
		// builds a single channel from the top-level fields.
		this(id, customName, first, second, mode, infiniteRange, active, middleClickEnabled,
			owner, acl, target, favorites, revision, signalStrength, mapRotation,
			mapViewportDimension, mapCenterX, mapCenterZ, mapWorldSpan,
			remoteOwnerGeneration, mapEntityMask, List.of(), 0, "", "", false);
	}

	public PortableMapTerminalData(UUID id, String customName, Slot first, Slot second,
		PortableMapTerminalMode mode, boolean infiniteRange, boolean active,
		boolean middleClickEnabled, UUID owner, Map<UUID, AccessLevel> acl,
		Target target, List<Favorite> favorites, long revision,
		int signalStrength, int mapRotation, String mapViewportDimension, double mapCenterX,
		double mapCenterZ, double mapWorldSpan, UUID remoteOwnerGeneration) {
		this(id, customName, first, second, mode, infiniteRange, active, middleClickEnabled,
			owner, acl, target, favorites, revision, signalStrength, mapRotation,
			mapViewportDimension, mapCenterX, mapCenterZ, mapWorldSpan,
			remoteOwnerGeneration, 0);
	}

	public PortableMapTerminalData(UUID id, String customName, Slot first, Slot second,
		PortableMapTerminalMode mode, boolean infiniteRange, boolean active,
		boolean middleClickEnabled, UUID owner, Map<UUID, AccessLevel> acl,
		Target target, List<Favorite> favorites, long revision) {
		this(id, customName, first, second, mode, infiniteRange, active, middleClickEnabled,
			owner, acl, target, favorites, revision, DEFAULT_SIGNAL_STRENGTH,
			DEFAULT_MAP_ROTATION, "", 0D, 0D,
			DEFAULT_MAP_WORLD_SPAN);
	}

	public PortableMapTerminalData(UUID id, String customName, Slot first, Slot second,
		PortableMapTerminalMode mode, boolean infiniteRange, boolean active,
		boolean middleClickEnabled, UUID owner, Map<UUID, AccessLevel> acl,
		Target target, List<Favorite> favorites, long revision, int signalStrength) {
		this(id, customName, first, second, mode, infiniteRange, active, middleClickEnabled,
			owner, acl, target, favorites, revision, signalStrength,
			DEFAULT_MAP_ROTATION, "", 0D, 0D,
			DEFAULT_MAP_WORLD_SPAN);
	}

	public PortableMapTerminalData(UUID id, String customName, Slot first, Slot second,
		PortableMapTerminalMode mode, boolean infiniteRange, boolean active,
		boolean middleClickEnabled, UUID owner, Map<UUID, AccessLevel> acl,
		Target target, List<Favorite> favorites, long revision, int signalStrength,
		int mapRotation, String mapViewportDimension, double mapCenterX,
		double mapCenterZ, double mapWorldSpan) {
		this(id, customName, first, second, mode, infiniteRange, active, middleClickEnabled,
			owner, acl, target, favorites, revision, signalStrength, mapRotation,
			mapViewportDimension, mapCenterX, mapCenterZ, mapWorldSpan, NIL);
	}

	/**
	 * Normalizes every component. It then puts the top-level channel fields into the selected
	 * Channel row, which keeps the mirror rule true for every instance, however it was built.
	 */
	public PortableMapTerminalData {
		// An invalid id is replaced by the marker id, not by null, so id() is never null.
		id = valid(id) ? id : PLACEHOLDER_ID;
		customName = cleanText(customName, MAX_NAME_LENGTH);
		// A bound of Integer.MAX_VALUE never cuts anything, so this step only turns null into an
		// empty string.
		rawValue = boundedText(rawValue, Integer.MAX_VALUE);
		outputSyntax = boundedText(outputSyntax, MAX_OUTPUT_SYNTAX_LENGTH);
		mode = mode == null ? PortableMapTerminalMode.TRANSCEIVE : mode;
		first = first == null ? Slot.empty() : first;
		second = second == null ? Slot.empty() : second;
		// A nil or marker owner becomes null, and toTag then writes no owner key.
		owner = valid(owner) ? owner : null;
		remoteOwnerGeneration = remoteOwnerGeneration == null ? NIL : remoteOwnerGeneration;
		// Preserve the insertion order rather than sorting UUIDs, capped at
		// MAX_ACL_ENTRIES rows.
		LinkedHashMap<UUID, AccessLevel> safeAcl = new LinkedHashMap<>();
		if (acl != null) {
			for (var entry : acl.entrySet()) {
				if (safeAcl.size() >= MAX_ACL_ENTRIES) {
					break;
				}
				// Entries for the owner are dropped, so the owner never has an ACL row of their
				// own. The cap counts only accepted entries, so skipped rows do not use up room.
				if (valid(entry.getKey()) && entry.getValue() != null
					&& !entry.getKey().equals(owner)) {
					safeAcl.put(entry.getKey(), entry.getValue());
				}
			}
		}
		// The map is wrapped read-only. withAcl and withoutAcl copy it into a fresh LinkedHashMap
		// before they change it.
		acl = Collections.unmodifiableMap(safeAcl);
		target = target == null ? Target.none() : target;
		LinkedHashMap<String, Favorite> safeFavorites = new LinkedHashMap<>();
		if (favorites != null) {
			for (Favorite favorite : favorites) {
				// Stop at the first null entry or once the cap is reached.
				if (safeFavorites.size() >= MAX_FAVORITES || favorite == null) {
					break;
				}
				// Favorites are deduplicated by pointKey and the first one wins. Two bookmarks at
				// 1.2341 and 1.2344 both round to 1.234, so the later one is dropped.
				safeFavorites.putIfAbsent(favorite.pointKey(), favorite);
			}
		}
		// The list is an immutable copy in first-seen order, so callers cannot change the stored
		// favorites.
		favorites = List.copyOf(safeFavorites.values());
		revision = Math.max(0L, revision);
		// Strength is clamped: -3 becomes 0 and 20 becomes 15.
		signalStrength = Math.max(0, Math.min(15, signalStrength));
		mapRotation = clampMapRotation(mapRotation);
		// Only the two low bits of the entity mask are kept, so 6 (binary 110) is stored as 2.
		mapEntityMask &= 3;

		ArrayList<Channel> safeChannels = new ArrayList<>();
		LinkedHashSet<UUID> channelIds = new LinkedHashSet<>();
		// Null entries end the scan, like favorites. Rows with an id already seen are skipped, so
		// each channel id appears once.
		if (channels != null) {
			for (Channel channel : channels) {
				if (channel == null || safeChannels.size() >= MAX_CHANNELS) {
					break;
				}
				if (channelIds.add(channel.id())) {
					safeChannels.add(channel);
				}
			}
		}
		// The selection is clamped into the kept list. With three channels, a selection of 5
		// becomes 2, and -1 becomes 0. With no channels the result is 0.
		selectedChannel = Math.max(0, Math.min(Math.max(0, safeChannels.size() - 1), selectedChannel));
		// With no channels, the single channel gets a deterministic id made from the terminal id
		// and salt 0. This matches what readChannels gives the first row that has no channel_id.
		UUID selectedId = safeChannels.isEmpty()
			? channelId(id, 0L)
			: safeChannels.get(selectedChannel).id();
		// The selected row is always rebuilt from the top-level fields, so a change made through
		// those fields reaches the channel list without a separate update.
		Channel selected = new Channel(selectedId, customName, first, second, mode,
			infiniteRange, active, middleClickEnabled, target, signalStrength,
			remoteOwnerGeneration, rawValue, outputSyntax, externalMouseDisabled);
		if (safeChannels.isEmpty()) {
			safeChannels.add(selected);
		} else {
			safeChannels.set(selectedChannel, selected);
		}
		channels = List.copyOf(safeChannels);

		// The viewport is checked as a whole. If any part is bad, the dimension, both centres and
		// the span all reset together, so toTag never writes half a viewport.
		mapViewportDimension = cleanText(mapViewportDimension, MAX_DIMENSION_LENGTH);
		if (mapViewportDimension.isEmpty() || !Double.isFinite(mapCenterX)
			|| !Double.isFinite(mapCenterZ) || !Double.isFinite(mapWorldSpan)
			|| mapWorldSpan < MIN_MAP_WORLD_SPAN) {
			mapViewportDimension = "";
			mapCenterX = 0D;
			mapCenterZ = 0D;
			mapWorldSpan = DEFAULT_MAP_WORLD_SPAN;
		} else {
			// Valid viewports are clamped, not rejected. A centre X of 5E07 becomes 3E07, and a
			// span of 1E08 becomes 6E07.
			final double bound = 3E07;
			mapCenterX = Math.max(-bound, Math.min(bound, mapCenterX));
			mapCenterZ = Math.max(-bound, Math.min(bound, mapCenterZ));
			mapWorldSpan = Math.max(MIN_MAP_WORLD_SPAN,
				Math.min(MAX_MAP_WORLD_SPAN, mapWorldSpan));
		}
	}

	/**
	 * Reports the larger of the local value-length constant and the limit supplied by
	 * ChannelTextLimits.
	 */
	public static int maximumValueLength() {
		return Math.max(MAX_VALUE_LENGTH, ChannelTextLimits.maximumUtf16Length());
	}

	/** NBT byte budget for the stored component. */
	public static long maximumNbtBytes() {
		return ChannelTextLimits.nbtBudget(1048576L, 17);
	}


	public static PortableMapTerminalData defaults() {
		return DEFAULTS;
	}

	/**
	 * Any stack that is null or empty, has no component, or has a compound fromTag cannot parse
	 * yields the shared defaults, so the result is never null.
	 */
	public static PortableMapTerminalData from(ItemStack stack) {
		if (stack == null || stack.isEmpty())
			return defaults();
		CompoundTag tag = stack.get(AFNDataComponents.PORTABLE_TERMINAL_DATA);
		return tag == null ? defaults() : fromTag(tag).orElseGet(PortableMapTerminalData::defaults);
	}

	/** Reads only the persisted active bit without parsing boards or the ACL. */
	public static boolean isActive(ItemStack stack) {
		CompoundTag tag = rawTag(stack);
		return tag != null && tag.getBoolean("active");
	}

	/**
	 * Like the other raw readers, this reads only the top-level key that toTag writes for the
	 * selected channel. The flags of channels that are not selected are not seen here.
	 */
	public static boolean externalMouseDisabled(ItemStack stack) {
		CompoundTag tag = rawTag(stack);
		return tag != null && tag.getBoolean("external_mouse_disabled");
	}

	public static boolean isInfiniteRange(ItemStack stack) {
		CompoundTag tag = rawTag(stack);
		return tag != null && tag.getBoolean("infinite");
	}

	public static boolean isMiddleClickEnabled(ItemStack stack) {
		CompoundTag tag = rawTag(stack);
		// A missing or non-byte middle_click key counts as enabled, matching toTag, which writes
		// the key only to store false.
		return tag == null || !tag.contains("middle_click", Tag.TAG_BYTE)
			|| tag.getBoolean("middle_click");
	}

	public static PortableMapTerminalMode mode(ItemStack stack) {
		CompoundTag tag = rawTag(stack);
		// With no component the mode is TRANSCEIVE. Otherwise the stored "mode" string goes to
		// fromSerializedName.
		return tag == null ? PortableMapTerminalMode.TRANSCEIVE
			: PortableMapTerminalMode.fromSerializedName(tag.getString("mode"));
	}

	/**
	 * Shared null and empty guard for the raw readers. It returns the stored compound as-is,
	 * without copying.
	 */
	private static CompoundTag rawTag(ItemStack stack) {
		return stack == null || stack.isEmpty() ? null
			: stack.get(AFNDataComponents.PORTABLE_TERMINAL_DATA);
	}

	/** Ensures a terminal stack has a valid identity, writing repaired data back
	 * to the stack. Empty stacks are never mutated. */
	public static PortableMapTerminalData ensureIdentity(ItemStack stack) {
		if (stack == null || stack.isEmpty())
			return defaults();
		CompoundTag tag = stack.get(AFNDataComponents.PORTABLE_TERMINAL_DATA);
		UUID storedId = tag != null && tag.hasUUID("id") ? tag.getUUID("id") : null;
		// A usable stored id is kept. Only the body is parsed and, if needed, written back.
		if (valid(storedId)) {
			Optional<PortableMapTerminalData> parsed = fromTag(tag);
			if (parsed.isPresent()) {
				// When the compound lacks the channel_schema number, the parsed form is written
				// back, so the stack then holds the channels list and the marker that toTag adds.
				if (!tag.contains("channel_schema", Tag.TAG_ANY_NUMERIC)) {
					parsed.get().applyTo(stack);
				}
				return parsed.get();
			}
			// The id is valid but the body failed to parse. The id is kept and everything else
			// resets to defaults, so links keyed on the terminal id survive.
			PortableMapTerminalData repaired = defaultsWithId(storedId);
			repaired.applyTo(stack);
			return repaired;
		}
		// No usable id is stored, so a random one is generated. The rest of the compound is parsed
		// on a copy with that id, so the stored tag is not changed before applyTo.
		UUID generated = UUID.randomUUID();
		CompoundTag migrated = tag == null ? new CompoundTag() : tag.copy();
		migrated.putUUID("id", generated);
		PortableMapTerminalData repaired = fromTag(migrated).orElseGet(() -> defaultsWithId(generated));
		repaired.applyTo(stack);
		return repaired;
	}

	/**
	 * Builds default settings around a given id, through the 19-argument constructor, so one
	 * default channel is created for that id.
	 */
	private static PortableMapTerminalData defaultsWithId(UUID id) {
		return new PortableMapTerminalData(id, "", Slot.empty(), Slot.empty(),
			PortableMapTerminalMode.TRANSCEIVE, false, false, true,
			null, Map.of(), Target.none(), List.of(), 0L, DEFAULT_SIGNAL_STRENGTH,
			DEFAULT_MAP_ROTATION, "", 0D, 0D,
			DEFAULT_MAP_WORLD_SPAN);
	}

	/**
	 * Replaces the whole component with a fresh toTag compound. Empty or null stacks come back
	 * unchanged.
	 */
	public ItemStack applyTo(ItemStack stack) {
		if (stack == null || stack.isEmpty())
			return stack;
		stack.set(AFNDataComponents.PORTABLE_TERMINAL_DATA, toTag());
		return stack;
	}

	/**
	 * The pair of Create link frequencies for the two slots, in slot order, each derived by
	 * Slot.toFrequency.
	 */
	public Couple<RedstoneLinkNetworkHandler.Frequency> frequencyKey() {
		return Couple.create(first.toFrequency(), second.toFrequency());
	}

	public boolean hasAuthenticationBoard() {
		return first.authenticated() || second.authenticated();
	}

	/**
	 * Both slots must be ready. A slot without authentication always counts as ready, so this only
	 * fails when an authenticated board has no valid owner.
	 */
	public boolean authenticationReady() {
		return first.authenticationReady() && second.authenticationReady();
	}

	public List<Slot> slots() {
		return List.of(first, second);
	}

	/**
	 * Holds at most two owners, one per authenticated slot that has a valid board owner, in slot
	 * order.
	 */
	public List<UUID> authenticationOwners() {
		ArrayList<UUID> owners = new ArrayList<>(2);
		for (Slot slot : slots()) {
			if (slot.authenticated()) {
				slot.board().owner().filter(PortableMapTerminalData::valid).ifPresent(owners::add);
			}
		}
		return List.copyOf(owners);
	}

	/**
	 * The component's own owner/ACL fields are not consulted; every installed
	 * authenticated board must grant read access to the requesting player.
	 */
	public boolean canRead(UUID player) {
		// An invalid player or an authenticated board without an owner denies everything. With no
		// authenticated board installed, every valid player may read.
		if (!valid(player) || !authenticationReady())
			return false;
		for (Slot slot : slots()) {
			if (slot.authenticated() && !slot.board().canRead(player))
				return false;
		}
		return true;
	}

	/**
	 * Write access needs read access first, then write permission on each authenticated board.
	 */
	public boolean canWrite(UUID player) {
		if (!canRead(player))
			return false;
		for (Slot slot : slots()) {
			if (slot.authenticated() && !slot.board().canWrite(player))
				return false;
		}
		return true;
	}

	/**
	 * The simple with-methods return this when nothing changes, so an unchanged value never raises
	 * the revision. Otherwise they go through next(), which keeps every field not named.
	 */
	public PortableMapTerminalData withOwner(UUID ownerId) {
		UUID safe = valid(ownerId) ? ownerId : null;
		return Objects.equals(owner, safe) ? this
			: next(customName, first, second, mode, infiniteRange, active, middleClickEnabled, safe, acl, target, favorites);
	}

	public PortableMapTerminalData withCustomName(String value) {
		String safe = cleanText(value, MAX_NAME_LENGTH);
		return customName.equals(safe) ? this
			: next(safe, first, second, mode, infiniteRange, active, middleClickEnabled, owner, acl, target, favorites);
	}

	/**
	 * Only indexes 0 and 1 exist. Any other index returns this unchanged.
	 */
	public PortableMapTerminalData withSlot(int index, Slot value) {
		Slot safe = value == null ? Slot.empty() : value;
		if (index == 0) {
			return first.equals(safe) ? this
				: next(customName, safe, second, mode, infiniteRange, active, middleClickEnabled, owner, acl, target, favorites);
		}
		if (index == 1) {
			return second.equals(safe) ? this
				: next(customName, first, safe, mode, infiniteRange, active, middleClickEnabled, owner, acl, target, favorites);
		}
		return this;
	}

	public PortableMapTerminalData withMode(PortableMapTerminalMode value) {
		PortableMapTerminalMode safe = value == null ? PortableMapTerminalMode.TRANSCEIVE : value;
		return mode == safe ? this
			: next(customName, first, second, safe, infiniteRange, active, middleClickEnabled, owner, acl, target, favorites);
	}

	public PortableMapTerminalData withInfiniteRange(boolean value) {
		return infiniteRange == value ? this
			: next(customName, first, second, mode, value, active, middleClickEnabled, owner, acl, target, favorites);
	}

	/**
	 * Built directly because next() always copies the current generation. The revision rises by
	 * one and stays at Long.MAX_VALUE once it gets there.
	 */
	public PortableMapTerminalData withRemoteOwnerGeneration(UUID value) {
		UUID safe = value == null ? NIL : value;
		return remoteOwnerGeneration.equals(safe) ? this : new PortableMapTerminalData(
			id, customName, first, second, mode, infiniteRange, active,
			middleClickEnabled, owner, acl, target, favorites,
			revision == Long.MAX_VALUE ? Long.MAX_VALUE : revision + 1L,
			signalStrength, mapRotation, mapViewportDimension, mapCenterX, mapCenterZ,
			mapWorldSpan, safe, mapEntityMask, channels, selectedChannel, rawValue,
			outputSyntax, externalMouseDisabled);
	}

	public PortableMapTerminalData withExternalMouseDisabled(boolean disabled) {
		return externalMouseDisabled == disabled ? this : new PortableMapTerminalData(
			id, customName, first, second, mode, infiniteRange, active,
			middleClickEnabled, owner, acl, target, favorites, nextRevision(),
			signalStrength, mapRotation, mapViewportDimension, mapCenterX, mapCenterZ,
			mapWorldSpan, remoteOwnerGeneration, mapEntityMask, channels,
			selectedChannel, rawValue, outputSyntax, disabled);
	}

	/**
	 * Masking here matches the constructor, so mask 7 compares as 3 and returns this when the
	 * current mask is already 3.
	 */
	public PortableMapTerminalData withMapEntities(int mask) {
		int safe = mask & 3;
		return mapEntityMask == safe ? this : new PortableMapTerminalData(
			id, customName, first, second, mode, infiniteRange, active,
			middleClickEnabled, owner, acl, target, favorites,
			revision == Long.MAX_VALUE ? revision : revision + 1L,
			signalStrength, mapRotation, mapViewportDimension, mapCenterX, mapCenterZ,
			mapWorldSpan, remoteOwnerGeneration, safe, channels, selectedChannel,
			rawValue, outputSyntax, externalMouseDisabled);
	}

	public PortableMapTerminalData withSignalStrength(int value) {
		int safe = Math.max(0, Math.min(15, value));
		return signalStrength == safe ? this
			: next(customName, first, second, mode, infiniteRange, active, middleClickEnabled,
				owner, acl, target, favorites, safe);
	}

	public PortableMapTerminalData withMapRotation(int value) {
		int safe = clampMapRotation(value);
		return mapRotation == safe ? this
			: next(customName, first, second, mode, infiniteRange, active, middleClickEnabled,
				owner, acl, target, favorites, signalStrength, safe);
	}

	/** Updates the stored map viewport. A malformed dimension or non-finite
	 * value clears the viewport instead. */
	public PortableMapTerminalData withMapViewport(String dimension, double centerX,
		double centerZ, double worldSpan) {
		// Applies the same checks and clamps as the constructor first, so that the no-change
		// comparison below compares normalized values.
		String safeDimension = cleanText(dimension, MAX_DIMENSION_LENGTH);
		boolean validViewport = !safeDimension.isEmpty()
			&& Double.isFinite(centerX) && Double.isFinite(centerZ)
			&& Double.isFinite(worldSpan) && worldSpan >= MIN_MAP_WORLD_SPAN;
		if (!validViewport) {
			safeDimension = "";
			centerX = 0D;
			centerZ = 0D;
			worldSpan = DEFAULT_MAP_WORLD_SPAN;
		} else {
			final double bound = 3E07;
			centerX = Math.max(-bound, Math.min(bound, centerX));
			centerZ = Math.max(-bound, Math.min(bound, centerZ));
			worldSpan = Math.max(MIN_MAP_WORLD_SPAN,
				Math.min(MAX_MAP_WORLD_SPAN, worldSpan));
		}
		// Double.compare is used so that values are compared by their exact bits, including NaN
		// and signed zero, rather than with ==.
		if (mapViewportDimension.equals(safeDimension)
			&& Double.compare(mapCenterX, centerX) == 0
			&& Double.compare(mapCenterZ, centerZ) == 0
			&& Double.compare(mapWorldSpan, worldSpan) == 0) {
			return this;
		}
		return next(customName, first, second, mode, infiniteRange, active, middleClickEnabled,
			owner, acl, target, favorites, signalStrength, mapRotation,
			safeDimension, centerX, centerZ, worldSpan);
	}

	public PortableMapTerminalData withActive(boolean value) {
		return active == value ? this
			: next(customName, first, second, mode, infiniteRange, value, middleClickEnabled, owner, acl, target, favorites);
	}

	public PortableMapTerminalData withMiddleClickEnabled(boolean value) {
		return middleClickEnabled == value ? this
			: next(customName, first, second, mode, infiniteRange, active, value, owner, acl, target, favorites);
	}

	public PortableMapTerminalData withTarget(Target value) {
		Target safe = value == null ? Target.none() : value;
		return target.equals(safe) ? this
			: next(customName, first, second, mode, infiniteRange, active, middleClickEnabled, owner, acl, safe, favorites);
	}

	/**
	 * Compared before normalization, so a list that differs only by duplicates or extra entries
	 * still builds a new record, and the constructor then cleans it.
	 */
	public PortableMapTerminalData withFavorites(List<Favorite> value) {
		// The constructor drops duplicate points while keeping the given order.
		return Objects.equals(favorites, value == null ? List.of() : value) ? this
			: next(customName, first, second, mode, infiniteRange, active, middleClickEnabled, owner, acl, target, value);
	}

	/** Adds or replaces one bookmark while preserving every other favorite's
	 * order. Returns {@code this} when a new point would exceed the favorite
	 * capacity. */
	public PortableMapTerminalData upsertFavorite(Favorite value) {
		if (value == null) {
			return this;
		}
		// Works on a copy so the stored immutable list is never changed. The match is by pointKey,
		// not by name.
		ArrayList<Favorite> updated = new ArrayList<>(favorites);
		int existing = -1;
		for (int index = 0; index < updated.size(); index++) {
			if (updated.get(index).pointKey().equals(value.pointKey())) {
				existing = index;
				break;
			}
		}
		// Replacing in place keeps the bookmark's position. A rename at index 3 stays at index 3.
		if (existing >= 0) {
			updated.set(existing, value);
		} else if (updated.size() >= MAX_FAVORITES) {
			return this;
		} else {
			updated.add(value);
		}
		return withFavorites(updated);
	}

	/** Removes the bookmark matching the dimension and normalized coordinates. */
	public PortableMapTerminalData removeFavorite(double x, double y, double z, String dimension) {
		// The key is built from the raw arguments with the same coordinate rounding as pointKey.
		// The dimension string is used exactly as given.
		String key = Favorite.key(dimension, x, y, z);
		ArrayList<Favorite> updated = new ArrayList<>(favorites);
		if (!updated.removeIf(favorite -> favorite.pointKey().equals(key))) {
			return this;
		}
		return withFavorites(updated);
	}

	public PortableMapTerminalData withAcl(UUID player, AccessLevel level) {
		// The owner cannot be given an ACL row, matching the constructor, which would drop that
		// row anyway.
		if (!valid(player) || level == null || player.equals(owner))
			return this;
		LinkedHashMap<UUID, AccessLevel> updated = new LinkedHashMap<>(acl);
		// A full list still accepts a new level for a player already on it. Re-putting an existing
		// key keeps its position in the LinkedHashMap.
		if (updated.size() >= MAX_ACL_ENTRIES && !updated.containsKey(player))
			return this;
		updated.put(player, level);
		return next(customName, first, second, mode, infiniteRange, active, middleClickEnabled,
			owner, updated, target, favorites);
	}

	public PortableMapTerminalData withoutAcl(UUID player) {
		if (!valid(player) || !acl.containsKey(player))
			return this;
		LinkedHashMap<UUID, AccessLevel> updated = new LinkedHashMap<>(acl);
		updated.remove(player);
		return next(customName, first, second, mode, infiniteRange, active, middleClickEnabled, owner, updated, target, favorites);
	}

	/**
	 * The four next overloads fill the parameters left out from the current values, one group at a
	 * time, and end in the full form below.
	 */
	private PortableMapTerminalData next(String name, Slot first, Slot second,
		PortableMapTerminalMode mode, boolean infinite, boolean active, boolean middle,
		UUID owner, Map<UUID, AccessLevel> acl, Target target, List<Favorite> favorites) {
		return next(name, first, second, mode, infinite, active, middle, owner, acl,
			target, favorites, signalStrength, mapRotation);
	}

	private PortableMapTerminalData next(String name, Slot first, Slot second,
		PortableMapTerminalMode mode, boolean infinite, boolean active, boolean middle,
		UUID owner, Map<UUID, AccessLevel> acl, Target target, List<Favorite> favorites,
		int strength) {
		return next(name, first, second, mode, infinite, active, middle, owner, acl,
			target, favorites, strength, mapRotation);
	}

	private PortableMapTerminalData next(String name, Slot first, Slot second,
		PortableMapTerminalMode mode, boolean infinite, boolean active, boolean middle,
		UUID owner, Map<UUID, AccessLevel> acl, Target target, List<Favorite> favorites,
		int strength, int rotation) {
		return next(name, first, second, mode, infinite, active, middle, owner, acl,
			target, favorites, strength, rotation, mapViewportDimension, mapCenterX,
			mapCenterZ, mapWorldSpan);
	}

	private PortableMapTerminalData next(String name, Slot first, Slot second,
		PortableMapTerminalMode mode, boolean infinite, boolean active, boolean middle,
		UUID owner, Map<UUID, AccessLevel> acl, Target target, List<Favorite> favorites,
		int strength, int rotation, String viewportDimension, double viewportCenterX,
		double viewportCenterZ, double viewportWorldSpan) {
		// Always raises the revision, saturating at Long.MAX_VALUE. The channel list is passed
		// unchanged, and the constructor then puts the new top-level values into the selected row.
		return new PortableMapTerminalData(id, name, first, second, mode, infinite, active,
			middle, owner, acl, target, favorites,
			revision == Long.MAX_VALUE ? Long.MAX_VALUE : revision + 1L, strength,
			rotation, viewportDimension, viewportCenterX, viewportCenterZ,
			viewportWorldSpan, remoteOwnerGeneration, mapEntityMask, channels,
			selectedChannel, rawValue, outputSyntax, externalMouseDisabled);
	}

	/**
	 * Writes both the channel list and the selected channel's fields at top level. The top-level
	 * copies let the static raw readers and ensureIdentity work without parsing the list.
	 */
	public CompoundTag toTag() {
		CompoundTag tag = new CompoundTag();
		tag.putUUID("id", id);
		// The schema marker tells fromTag and ensureIdentity that this compound already has the
		// channel layout, which turns off the slot fallback and the write-back.
		tag.putInt("channel_schema", 1);
		tag.putInt("selected_channel", selectedChannel);
		tag.putBoolean("external_mouse_disabled", externalMouseDisabled);
		ListTag channelTags = new ListTag();
		for (Channel channel : channels) channelTags.add(channel.toTag());
		tag.put("channels", channelTags);
		// The aggregate flags are written only when true. They cover every channel, unlike the
		// top-level active and infinite keys.
		if (anyActive()) tag.putBoolean("any_active", true);
		if (anyInfiniteRange()) tag.putBoolean("any_infinite", true);
		// The selected channel's value goes through ChannelTextStorage, the same helper
		// Channel.toTag uses. Empty values are left out.
		if (!rawValue.isEmpty()) ChannelTextStorage.put(tag, "value", rawValue);
		if (!outputSyntax.isEmpty()) tag.putString("output_syntax", outputSyntax);
		if (!customName.isEmpty())
			tag.putString("name", customName);
		tag.put("first", first.toTag());
		tag.put("second", second.toTag());
		tag.putString("mode", mode.getSerializedName());
		if (infiniteRange)
			tag.putBoolean("infinite", true);
		// The NIL generation is the default and is left out. fromTag reads the per-channel copy.
		if (!NIL.equals(remoteOwnerGeneration))
			tag.putUUID("remote_owner_generation", remoteOwnerGeneration);
		if (active)
			tag.putBoolean("active", true);
		if (!middleClickEnabled)
			tag.putBoolean("middle_click", false);
		if (owner != null)
			tag.putUUID("owner", owner);
		if (!acl.isEmpty()) {
			ListTag list = new ListTag();
			acl.forEach((player, access) -> {
				CompoundTag row = new CompoundTag();
				row.putUUID("player", player);
				row.putString("access", access.serializedName());
				list.add(row);
			});
			tag.put("acl", list);
		}
		tag.put("target", target.toTag());
		if (!favorites.isEmpty()) {
			ListTag saved = new ListTag();
			for (Favorite favorite : favorites) saved.add(favorite.toTag());
			tag.put("favorites", saved);
		}
		tag.putLong("revision", revision);
		if (mapEntityMask != 0)
			tag.putByte("map_entities", (byte) mapEntityMask);
		// Strength, rotation and entity mask are written only when they differ from their
		// defaults. Strength and rotation fit in a byte because they are clamped to 0 to 15 and 0
		// to 3.
		if (signalStrength != DEFAULT_SIGNAL_STRENGTH)
			tag.putByte("strength", (byte) signalStrength);
		if (mapRotation != DEFAULT_MAP_ROTATION)
			tag.putByte("map_rotation", (byte) mapRotation);
		// Written only as a complete set, and only for a real viewport, so a cleared viewport
		// leaves no keys behind.
		if (!mapViewportDimension.isEmpty() && mapWorldSpan >= MIN_MAP_WORLD_SPAN) {
			tag.putString("map_view_dimension", mapViewportDimension);
			tag.putDouble("map_center_x", mapCenterX);
			tag.putDouble("map_center_z", mapCenterZ);
			tag.putDouble("map_world_span", mapWorldSpan);
		}
		return tag;
	}

	/**
	 * Returns empty, never throws, when the id is missing or invalid or any read throws a
	 * RuntimeException. Callers then fall back to defaults.
	 */
	public static Optional<PortableMapTerminalData> fromTag(CompoundTag tag) {
		if (tag == null || !tag.hasUUID("id"))
			return Optional.empty();
		try {
			UUID id = tag.getUUID("id");
			if (!valid(id))
				return Optional.empty();
			List<Channel> channels = readChannels(tag);
			// Clamps the stored selection to the channels that were read. With no channels it is
			// 0.
			int selected = Math.max(0, Math.min(Math.max(0, channels.size() - 1), tag.getInt("selected_channel")));
			// Per-channel fields come from the selected row, re-serialized with Channel.toTag. If
			// the compound has no readable channels, the top-level keys are read in their place.
			CompoundTag channel = channels.isEmpty() ? tag : channels.get(selected).toTag();
			Slot first = Slot.fromTag(channel.getCompound("first")).orElse(Slot.empty());
			Slot second = Slot.fromTag(channel.getCompound("second")).orElse(Slot.empty());
			// For compounds that have channels but no schema marker, a slot missing from the row
			// is filled from the top-level slot keys.
			if (!channels.isEmpty() && !tag.contains("channel_schema", Tag.TAG_ANY_NUMERIC)) {
				if (!first.present()) {
					first = Slot.fromTag(tag.getCompound("first")).orElse(first);
				}
				if (!second.present()) {
					second = Slot.fromTag(tag.getCompound("second")).orElse(second);
				}
			}
			// The ACL, owner, favorites, revision and map settings are always read from the top
			// level, because they are shared by all channels.
			LinkedHashMap<UUID, AccessLevel> acl = new LinkedHashMap<>();
			ListTag list = tag.getList("acl", Tag.TAG_COMPOUND);
			for (int index = 0; index < list.size() && acl.size() < MAX_ACL_ENTRIES; index++) {
				CompoundTag row = list.getCompound(index);
				if (row.hasUUID("player")) {
					UUID player = row.getUUID("player");
					if (valid(player)) {
						acl.put(player, AccessLevel.parse(row.getString("access")));
					}
				}
			}
			// An owner listed in the ACL rows is removed later, by the constructor.
			UUID owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
			Target target = Target.fromTag(channel.getCompound("target")).orElse(Target.none());
			ArrayList<Favorite> favorites = new ArrayList<>();
			ListTag favoriteTag = tag.getList("favorites", Tag.TAG_COMPOUND);
			for (int index = 0; index < favoriteTag.size() && favorites.size() < MAX_FAVORITES; index++) {
				Favorite.fromTag(favoriteTag.getCompound(index)).ifPresent(favorites::add);
			}
			// The selected row's values go in as top-level fields and the full list goes in
			// alongside. The constructor then rebuilds the selected row from those fields.
			return Optional.of(new PortableMapTerminalData(id, channel.getString("name"), first, second,
				PortableMapTerminalMode.fromSerializedName(channel.getString("mode")),
				channel.getBoolean("infinite"), channel.getBoolean("active"),
				!channel.contains("middle_click", Tag.TAG_BYTE) || channel.getBoolean("middle_click"), owner, acl, target, favorites,
				tag.getLong("revision"),
				channel.contains("strength", Tag.TAG_ANY_NUMERIC) ? channel.getInt("strength") : DEFAULT_SIGNAL_STRENGTH,
				tag.contains("map_rotation", Tag.TAG_ANY_NUMERIC) ? tag.getInt("map_rotation") : DEFAULT_MAP_ROTATION,
				tag.getString("map_view_dimension"),
				tag.contains("map_center_x", Tag.TAG_ANY_NUMERIC) ? tag.getDouble("map_center_x") : 0D,
				tag.contains("map_center_z", Tag.TAG_ANY_NUMERIC) ? tag.getDouble("map_center_z") : 0D,
				tag.contains("map_world_span", Tag.TAG_ANY_NUMERIC) ? tag.getDouble("map_world_span") : DEFAULT_MAP_WORLD_SPAN,
				channel.hasUUID("remote_owner_generation") ? channel.getUUID("remote_owner_generation") : NIL,
				tag.getInt("map_entities"), channels, selected,
				ChannelTextStorage.get(channel, "value"), channel.getString("output_syntax"),
				channel.getBoolean("external_mouse_disabled")));
		} catch (RuntimeException ignored) {
			// Any malformed entry rejects the whole compound, rather than giving a partly filled
			// record.
			return Optional.empty();
		}
	}


	/**
	 * The constructor keeps the list non-empty and the selection in range, so this lookup cannot
	 * go out of bounds.
	 */
	public UUID selectedChannelId() { return channels.get(selectedChannel).id(); }
	/**
	 * Linear search by channel id. Returns -1 when no channel has that id.
	 */
	public int channelIndex(UUID channelId) {
		for (int i = 0; i < channels.size(); i++) if (channels.get(i).id().equals(channelId)) return i;
		return -1;
	}
	/**
	 * A blank name falls back to a 1-based label, so the first channel shows number 1.
	 */
	public String channelName() { return customName.isBlank() ? "信道 " + (selectedChannel + 1) : customName; }
	public Component channelDisplayName() {
		return customName.isBlank()
			? Component.translatable("gui.create_afn.portable_terminal.channel_number", selectedChannel + 1)
			: Component.literal(customName);
	}
	/**
	 * These check every channel, not only the selected one.
	 */
	public boolean anyActive() { return channels.stream().anyMatch(Channel::active); }
	public boolean anyInfiniteRange() { return channels.stream().anyMatch(Channel::infiniteRange); }

	/**
	 * Changes the selected channel's value and raises the revision. channelValueView changes the
	 * value of any channel without raising it.
	 */
	public PortableMapTerminalData withRawValue(String value) {
		String safe = boundedText(value, Integer.MAX_VALUE);
		return rawValue.equals(safe) ? this : new PortableMapTerminalData(id, customName, first, second, mode,
			infiniteRange, active, middleClickEnabled, owner, acl, target, favorites, nextRevision(),
			signalStrength, mapRotation, mapViewportDimension, mapCenterX, mapCenterZ, mapWorldSpan,
			remoteOwnerGeneration, mapEntityMask, channels, selectedChannel, safe, outputSyntax,
			externalMouseDisabled);
	}
	public PortableMapTerminalData withOutputSyntax(String value) {
		String safe = boundedText(value, MAX_OUTPUT_SYNTAX_LENGTH);
		return outputSyntax.equals(safe) ? this : new PortableMapTerminalData(id, customName, first, second, mode,
			infiniteRange, active, middleClickEnabled, owner, acl, target, favorites, nextRevision(),
			signalStrength, mapRotation, mapViewportDimension, mapCenterX, mapCenterZ, mapWorldSpan,
			remoteOwnerGeneration, mapEntityMask, channels, selectedChannel, rawValue, safe,
			externalMouseDisabled);
	}

	/**
	 * Switching raises the revision, and an out-of-range index or the current index returns this.
	 */
	public PortableMapTerminalData withSelectedChannel(int index) {
		if (index < 0 || index >= channels.size() || index == selectedChannel) return this;
		return rebuild(channels, index, nextRevision());
	}

	/** Switches the selected channel without bumping the revision. */
	public PortableMapTerminalData channelView(int index) {
		if (index < 0 || index >= channels.size() || index == selectedChannel) {
			return this;
		}
		return rebuild(channels, index, revision);
	}

	/**
	 * Updates one channel's value and keeps the current selection and revision.
	 */
	public PortableMapTerminalData channelValueView(int index, String value) {
		if (index < 0 || index >= channels.size()) {
			return this;
		}
		Channel row = channels.get(index);
		String safe = boundedText(value, Integer.MAX_VALUE);
		if (row.rawValue().equals(safe)) {
			return this;
		}
		ArrayList<Channel> updated = new ArrayList<>(channels);
		updated.set(index, new Channel(row.id(), row.name(), row.first(), row.second(),
			row.mode(), row.infiniteRange(), row.active(), row.middleClickEnabled(), row.target(),
			row.signalStrength(), row.remoteOwnerGeneration(), safe, row.outputSyntax(),
			row.externalMouseDisabled()));
		return rebuild(updated, selectedChannel, revision);
	}

	/**
	 * Refuses to add once sixteen channels exist. The new channel becomes the selected one.
	 */
	public PortableMapTerminalData addChannel() {
		if (channels.size() >= MAX_CHANNELS) return this;
		ArrayList<Channel> updated = new ArrayList<>(channels);
		// The first candidate id uses salt revision + size + 1: revision 4 with two channels gives
		// salt 7. Each collision moves the salt up by one until the id is unused.
		UUID nextId = channelId(id, revision + channels.size() + 1L);
		long salt = revision + channels.size() + 1L;
		while (updated.stream().map(Channel::id).toList().contains(nextId)) nextId = channelId(id, ++salt);
		updated.add(new Channel(nextId, "", Slot.empty(), Slot.empty(), PortableMapTerminalMode.TRANSCEIVE,
			false, false, true, Target.none(), DEFAULT_SIGNAL_STRENGTH, NIL, "", "", false));
		return rebuild(updated, updated.size() - 1, nextRevision());
	}

	/**
	 * Never removes the last channel, so the list is never left empty.
	 */
	public PortableMapTerminalData removeChannel(int index) {
		if (channels.size() <= 1 || index < 0 || index >= channels.size()) return this;
		ArrayList<Channel> updated = new ArrayList<>(channels);
		updated.remove(index);
		// Worked cases with three channels: selected 2 and remove 0 gives 1; selected 2 and remove
		// 2 gives min(2, 1) = 1; selected 0 and remove 1 gives 0.
		int nextSelected = selectedChannel > index ? selectedChannel - 1 : Math.min(selectedChannel, updated.size() - 1);
		return rebuild(updated, nextSelected, nextRevision());
	}

	/**
	 * Copies the source's selected channel contents into row index but keeps this row's id, so
	 * copying never creates a duplicate id.
	 */
	public PortableMapTerminalData withChannel(int index, PortableMapTerminalData value) {
		if (value == null || index < 0 || index >= channels.size()) return this;
		ArrayList<Channel> updated = new ArrayList<>(channels);
		Channel current = updated.get(index);
		Channel source = value.channels().get(value.selectedChannel());
		updated.set(index, new Channel(current.id(), source.name(), source.first(), source.second(),
			source.mode(), source.infiniteRange(), source.active(), source.middleClickEnabled(),
			source.target(), source.signalStrength(), source.remoteOwnerGeneration(),
			source.rawValue(), source.outputSyntax(), source.externalMouseDisabled()));
		return rebuild(updated, selectedChannel, nextRevision());
	}

	/**
	 * Each channel is looked at through a temporary selection. Only active rows are written back
	 * through withChannel, which keeps this record's selection, so the result keeps the original
	 * selected channel.
	 */
	public PortableMapTerminalData deactivateAll() {
		PortableMapTerminalData result = this;
		for (int i = 0; i < channels.size(); i++) {
			PortableMapTerminalData row = result.withSelectedChannel(i);
			// withActive(false) is applied to the temporary view, and only its selected row is
			// copied into channel i. The revision rises once for each channel switched off.
			if (row.active()) result = result.withChannel(i, row.withActive(false));
		}
		return result;
	}

	/**
	 * Saturating increment: at Long.MAX_VALUE the revision stays put instead of wrapping to a
	 * negative value.
	 */
	private long nextRevision() { return revision == Long.MAX_VALUE ? revision : revision + 1L; }

	/**
	 * Builds a record whose top-level fields are copied from values[index]. The constructor writes
	 * that row back into itself, so the row is unchanged. Shared fields (owner, ACL, favorites,
	 * map) are carried over.
	 */
	private PortableMapTerminalData rebuild(List<Channel> values, int index, long rev) {
		Channel row = values.get(index);
		return new PortableMapTerminalData(id, row.name(), row.first(), row.second(), row.mode(),
			row.infiniteRange(), row.active(), row.middleClickEnabled(), owner, acl, row.target(), favorites,
			rev, row.signalStrength(), mapRotation, mapViewportDimension, mapCenterX, mapCenterZ,
			mapWorldSpan, row.remoteOwnerGeneration(), mapEntityMask, values, index, row.rawValue(),
			row.outputSyntax(), row.externalMouseDisabled());
	}

	/**
	 * A name-based UUID (UUID.nameUUIDFromBytes) made from the device id and an index, so the same
	 * inputs always give the same channel id.
	 */
	private static UUID channelId(UUID device, long index) {
		return UUID.nameUUIDFromBytes(("create_afn:portable-terminal-channel:" + device + ':' + index)
			.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads at most sixteen list positions. Rows Channel.fromTag rejects are skipped, so the
	 * result may be shorter than the stored list.
	 */
	private static List<Channel> readChannels(CompoundTag tag) {
		ArrayList<Channel> values = new ArrayList<>();
		ListTag tags = tag.getList("channels", Tag.TAG_COMPOUND);
		for (int i = 0; i < tags.size() && i < MAX_CHANNELS; i++) {
			CompoundTag row = tags.getCompound(i);
			// A row without channel_id gets an id from the device id and its list position, so
			// stable ids come out when it is read again. The row is copied first so the caller's
			// tag is left as it is.
			if (!row.hasUUID("channel_id")) {
				row = row.copy();
				UUID device = tag.hasUUID("id") ? tag.getUUID("id") : PLACEHOLDER_ID;
				row.putUUID("channel_id", channelId(device, i));
			}
			Channel.fromTag(row).ifPresent(values::add);
		}
		return List.copyOf(values);
	}

	/**
	 * Truncates by UTF-16 units without stripping or filtering. Null becomes an empty string.
	 */
	private static String boundedText(String value, int max) {
		if (value == null) return "";
		return value.length() <= max ? value : value.substring(0, max);
	}
	/**
	 * Used throughout to reject null, NIL and the placeholder marker alike.
	 */
	public static boolean valid(UUID value) {
		return value != null && !NIL.equals(value) && !PLACEHOLDER_ID.equals(value);
	}


	/** Clamps a map rotation to the supported range. */
	public static int clampMapRotation(int value) {
		return Math.max(DEFAULT_MAP_ROTATION, Math.min(MAX_MAP_ROTATION, value));
	}

	/**
	 * Strips outer whitespace, then copies code points while dropping ISO control and Unicode
	 * format characters. "  a\tb  " becomes "ab".
	 */
	private static String cleanText(String value, int max) {
		if (value == null)
			return "";
		String trimmed = value.strip();
		StringBuilder out = new StringBuilder(Math.min(trimmed.length(), max));
		// The loop stops once the builder reaches max UTF-16 units. Input left over after that
		// point is dropped.
		for (int offset = 0; offset < trimmed.length() && out.length() < max;) {
			int cp = trimmed.codePointAt(offset);
			offset += Character.charCount(cp);
			if (!Character.isISOControl(cp) && Character.getType(cp) != Character.FORMAT)
				out.appendCodePoint(cp);
		}
		return out.toString();
	}

	/**
	 * One installed board position. Only an authenticated board keeps owner, owner name, ACL and
	 * ACL names.
	 */
	public record Slot(boolean installed, boolean authenticated, BoardData board) {
		/**
		 * Normalizes in order: a null board becomes empty, then an uninstalled slot loses
		 * authentication and its board, then a slot without authentication loses its ownership
		 * data.
		 */
		public Slot {
			board = board == null ? BoardData.empty() : board;
			if (!installed) {
				authenticated = false;
				board = BoardData.empty();
			}
			// Keeps frequency, layer, aliases, match mode, title and lock flags, and clears owner,
			// owner name, ACL and names, so a plain board never carries access data.
			if (!authenticated) {
				board = new BoardData(board.frequency(), board.crossLayer(), board.aliases(),
					board.matchMode(), board.customTitle(), Optional.empty(), "", Map.of(), Map.of(),
					board.installationLocked(), board.legacyAliasOverflow());
			}
		}

		public static Slot empty() {
			return new Slot(false, false, BoardData.empty());
		}

		/**
		 * A non-board stack gives an empty slot. Authentication follows the board item type, not
		 * the stack's data.
		 */
		public static Slot fromBoardStack(ItemStack stack) {
			if (!AFNItems.isBoard(stack)) {
				return empty();
			}
			return new Slot(true, AFNItems.isAuthBoard(stack), BoardData.from(stack));
		}


		public boolean present() { return installed; }

		/**
		 * A slot without authentication is always ready. An authenticated one is ready only with a
		 * valid owner.
		 */
		public boolean authenticationReady() {
			return !authenticated || board.owner().filter(PortableMapTerminalData::valid).isPresent();
		}

		/**
		 * Builds a board item of the matching kind, applies this board's data to it, and lets
		 * Create derive the frequency from that stack. An absent slot gives Frequency.EMPTY.
		 */
		public RedstoneLinkNetworkHandler.Frequency toFrequency() {
			if (!present()) {
				return RedstoneLinkNetworkHandler.Frequency.EMPTY;
			}
			ItemStack stack = new ItemStack(authenticated ? AFNItems.AUTH_FREQUENCY_BOARD.get()
				: AFNItems.FREQUENCY_BOARD.get());
			return RedstoneLinkNetworkHandler.Frequency.of(board.applyTo(stack));
		}

		/**
		 * An absent slot writes an empty compound, which fromTag reads back as Slot.empty(), so
		 * the two round-trip.
		 */
		public CompoundTag toTag() {
			CompoundTag tag = new CompoundTag();
			if (!present())
				return tag;
			tag.putBoolean("installed", true);
			tag.putBoolean("auth", authenticated);
			tag.putString("frequency", board.frequency());
			if (board.crossLayer())
				tag.putBoolean("cross_layer", true);
			if (board.matchMode() == FrequencyMatchMode.AND)
				tag.putString("match_mode", "and");
			if (!board.customTitle().isEmpty())
				tag.putString("title", board.customTitle());
			if (!board.aliases().isEmpty()) {
				ListTag aliases = new ListTag();
				for (FrequencyAlias alias : board.aliases()) {
					CompoundTag row = new CompoundTag();
					row.putString("value", alias.value());
					row.putBoolean("enabled", alias.enabled());
					aliases.add(row);
				}
				tag.put("aliases", aliases);
			}
			board.owner().ifPresent(owner -> tag.putUUID("owner", owner));
			if (!board.ownerName().isEmpty())
				tag.putString("owner_name", board.ownerName());
			if (board.installationLocked())
				tag.putBoolean("locked", true);
			if (!board.acl().isEmpty()) {
				ListTag acl = new ListTag();
				board.acl().forEach((player, access) -> {
					CompoundTag row = new CompoundTag();
					row.putUUID("player", player);
					row.putString("access", access.serializedName());
					String name = board.aclName(player);
					if (!name.isEmpty())
						row.putString("name", name);
					acl.add(row);
				});
				tag.put("acl", acl);
			}
			return tag;
		}

		/**
		 * An empty or null compound is an empty slot. A compound that fails to parse returns
		 * empty, and callers fall back to Slot.empty().
		 */
		public static Optional<Slot> fromTag(CompoundTag tag) {
			if (tag == null || tag.isEmpty())
				return Optional.of(empty());
			try {
				// A compound with a string "id" is a serialized item stack rather
				// than the flat slot format.
				if (tag.contains("id", Tag.TAG_STRING))
					return fromComponentTag(tag);
				// The frequency is normalized before the installed check, so that check tests the
				// normalized expression.
				String frequency = FrequencyExpression.normalize(tag.getString("frequency"));
				// Without an explicit installed byte, a slot counts as installed when it is
				// authenticated or has a non-blank frequency.
				boolean installed = tag.contains("installed", Tag.TAG_BYTE) ? tag.getBoolean("installed")
					: tag.getBoolean("auth") || !frequency.isBlank();
				if (!installed)
					return Optional.of(empty());

				ArrayList<FrequencyAlias> aliases = new ArrayList<>();
				ListTag aliasTag = tag.getList("aliases", Tag.TAG_COMPOUND);
				// Reads at most five alias rows, in stored order.
				for (int index = 0; index < aliasTag.size() && aliases.size() < 5; index++) {
					CompoundTag row = aliasTag.getCompound(index);
					aliases.add(new FrequencyAlias(row.getString("value"), row.getBoolean("enabled")));
				}

				LinkedHashMap<UUID, AccessLevel> acl = new LinkedHashMap<>();
				LinkedHashMap<UUID, String> names = new LinkedHashMap<>();
				ListTag aclTag = tag.getList("acl", Tag.TAG_COMPOUND);
				for (int index = 0; index < aclTag.size() && acl.size() < MAX_ACL_ENTRIES; index++) {
					CompoundTag row = aclTag.getCompound(index);
					if (row.hasUUID("player")) {
						UUID player = row.getUUID("player");
						if (valid(player)) {
							acl.put(player, AccessLevel.parse(row.getString("access")));
							// ACL display names are cleaned to 64 units, and blank names are left
							// out of the name map.
							String name = cleanText(row.getString("name"), 64);
							if (!name.isEmpty())
								names.put(player, name);
						}
					}
				}
				UUID owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
				// Match mode AND is chosen only for the string "and" in any letter case. Every
				// other value means OR.
				BoardData board = new BoardData(frequency, tag.getBoolean("cross_layer"), aliases,
					"and".equalsIgnoreCase(tag.getString("match_mode")) ? FrequencyMatchMode.AND
						: FrequencyMatchMode.OR, tag.getString("title"),
					Optional.ofNullable(owner), tag.getString("owner_name"), acl, names, tag.getBoolean("locked"), false);
				return Optional.of(new Slot(true, tag.getBoolean("auth"), board));
			} catch (RuntimeException ignored) {
				return Optional.empty();
			}
		}

		/**
		 * Turns a serialized board item stack into the flat slot layout, then parses that. The
		 * flat compound has no string "id", so the recursive call cannot come back here.
		 */
		private static Optional<Slot> fromComponentTag(CompoundTag stack) {
			String item = stack.getString("id");
			boolean authenticated = "create_afn:auth_frequency_board".equals(item);
			// Any item other than the two board ids is rejected, so the caller falls back to an
			// empty slot.
			if (!authenticated && !"create_afn:frequency_board".equals(item))
				return Optional.empty();
			// A stored stack with a non-positive count is treated as no board.
			if (stack.contains("count", Tag.TAG_ANY_NUMERIC) && stack.getInt("count") <= 0)
				return Optional.of(empty());
			CompoundTag components = stack.getCompound("components");
			CompoundTag flat = new CompoundTag();
			flat.putBoolean("installed", true);
			flat.putBoolean("auth", authenticated);
			// Copies each listed component to the flat key of the same name when present. The key
			// names fromTag expects are the names after the "create_afn:" prefix.
			for (String key : List.of("frequency", "cross_layer", "aliases", "match_mode", "owner", "owner_name")) {
				Tag value = components.get("create_afn:" + key);
				if (value != null)
					flat.put(key, value.copy());
			}
			// Title and lock are always written, as an empty string or false when the component is
			// absent.
			flat.putString("title", components.getString("create_afn:custom_title"));
			flat.putBoolean("locked", components.getBoolean("create_afn:installation_locked"));
			// ACL entries use capitalized keys inside the component. They are mapped to the flat
			// player, access and name row keys, at most 64 of them.
			ListTag entries = components.getCompound("create_afn:acl").getList("Entries", Tag.TAG_COMPOUND);
			ListTag acl = new ListTag();
			for (int i = 0; i < entries.size() && i < MAX_ACL_ENTRIES; i++) {
				CompoundTag entry = entries.getCompound(i);
				if (entry.hasUUID("Player")) {
					CompoundTag row = new CompoundTag();
					row.putUUID("player", entry.getUUID("Player"));
					row.putString("access", entry.getString("Access"));
					row.putString("name", entry.getString("Name"));
					acl.add(row);
				}
			}
			flat.put("acl", acl);
			return fromTag(flat);
		}
	}

	/**
	 * One stored channel. The top-level record fields of PortableMapTerminalData mirror whichever
	 * row is selected.
	 */
	public record Channel(UUID id, String name, Slot first, Slot second, PortableMapTerminalMode mode,
		boolean infiniteRange, boolean active, boolean middleClickEnabled, Target target,
		int signalStrength, UUID remoteOwnerGeneration,
		String rawValue, String outputSyntax, boolean externalMouseDisabled) {
		public Channel {
			// An invalid id becomes the deterministic id made from the placeholder device and
			// index 0, so every Channel has a non-null id.
			id = valid(id) ? id : channelId(PLACEHOLDER_ID, 0L);
			name = cleanText(name, MAX_NAME_LENGTH);
			first = first == null ? Slot.empty() : first;
			second = second == null ? Slot.empty() : second;
			mode = mode == null ? PortableMapTerminalMode.TRANSCEIVE : mode;
			target = target == null ? Target.none() : target;
			signalStrength = Math.max(0, Math.min(15, signalStrength));
			remoteOwnerGeneration = remoteOwnerGeneration == null ? NIL : remoteOwnerGeneration;
			rawValue = boundedText(rawValue, Integer.MAX_VALUE);
			outputSyntax = boundedText(outputSyntax, MAX_OUTPUT_SYNTAX_LENGTH);
		}
		/**
		 * Writes every field, defaults included, unlike the sparse top-level layout. So fromTag
		 * can read each field from this row alone.
		 */
		public CompoundTag toTag() {
			CompoundTag tag = new CompoundTag();
			tag.putUUID("channel_id", id);
			tag.putString("name", name);
			tag.put("first", first.toTag());
			tag.put("second", second.toTag());
			tag.putString("mode", mode.getSerializedName());
			tag.putBoolean("infinite", infiniteRange);
			tag.putBoolean("active", active);
			tag.putBoolean("middle_click", middleClickEnabled);
			tag.put("target", target.toTag());
			if (externalMouseDisabled) tag.putBoolean("external_mouse_disabled", true);
			tag.putInt("strength", signalStrength);
			tag.putUUID("remote_owner_generation", remoteOwnerGeneration);
			ChannelTextStorage.put(tag, "value", rawValue);
			tag.putString("output_syntax", outputSyntax);
			return tag;
		}
		/**
		 * Rows without a valid channel_id are rejected. readChannels adds ids before calling this,
		 * so only invalid stored ids fail here.
		 */
		private static Optional<Channel> fromTag(CompoundTag tag) {
			if (!tag.hasUUID("channel_id") || !valid(tag.getUUID("channel_id"))) return Optional.empty();
			return Optional.of(new Channel(tag.getUUID("channel_id"), tag.getString("name"),
				Slot.fromTag(tag.getCompound("first")).orElse(Slot.empty()),
				Slot.fromTag(tag.getCompound("second")).orElse(Slot.empty()),
				PortableMapTerminalMode.fromSerializedName(tag.getString("mode")),
				tag.getBoolean("infinite"), tag.getBoolean("active"),
				!tag.contains("middle_click") || tag.getBoolean("middle_click"),
				Target.fromTag(tag.getCompound("target")).orElse(Target.none()),
				tag.contains("strength") ? tag.getInt("strength") : DEFAULT_SIGNAL_STRENGTH,
				tag.hasUUID("remote_owner_generation")
					? tag.getUUID("remote_owner_generation") : NIL,
				ChannelTextStorage.get(tag, "value"),
				tag.getString("output_syntax"),
				tag.getBoolean("external_mouse_disabled")));
		}
	}

	/**
	 * Where a terminal points. entityId holds an entity id for ENTITY and a structure id for
	 * PHYSICAL, and the coordinates are world or structure-local depending on kind.
	 */
	public record Target(Target.Kind kind, String dimension, double x, double y, double z,
		UUID entityId, String entityName) {
		public enum Kind {
			NONE, SELF, BLOCK, ENTITY, PHYSICAL
		}

		public Target {
			kind = kind == null ? Kind.NONE : kind;
			dimension = cleanText(dimension, MAX_DIMENSION_LENGTH);
			// A dimension that ResourceLocation cannot parse is replaced with the overworld.
			if (ResourceLocation.tryParse(dimension) == null)
				dimension = "minecraft:overworld";
			x = finite(x);
			y = finite(y);
			z = finite(z);
			entityId = valid(entityId) ? entityId : null;
			entityName = cleanText(entityName, 64);
			// Clears the id for kinds that do not use it, and the name for every kind but ENTITY,
			// so equals() ignores leftover values.
			if (kind != Kind.ENTITY && kind != Kind.PHYSICAL)
				entityId = null;
			if (kind != Kind.ENTITY)
				entityName = "";
		}

		public static Target none() {
			return new Target(Kind.NONE, "minecraft:overworld", 0D, 0D, 0D, null, "");
		}

		public static Target self() {
			return new Target(Kind.SELF, "minecraft:overworld", 0D, 0D, 0D, null, "");
		}

		public static Target block(String dimension, double x, double y, double z) {
			return new Target(Kind.BLOCK, dimension, x, y, z, null, "");
		}

		public static Target physical(String dimension, UUID structureId, double localX, double localY, double localZ) {
			// Store the structure UUID in entityId and the structure-local
			// coordinates in the X/Y/Z fields.
			return new Target(Kind.PHYSICAL, dimension, localX, localY, localZ, structureId, "");
		}

		public static Target entity(String dimension, UUID id, String name) {
			return new Target(Kind.ENTITY, dimension, 0D, 0D, 0D, id, name);
		}

		/**
		 * The id key depends on kind: "structure" for PHYSICAL and "entity" for ENTITY. fromTag
		 * reads the matching key.
		 */
		public CompoundTag toTag() {
			CompoundTag tag = new CompoundTag();
			tag.putString("kind", kind.name().toLowerCase(Locale.ROOT));
			tag.putString("dimension", dimension);
			tag.putDouble("x", x);
			tag.putDouble("y", y);
			tag.putDouble("z", z);
			if (entityId != null)
				tag.putUUID(kind == Kind.PHYSICAL ? "structure" : "entity", entityId);
			if (!entityName.isEmpty()) tag.putString("entity_name", entityName);
			return tag;
		}

		/**
		 * An empty compound means no target. An unknown kind name makes Kind.valueOf throw, which
		 * is caught and returns empty.
		 */
		public static Optional<Target> fromTag(CompoundTag tag) {
			if (tag == null || tag.isEmpty())
				return Optional.of(none());
			try {
				Kind kind = Kind.valueOf(tag.getString("kind").toUpperCase(Locale.ROOT));
				UUID id = kind == Kind.PHYSICAL
					? (tag.hasUUID("structure") ? tag.getUUID("structure")
						// Fall back to the generic entity field when no structure id is stored.
						: (tag.hasUUID("entity") ? tag.getUUID("entity") : null))
					: (tag.hasUUID("entity") ? tag.getUUID("entity") : null);
				return Optional.of(new Target(kind, tag.getString("dimension"),
					tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"), id,
					tag.getString("entity_name")));
			} catch (RuntimeException ignored) {
				return Optional.empty();
			}
		}

		private static double finite(double value) {
			return Double.isFinite(value) ? value : 0D;
		}
	}

	/** A named point bookmark in a dimension. */
	public record Favorite(String name, String dimension, double x, double y, double z) {
		/**
		 * Names are cleaned to 16 units and coordinates rounded to thousandths, so pointKey only
		 * depends on normalized values.
		 */
		public Favorite {
			name = cleanText(name, MAX_FAVORITE_NAME_LENGTH);
			dimension = cleanText(dimension, MAX_DIMENSION_LENGTH);
			// An unparseable dimension becomes the overworld, matching Target.
			if (net.minecraft.resources.ResourceLocation.tryParse(dimension) == null) {
				dimension = "minecraft:overworld";
			}
			x = boundedCoordinate(x);
			y = boundedCoordinate(y);
			z = boundedCoordinate(z);
		}

		/** Identity key built from the dimension and the normalized coordinate bits. */
		public String pointKey() { return key(dimension, x, y, z); }

		public CompoundTag toTag() {
			CompoundTag tag = new CompoundTag();
			tag.putString("name", name);
			tag.putString("dimension", dimension);
			tag.putDouble("x", x);
			tag.putDouble("y", y);
			tag.putDouble("z", z);
			return tag;
		}

		/**
		 * All five keys must be present with the right types. Otherwise the row is skipped rather
		 * than defaulted.
		 */
		public static Optional<Favorite> fromTag(CompoundTag tag) {
			if (tag == null || !tag.contains("name", Tag.TAG_STRING)
				|| !tag.contains("dimension", Tag.TAG_STRING)
				|| !tag.contains("x", Tag.TAG_ANY_NUMERIC)
				|| !tag.contains("y", Tag.TAG_ANY_NUMERIC)
				|| !tag.contains("z", Tag.TAG_ANY_NUMERIC)) {
				return Optional.empty();
			}
			try {
				return Optional.of(new Favorite(tag.getString("name"), tag.getString("dimension"),
					tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z")));
			} catch (RuntimeException ignored) {
				return Optional.empty();
			}
		}

		/**
		 * Joins the dimension with the raw long bits of each rounded coordinate. Equal keys
		 * therefore mean exactly equal rounded doubles.
		 */
		private static String key(String dimension, double x, double y, double z) {
			return (dimension == null ? "" : dimension) + ':'
				+ Double.doubleToLongBits(boundedCoordinate(x)) + ':'
				+ Double.doubleToLongBits(boundedCoordinate(y)) + ':'
				+ Double.doubleToLongBits(boundedCoordinate(z));
		}

		/**
		 * Non-finite values become 0, then the value is clamped to ±3E07 and rounded to three
		 * decimals.
		 */
		private static double boundedCoordinate(double value) {
			if (!Double.isFinite(value)) {
				return 0D;
			}
			double clamped = Math.max(-3E07, Math.min(3E07, value));
			// Math.rint rounds the scaled value to the nearest whole number: 1.2346 scales to
			// 1234.6, rounds to 1235, and comes back as 1.235.
			double scaled = Math.rint(clamped * 1000D);
			// A rounded zero always returns positive 0D. Without this, -0.0004 would keep a
			// negative zero whose long bits differ in the key from 0.0.
			return scaled == 0D ? 0D : scaled / 1000D;
		}
	}
}

/*
 * Holds a bridge block's ordered channel list, a display order, a selected display channel, a
 * screen flag and a configuration revision. It enforces a channel-count limit, unique IDs,
 * case-insensitive unique names and a cap on total open Synaxis ports. Mutators validate first,
 * then change the list, keep displayOrder and selectedDisplayId consistent through
 * normalizeSelection, and call touch to bump the revision. displayChannels projects the enabled
 * channels in display order, and selection and cycling work over that projection. toTag and
 * fromTag round-trip the state through NBT; fromTag returns an empty state for oversized or
 * newer-schema saves and migrates saves whose custom_display_order flag is false or missing.
 */
package com.daltedex.bridge.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Bounded bridge-block state. */
public final class BridgeState {
    /**
     * Written by toTag; fromTag accepts versions from 1 up to this value and treats a missing
     * version as 1.
     */
    public static final int SCHEMA_VERSION = 2;
    public static final int MAX_CHANNELS = 64;
    public static final int MAX_SYNAXIS_PORTS = 32;
    /**
     * Base byte budget for a whole saved tag; fromTag adds the channels' stored text bytes on top
     * before comparing.
     */
    public static final int MAX_NBT_BYTES = 3 * 1024 * 1024;

    /** Outcome of a state mutation. */
    public enum MutationResult {
        OK, INVALID_CHANNEL, NOT_FOUND, CHANNEL_LIMIT, SYNAXIS_PORT_LIMIT,
        DUPLICATE_ID, DUPLICATE_NAME, INVALID_DISPLAY_ORDER
    }

    private final List<BridgeChannel> channels = new ArrayList<>();
    /**
     * Null only when no enabled channel can be chosen; normalizeSelection otherwise points it at
     * an enabled channel listed in displayOrder.
     */
    private UUID selectedDisplayId;
    /**
     * Bumped by touch on each effective mutation, saturating at Long.MAX_VALUE instead of
     * wrapping.
     */
    private long configurationRevision;
    /**
     * Every path that assigns this sets it to true, and toTag writes true regardless of its value.
     */
    private boolean customDisplayOrder = true;
    private boolean screenEnabled = true;
    /**
     * Channel IDs in display sequence, without duplicates; displayChannels skips any entry whose
     * channel is missing or disabled.
     */
    private final List<UUID> displayOrder = new ArrayList<>();

    public List<BridgeChannel> channels() { return List.copyOf(channels); }

    /** Whether any channel has at least one redstone binding. */
    public boolean hasRedstoneBindings() {
        for (BridgeChannel channel : channels) {
            if (!channel.redstoneBindings().isEmpty()) return true;
        }
        return false;
    }

    public long configurationRevision() { return configurationRevision; }

    /** Rebases newly loaded state before assigning its first post-load mutation revision. */
    public void advanceRevisionFrom(long previousRevision) {
        // Negative input is clamped to zero, and Long.MAX_VALUE is kept as is so the +1 cannot
        // overflow; e.g. previous 7 gives 8 and previous -3 gives 1.
        long safePrevious = Math.max(0L, previousRevision);
        configurationRevision = safePrevious == Long.MAX_VALUE ? Long.MAX_VALUE : safePrevious + 1L;
    }
    public boolean customDisplayOrder() { return customDisplayOrder; }
    public boolean screenEnabled() { return screenEnabled; }

    public void setScreenEnabled(boolean enabled) {
        // No revision bump when the flag already matches.
        if (screenEnabled == enabled) return;
        screenEnabled = enabled;
        touch();
    }
    public List<UUID> displayOrder() { return List.copyOf(displayOrder); }

    /** Atomically replaces the complete active-display order. */
    public MutationResult setDisplayOrder(boolean custom, List<UUID> requested) {
        // In custom mode the caller's list is used as given, with null meaning empty; otherwise
        // the order is rebuilt from every channel in list order.
        List<UUID> safe = custom
            ? (requested == null ? List.<UUID>of() : requested)
            : channels.stream().map(BridgeChannel::id).toList();
        Set<UUID> seen = new HashSet<>();
        for (UUID id : safe) {
            // A null, repeated or unknown ID rejects the whole request before anything changes, so
            // a failed call leaves state and revision untouched.
            if (id == null || !seen.add(id) || find(id).isEmpty()) return MutationResult.INVALID_DISPLAY_ORDER;
        }
        if (!custom) {
            // Leaving custom mode deliberately makes every channel active before adopting ID order.
            for (int index = 0; index < channels.size(); index++) {
                BridgeChannel channel = channels.get(index);
                if (!channel.displayEnabled()) {
                    channels.set(index, channel.toBuilder().displayEnabled(true).build());
                }
            }
        }
        // The non-custom path only rewrites membership and order; the flag ends up true either
        // way.
        customDisplayOrder = true;
        displayOrder.clear();
        displayOrder.addAll(safe);
        // Enabled channels not named in the request are appended in list order.
        for (BridgeChannel channel : channels) {
            // For example, the request [B] with enabled channels A, B, C gives the order [B, A,
            // C].
            if (channel.displayEnabled() && !displayOrder.contains(channel.id())) displayOrder.add(channel.id());
        }
        // Runs after the order is rebuilt because a kept selection must be an ID in displayOrder.
        normalizeSelection();
        touch();
        return MutationResult.OK;
    }

    /** Returns a copy whose active membership and order are exactly the requested channels. */
    public Optional<BridgeState> withCustomDisplayChannels(List<UUID> requested) {
        // The request is checked against this state before any copy is made, so an invalid list
        // costs no serialization.
        if (requested == null || requested.size() > MAX_CHANNELS) return Optional.empty();
        Set<UUID> seen = new HashSet<>();
        for (UUID id : requested) {
            if (id == null || !seen.add(id) || find(id).isEmpty()) return Optional.empty();
        }
        // Round-trips through NBT so that the mutations below act on a separate state and leave
        // this instance unchanged.
        BridgeState candidate = BridgeState.fromTag(toTag());
        // Membership and order are applied to the copy as one transition.
        for (BridgeChannel channel : candidate.channels()) {
            boolean displayed = seen.contains(channel.id());
            if (channel.displayEnabled() != displayed
                && candidate.replace(channel.toBuilder().displayEnabled(displayed).build()) != MutationResult.OK) {
                return Optional.empty();
            }
        }
        if (candidate.setDisplayOrder(true, requested) != MutationResult.OK) return Optional.empty();
        // Rebases the copy's revision to one past this state's, replacing the bumps that replace
        // and setDisplayOrder applied to the copy.
        candidate.advanceRevisionFrom(configurationRevision);
        return Optional.of(candidate);
    }

    public Optional<BridgeChannel> find(UUID id) {
        if (id == null) return Optional.empty();
        // Linear scan; add rejects duplicate IDs, so at most one channel can match.
        return channels.stream().filter(channel -> channel.id().equals(id)).findFirst();
    }

    public Optional<BridgeChannel> find(String name) {
        if (name == null) return Optional.empty();
        // Uses the same case-insensitive, root-locale comparison that hasDuplicateName enforces.
        String key = name.toLowerCase(Locale.ROOT);
        return channels.stream()
            .filter(channel -> channel.name().toLowerCase(Locale.ROOT).equals(key))
            .findFirst();
    }

    public MutationResult add(BridgeChannel channel) {
        if (channel == null) return MutationResult.INVALID_CHANNEL;
        // Checks run in this order, so a full list reports CHANNEL_LIMIT even for a channel with a
        // duplicate ID.
        if (channels.size() >= MAX_CHANNELS) return MutationResult.CHANNEL_LIMIT;
        if (find(channel.id()).isPresent()) return MutationResult.DUPLICATE_ID;
        if (hasDuplicateName(channel, null)) return MutationResult.DUPLICATE_NAME;
        MutationResult capacity = validateAggregate(channel, null);
        if (capacity != MutationResult.OK) return capacity;

        channels.add(channel);
        // A channel that arrives enabled is appended to displayOrder, and it becomes the selection
        // only when nothing is selected yet.
        if (channel.displayEnabled() && !displayOrder.contains(channel.id())) displayOrder.add(channel.id());
        if (selectedDisplayId == null && isDisplayEligible(channel)) selectedDisplayId = channel.id();
        touch();
        return MutationResult.OK;
    }

    /** Replaces in place, preserving order and selection unless the channel's display is disabled. */
    public MutationResult replace(BridgeChannel channel) {
        if (channel == null) return MutationResult.INVALID_CHANNEL;
        int index = indexOf(channel.id());
        if (index < 0) return MutationResult.NOT_FOUND;
        // Ignoring its own ID lets a channel keep its name or change only its case.
        if (hasDuplicateName(channel, channel.id())) return MutationResult.DUPLICATE_NAME;
        // The replaced channel's old ports are excluded, so only the new port count counts against
        // the limit.
        MutationResult capacity = validateAggregate(channel, channel.id());
        if (capacity != MutationResult.OK) return capacity;
        channels.set(index, channel);
        if (channel.displayEnabled()) {
            if (!displayOrder.contains(channel.id())) displayOrder.add(channel.id());
        } else displayOrder.remove(channel.id());
        // Selection is recomputed only when the selected channel itself became ineligible.
        if (channel.id().equals(selectedDisplayId) && !isDisplayEligible(channel)) normalizeSelection();
        touch();
        return MutationResult.OK;
    }

    public Optional<BridgeChannel> remove(UUID id) {
        int index = indexOf(id);
        if (index < 0) return Optional.empty();
        BridgeChannel removed = channels.remove(index);
        displayOrder.remove(id);
        // If the removed channel was selected, the first remaining display channel, or none, takes
        // its place.
        normalizeSelection();
        touch();
        return Optional.of(removed);
    }

    /** Moves a channel to a target index clamped to the channel list. */
    public MutationResult move(UUID id, int targetIndex) {
        int oldIndex = indexOf(id);
        if (oldIndex < 0) return MutationResult.NOT_FOUND;
        // Clamps into 0 to size-1; e.g. with 3 channels, target 10 becomes 2 and -1 becomes 0.
        // Only the channel list is reordered, not displayOrder.
        int boundedTarget = Math.max(0, Math.min(channels.size() - 1, targetIndex));
        // No revision bump when the channel is already in place.
        if (oldIndex == boundedTarget) return MutationResult.OK;
        BridgeChannel channel = channels.remove(oldIndex);
        channels.add(boundedTarget, channel);
        touch();
        return MutationResult.OK;
    }

    /** Filters a deterministic eligible projection from the already-normalized order. */
    public List<BridgeChannel> displayChannels() {
        List<BridgeChannel> ordered = new ArrayList<>();
        Set<UUID> used = new HashSet<>();
        // The explicit order comes first; remaining eligible channels follow in list order.
        for (UUID id : displayOrder) {
            // IDs whose channel is missing or disabled are skipped.
            find(id).filter(BridgeState::isDisplayEligible).ifPresent(channel -> {
                ordered.add(channel);
                used.add(channel.id());
            });
        }
        for (BridgeChannel channel : channels) {
            // used.add both tests and records, so channels already placed from displayOrder are
            // not repeated.
            if (isDisplayEligible(channel) && used.add(channel.id())) ordered.add(channel);
        }
        return List.copyOf(ordered);
    }

    public List<BridgeChannel> displayChannels(Set<UUID> activeIds) {
        return displayChannels();
    }

    public Optional<UUID> selectedDisplayId() {
        // Normalizes before reading, so a stale selection is corrected here without a revision
        // bump.
        normalizeSelection();
        return Optional.ofNullable(selectedDisplayId);
    }

    public Optional<UUID> selectedDisplayId(Set<UUID> activeIds) {
        return selectedDisplayId();
    }

    public Optional<BridgeChannel> selectedDisplayChannel() {
        return selectedDisplayId().flatMap(this::find);
    }

    public Optional<BridgeChannel> selectedDisplayChannel(Set<UUID> activeIds) {
        return selectedDisplayChannel();
    }

    /** Selects an eligible channel for display. */
    public boolean selectDisplay(UUID id) {
        Optional<BridgeChannel> selected = find(id);
        if (selected.isEmpty() || !isDisplayEligible(selected.get())) return false;
        // Reselecting the current channel returns true without a revision bump.
        if (!id.equals(selectedDisplayId)) {
            selectedDisplayId = id;
            touch();
        }
        return true;
    }

    public boolean selectDisplay(UUID id, Set<UUID> activeIds) {
        return selectDisplay(id);
    }

    public Optional<BridgeChannel> cycleDisplay(int delta) {
        List<BridgeChannel> display = displayChannels();
        if (display.isEmpty()) {
            // An empty projection clears the selection without a revision bump.
            selectedDisplayId = null;
            return Optional.empty();
        }
        int current = -1;
        for (int index = 0; index < display.size(); index++) {
            if (display.get(index).id().equals(selectedDisplayId)) { current = index; break; }
        }
        // With no current match the first display channel is chosen; otherwise floorMod wraps both
        // ways, e.g. with 3 channels, index 0 and delta -1 gives 2.
        int next = current < 0 ? 0 : Math.floorMod(current + delta, display.size());
        UUID nextId = display.get(next).id();
        if (!nextId.equals(selectedDisplayId)) {
            selectedDisplayId = nextId;
            touch();
        }
        return Optional.of(display.get(next));
    }

    public Optional<BridgeChannel> cycleDisplay(int delta, Set<UUID> activeIds) {
        return cycleDisplay(delta);
    }

    public boolean restoreDisplaySelection(UUID id) {
        Optional<BridgeChannel> selected = find(id);
        // Unlike selectDisplay, the ID must also be in displayOrder, and the revision is never
        // bumped.
        if (selected.isEmpty() || !isDisplayEligible(selected.get()) || !displayOrder.contains(id)) return false;
        selectedDisplayId = id;
        return true;
    }

    public boolean restoreDisplaySelection(UUID id, Set<UUID> activeIds) {
        // Accepts any ID in the displayChannels projection, and it too leaves the revision
        // unchanged.
        if (id == null || displayChannels().stream().noneMatch(channel -> channel.id().equals(id))) return false;
        selectedDisplayId = id;
        return true;
    }

    /** Total open Synaxis ports across all channels. */
    public int openSynaxisPortCount() {
        return channels.stream().mapToInt(BridgeChannel::openSynaxisPortCount).sum();
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("schema_version", SCHEMA_VERSION);
        ListTag list = new ListTag();
        channels.forEach(channel -> list.add(channel.toTag()));
        tag.put("channels", list);
        if (selectedDisplayId != null) tag.putUUID("selected_display", selectedDisplayId);
        // Negative revisions are saved as zero.
        tag.putLong("configuration_revision", Math.max(0L, configurationRevision));
        // Always written as true, so reloading this save never takes the fromTag migration path.
        tag.putBoolean("custom_display_order", true);
        tag.putBoolean("screen_enabled", screenEnabled);
        // The order list is omitted when empty; fromTag then rebuilds it from the enabled
        // channels.
        if (!displayOrder.isEmpty()) {
            ListTag order = new ListTag();
            for (UUID id : displayOrder) {
                CompoundTag row = new CompoundTag();
                row.putUUID("id", id);
                order.add(row);
            }
            tag.put("display_order", order);
        }
        return tag;
    }

    /** Oversized or unsupported saved state degrades to a fresh model. */
    public static BridgeState fromTag(CompoundTag tag) { return fromTag(tag, Direction.NORTH); }

    public static BridgeState fromTag(CompoundTag tag, Direction bridgeFront) {
        BridgeState state = new BridgeState();
        // A null tag yields an empty state with default flags.
        if (tag == null) return state;

        // Stored channel text is admitted on top of the fixed 3 MiB envelope.
        long textBytes = 0L;
        ListTag savedChannels = tag.getList("channels", Tag.TAG_COMPOUND);
        // Only the first MAX_CHANNELS saved entries contribute to the size allowance.
        for (int i = 0; i < Math.min(MAX_CHANNELS, savedChannels.size()); i++) {
            textBytes += BridgeChannel.storedTextBytes(savedChannels.getCompound(i));
        }
        // The size check covers the complete save, not only the channel list.
        if (tag.sizeInBytes() > (long) MAX_NBT_BYTES + textBytes) return state;

        int schemaVersion = tag.contains("schema_version", Tag.TAG_ANY_NUMERIC) ? tag.getInt("schema_version") : 1;
        // A newer or non-positive version also yields an empty state.
        if (schemaVersion < 1 || schemaVersion > SCHEMA_VERSION) return state;

        if (tag.contains("channels", Tag.TAG_LIST)) {
            ListTag list = tag.getList("channels", Tag.TAG_COMPOUND);
            // Each entry goes through add, so channels that are invalid, have a duplicate ID or
            // name, or exceed the port cap are dropped, and loading stops at MAX_CHANNELS accepted
            // channels.
            for (int index = 0; index < list.size() && state.channels.size() < MAX_CHANNELS; index++) {
                BridgeChannel.fromTag(list.getCompound(index), bridgeFront).ifPresent(state::add);
            }
        }
        if (tag.hasUUID("selected_display")) {
            UUID selection = tag.getUUID("selected_display");
            // A saved selection is kept only if its channel survived loading.
            if (state.find(selection).isPresent()) state.selectedDisplayId = selection;
        }
        state.configurationRevision = tag.contains("configuration_revision", Tag.TAG_ANY_NUMERIC)
            ? Math.max(0L, tag.getLong("configuration_revision")) : 0L;
        // A missing flag reads as false, so saves without it are migrated as the retired mode.
        boolean retiredActiveOnlyMode = !tag.getBoolean("custom_display_order");
        state.customDisplayOrder = true;
        // The screen stays enabled unless a byte-typed flag explicitly says false.
        state.screenEnabled = !tag.contains("screen_enabled", Tag.TAG_BYTE) || tag.getBoolean("screen_enabled");
        // Clears the entries that add appended during loading so the saved order can replace them.
        state.displayOrder.clear();
        if (!retiredActiveOnlyMode && tag.contains("display_order", Tag.TAG_LIST)) {
            ListTag order = tag.getList("display_order", Tag.TAG_COMPOUND);
            Set<UUID> seen = new HashSet<>();
            for (int index = 0; index < order.size() && index < MAX_CHANNELS; index++) {
                CompoundTag row = order.getCompound(index);
                // Duplicate IDs and rows past MAX_CHANNELS are dropped, and IDs of unknown or
                // disabled channels are skipped.
                if (row.hasUUID("id") && seen.add(row.getUUID("id"))) {
                    UUID id = row.getUUID("id");
                    state.find(id).filter(BridgeChannel::displayEnabled)
                        .ifPresent(channel -> state.displayOrder.add(id));
                }
            }
        }
        if (retiredActiveOnlyMode) {
            // Migrate the one old mode by freezing the old effective order before enabling it.
            for (int index = 0; index < state.channels.size(); index++) {
                BridgeChannel channel = state.channels.get(index);
                if (!channel.displayEnabled()) {
                    channel = channel.toBuilder().displayEnabled(true).build();
                    state.channels.set(index, channel);
                }
                // Every channel, whether it was enabled before or not, enters displayOrder in list
                // order.
                state.displayOrder.add(channel.id());
            }
        } else {
            // Enabled channels absent from the saved order are appended in list order.
            for (BridgeChannel channel : state.channels) {
                if (channel.displayEnabled() && !state.displayOrder.contains(channel.id())) {
                    state.displayOrder.add(channel.id());
                }
            }
        }
        // Drops a loaded selection that is not in displayOrder or not enabled.
        state.normalizeSelection();
        return state;
    }

    /**
     * Sums open Synaxis ports with the candidate standing in for replacedId (null when adding);
     * e.g. 30 existing ports plus a candidate with 3 gives 33, which exceeds the cap of 32.
     */
    private MutationResult validateAggregate(BridgeChannel candidate, UUID replacedId) {
        int ports = candidate.openSynaxisPortCount();
        for (BridgeChannel channel : channels) {
            if (channel.id().equals(replacedId)) continue;
            ports += channel.openSynaxisPortCount();
        }
        if (ports > MAX_SYNAXIS_PORTS) return MutationResult.SYNAXIS_PORT_LIMIT;
        return MutationResult.OK;
    }

    /**
     * With a null ignoredId every existing channel is compared, since no ID equals null.
     */
    private boolean hasDuplicateName(BridgeChannel candidate, UUID ignoredId) {
        String key = candidate.name().toLowerCase(Locale.ROOT);
        return channels.stream().anyMatch(existing -> !existing.id().equals(ignoredId)
            && existing.name().toLowerCase(Locale.ROOT).equals(key));
    }

    private int indexOf(UUID id) {
        if (id == null) return -1;
        for (int index = 0; index < channels.size(); index++) {
            if (channels.get(index).id().equals(id)) return index;
        }
        return -1;
    }

    private void normalizeSelection() {
        if (selectedDisplayId != null) {
            Optional<BridgeChannel> selected = find(selectedDisplayId);
            // The current selection is kept only if it still exists, is listed in displayOrder and
            // is enabled; otherwise the first display channel, or null, is chosen.
            if (selected.isPresent() && displayOrder.contains(selectedDisplayId)
                && isDisplayEligible(selected.get())) return;
        }
        selectedDisplayId = displayChannels().stream().findFirst().map(BridgeChannel::id).orElse(null);
    }

    /** A channel takes part in the display exactly when its display is enabled. */
    private static boolean isDisplayEligible(BridgeChannel channel) {
        return channel.displayEnabled();
    }

    private void touch() {
        // Saturates at Long.MAX_VALUE rather than wrapping negative.
        if (configurationRevision < Long.MAX_VALUE) configurationRevision++;
    }
}

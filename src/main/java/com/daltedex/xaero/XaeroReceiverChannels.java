/*
 * Holds the named map channels of one Xaero receiver and which one is selected, as an immutable
 * value where each edit returns a new instance. The compact constructor enforces 1 to 16 entries,
 * unique identities and a selection that exists, so current() can rely on finding an entry. CODEC
 * reads either the channel list or an older single-settings form, which it wraps into one channel,
 * and always writes the list form. writeView and readView send a reduced copy over the network:
 * each channel's name and display flags, but boards only for the selected channel.
 */
package com.daltedex.xaero;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

public record XaeroReceiverChannels(List<Entry> channels, UUID selected) {

    /** Upper bound on channels per receiver. */
    public static final int MAX_CHANNELS = 16;

    /** Maximum length (in characters) of a channel name. */
    public static final int MAX_NAME = 64;

    /** Fixed, name-derived identity that a legacy single-channel receiver is migrated to. */
    public static final UUID LEGACY_ID = UUID.nameUUIDFromBytes(("create_afn:xaero:legacy")
        .getBytes(StandardCharsets.UTF_8));

    /** Default state used before a receiver's component is initialised. */
    public static final XaeroReceiverChannels EMPTY = legacy(XaeroReceiverData.EMPTY);

    public XaeroReceiverChannels {
        if (channels == null || channels.isEmpty() || channels.size() > MAX_CHANNELS)
            throw new IllegalArgumentException("Invalid map channel count");

        // Null entries and repeated identities are rejected; an unknown selection falls back to the first channel.
        channels = List.copyOf(channels);
        HashSet<UUID> ids = new HashSet<>();
        for (Entry entry : channels) {
            if (entry == null || !ids.add(entry.id()))
                throw new IllegalArgumentException("Duplicate map channel identity");
        }
        // A null selection also fails this test; for example, channels A and B with selection C
        // end up selecting A.
        if (!ids.contains(selected))
            selected = channels.getFirst().id();
    }

    /** One named map channel of a receiver. */
    public record Entry(UUID id, String name, XaeroReceiverData settings, XaeroReceiverContent content) {

        /**
         * The name is checked for length and control characters before the constructor strips it,
         * so a stored name must fit 64 characters including any surrounding spaces. A missing name
         * decodes as empty, and missing content as XaeroReceiverContent.EMPTY.
         */
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUIDUtil.CODEC.validate(value -> value.equals(new UUID(0L, 0L)) ? DataResult.error(() -> "Invalid map channel identity")
                : DataResult.success(value))
                .fieldOf("id").forGetter(Entry::id),
            Codec.STRING.validate(value -> value.length() <= MAX_NAME && value.chars().noneMatch(Character::isISOControl)
                ? DataResult.success(value) : DataResult.error(() -> "Invalid map channel name"))
                .optionalFieldOf("name", "").forGetter(Entry::name),
            XaeroReceiverData.CODEC.fieldOf("settings").forGetter(Entry::settings),
            XaeroReceiverContent.CODEC.optionalFieldOf("content", XaeroReceiverContent.EMPTY).forGetter(Entry::content)
        ).apply(instance, Entry::new));

        public Entry(UUID id, String name, XaeroReceiverData settings) {
            this(id, name, settings, XaeroReceiverContent.EMPTY);
        }

        public Entry {
            if (id == null || id.equals(new UUID(0L, 0L)) || settings == null || content == null)
                throw new IllegalArgumentException("Invalid map channel");
            // Null becomes empty, and surrounding whitespace is removed before the limits apply,
            // so "  North  " is stored as "North".
            name = name == null ? "" : name.strip();
            if (name.length() > MAX_NAME || name.chars().anyMatch(Character::isISOControl))
                throw new IllegalArgumentException("Invalid map channel name");
        }

        public Entry withSettings(XaeroReceiverData replacement) {
            return new Entry(id, name, replacement, content);
        }

        public Entry withName(String replacement) {
            return new Entry(id, replacement, settings, content);
        }

        public Entry withContent(XaeroReceiverContent replacement) {
            return new Entry(id, name, settings, replacement);
        }

    }

    /**
     * Duplicates are found by comparing the distinct id count with the list size: ids A, B, A give
     * 2 against 3 and fail. A missing selected field defaults to LEGACY_ID, which the constructor
     * replaces with the first channel when it is not listed.
     */
    private static final Codec<XaeroReceiverChannels> MULTI = RecordCodecBuilder.create(instance -> instance.group(
        Entry.CODEC.listOf().validate(value -> value.isEmpty() || value.size() > MAX_CHANNELS
                || value.stream().map(Entry::id).distinct().count() != value.size()
                ? DataResult.error(() -> "Invalid map channel list") : DataResult.success(value))
            .fieldOf("channels").forGetter(XaeroReceiverChannels::channels),
        UUIDUtil.CODEC.optionalFieldOf("selected", LEGACY_ID).forGetter(XaeroReceiverChannels::selected)
    ).apply(instance, XaeroReceiverChannels::new));

    /**
     * Accepts both the legacy component and the current channel list. The fallback
     * is read only when the current list is absent, so a malformed current list remains
     * invalid instead of silently losing channels.
     */
    public static final Codec<XaeroReceiverChannels> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<XaeroReceiverChannels, T>> decode(DynamicOps<T> ops, T input) {
            // Only the presence of a channels key decides the branch; without one, the whole input
            // is read as one XaeroReceiverData and wrapped by legacy.
            return ops.get(input, "channels").result().isPresent()
                ? MULTI.decode(ops, input)
                : XaeroReceiverData.CODEC.decode(ops, input).map(result -> result.mapFirst(XaeroReceiverChannels::legacy));
        }

        @Override
        public <T> DataResult<T> encode(XaeroReceiverChannels value, DynamicOps<T> ops, T prefix) {
            // Data read in the older form is therefore stored as a list the next time it is saved.
            return MULTI.encode(value, ops, prefix);
        }
    };

    public static XaeroReceiverChannels legacy(XaeroReceiverData data) {
        return new XaeroReceiverChannels(List.of(new Entry(LEGACY_ID, "", data)), LEGACY_ID);
    }

    /**
     * Never null, because the constructor guarantees that the selected identity belongs to a
     * listed entry.
     */
    public Entry current() {
        return get(selected);
    }

    public Entry get(UUID identity) {
        for (Entry entry : channels) {
            if (entry.id().equals(identity))
                return entry;
        }
        return null;
    }

    public XaeroReceiverChannels select(UUID identity) {
        return get(identity) == null ? this : new XaeroReceiverChannels(channels, identity);
    }

    /** Replaces the entry that has the same identity, returning this value for unknown entries. */
    public XaeroReceiverChannels replace(Entry replacement) {
        // Keeps the channel order and the selection; ids are unique, so at most one entry matches.
        List<Entry> updated = new ArrayList<>(channels);
        for (int i = 0; i < updated.size(); i++) {
            if (updated.get(i).id().equals(replacement.id())) {
                updated.set(i, replacement);
                return new XaeroReceiverChannels(updated, selected);
            }
        }
        return this;
    }

    /**
     * At the 16-channel limit this is returned unchanged. Otherwise a channel with a random
     * identity, no name and XaeroReceiverData.EMPTY settings is appended and becomes the
     * selection.
     */
    public XaeroReceiverChannels add() {
        if (channels.size() >= MAX_CHANNELS)
            return this;
        UUID identity = UUID.randomUUID();
        List<Entry> updated = new ArrayList<>(channels);
        updated.add(new Entry(identity, "", XaeroReceiverData.EMPTY));
        return new XaeroReceiverChannels(updated, identity);
    }

    /**
     * The last channel and unknown identities are never removed. If the removed channel was
     * selected, the constructor moves the selection to the first remaining one: removing B from A,
     * B, C leaves A, C with A selected.
     */
    public XaeroReceiverChannels remove(UUID identity) {
        if (channels.size() == 1 || get(identity) == null)
            return this;
        return new XaeroReceiverChannels(channels.stream().filter(entry -> !entry.id().equals(identity)).toList(), selected);
    }

    /**
     * Field order must match readView exactly. Per channel only the id, name and three display
     * flags are written, without entry alert or content; the two boards follow once, for the
     * selected channel only.
     */
    public static void writeView(RegistryFriendlyByteBuf buffer, XaeroReceiverChannels data) {
        buffer.writeVarInt(data.channels.size());
        buffer.writeUUID(data.selected);
        for (Entry entry : data.channels) {
            buffer.writeUUID(entry.id());
            buffer.writeUtf(entry.name(), MAX_NAME);
            buffer.writeBoolean(entry.settings().worldMap());
            buffer.writeBoolean(entry.settings().minimap());
            buffer.writeBoolean(entry.settings().longSignal());
        }
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, data.current().settings().first());
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, data.current().settings().second());
    }

    public static XaeroReceiverChannels readView(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        if (count < 1 || count > MAX_CHANNELS)
            throw new IllegalArgumentException("Invalid map channel count");
        UUID selected = buffer.readUUID();
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Each entry starts with empty boards and entry alert off, since boards of unselected
            // channels are not sent.
            entries.add(new Entry(buffer.readUUID(), buffer.readUtf(MAX_NAME), new XaeroReceiverData(
                ItemStack.EMPTY, ItemStack.EMPTY, buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean())));
        }
        // Building the value first resolves the selection, falling back to the first channel for
        // an unknown id, so the trailing boards attach to the entry that current() returns.
        XaeroReceiverChannels data = new XaeroReceiverChannels(entries, selected);
        Entry current = data.current();
        XaeroReceiverData settings = current.settings();
        return data.replace(current.withSettings(new XaeroReceiverData(
            ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer), ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer),
            settings.worldMap(), settings.minimap(), settings.longSignal())));
    }

}

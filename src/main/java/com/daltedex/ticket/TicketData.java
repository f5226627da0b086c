/*
 * Describes a ticket kept in an item data component: issuer UUID and name, frequency and title,
 * plus for printed tickets two frequency slots and print settings. The compact constructor
 * validates every field. parse accepts only a tag whose key set exactly matches the legacy or
 * printed layout and that re-serializes to the same tag. A legacy ticket, one without print
 * settings, reports VERIFY, an empty value and remark, and a single-frequency pair built from its
 * owner's frequency.
 */
package com.daltedex.ticket;

import com.daltedex.AFNDataComponents;
import com.daltedex.AFNItems;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.data.BoardData;
import com.daltedex.data.BoardSettings;
import com.daltedex.data.BoardTitle;
import com.daltedex.item.FrequencyBoardItem;
import com.daltedex.network.FrequencyExpression;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.item.ItemStack;

public record TicketData(UUID owner, String ownerName, String frequency, String title,
    TicketFrequency first, TicketFrequency second, InvoiceSettings print) {
    public static final int MAX_COMPONENT_NBT_BYTES = 32768;

    private static final String OWNER_UUID_KEY = "owner_uuid";
    private static final String OWNER_NAME_KEY = "owner_name";
    private static final String FREQUENCY_KEY = "frequency";
    private static final String TITLE_KEY = "title";
    private static final Set<String> LEGACY_KEYS = Set.of(
        OWNER_UUID_KEY, OWNER_NAME_KEY, FREQUENCY_KEY, TITLE_KEY);
    private static final Set<String> PRINTED_KEYS = Set.of(OWNER_UUID_KEY, OWNER_NAME_KEY, FREQUENCY_KEY, TITLE_KEY,
        "version", "first", "second", "print");

    public TicketData(UUID owner, String ownerName, String frequency, String title) {
        this(owner, ownerName, frequency, title, null, null, null);
    }

    /**
     * The nil UUID is rejected. A legacy ticket must have no slots, while a printed one needs at
     * least one slot whose owner is this owner and whose frequency equals this frequency.
     */
    public TicketData {
        if (owner == null || owner.equals(new UUID(0L, 0L)))
            throw new IllegalArgumentException("Ticket owner UUID is required");
        ownerName = requireName(ownerName);
        frequency = requireFrequency(frequency);
        title = requireTitle(title);
        if (print == null) {
            if (first != null || second != null) throw new IllegalArgumentException("Missing ticket impression");
        } else if (!issuedBy(first, owner, frequency) && !issuedBy(second, owner, frequency))
            throw new IllegalArgumentException("Missing issuing credential in the ticket frequency pair");
    }

    private static boolean issuedBy(TicketFrequency slot, UUID owner, String frequency) {
        return slot != null && owner.equals(slot.owner()) && frequency.equals(slot.settings().frequency());
    }

    public boolean legacy() {
        return print == null;
    }

    public TicketFace face() {
        return legacy() ? TicketFace.LEGACY : print.face();
    }

    public TicketType type() {
        return legacy() ? TicketType.VERIFY : print.type();
    }

    public String value() {
        return legacy() ? "" : print.value();
    }

    public String remark() {
        return legacy() ? "" : print.remark();
    }

    public ChannelFrequencyPair frequencies() {
        if (legacy()) {
            TicketFrequency owner = new TicketFrequency(
                new BoardSettings(frequency, false, List.of()), this.owner);
            return ChannelFrequencyPair.single(owner.toStack());
        }
        return ChannelFrequencyPair.of(
            first == null ? ItemStack.EMPTY : first.toStack(),
            second == null ? ItemStack.EMPTY : second.toStack());
    }

    /**
     * Any validation failure from the constructor becomes an empty result.
     */
    public static Optional<TicketData> create(UUID owner, String ownerName, String frequency, String title) {
        try {
            return Optional.of(new TicketData(owner, ownerName, frequency, title));
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    public static Optional<TicketData> fromStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return Optional.empty();
        return parse(stack.get(AFNDataComponents.TICKET_DATA));
    }

    /**
     * Rejects oversized tags, key sets other than the two exact layouts, and badly typed base
     * fields. It then rebuilds the ticket and accepts it only if toTag reproduces the input, so an
     * extra or altered value fails. For an old-resolution face, the stored pixels are copied into
     * the rebuilt tag first, so that array alone cannot cause a mismatch.
     */
    public static Optional<TicketData> parse(CompoundTag tag) {
        if (tag == null || tag.sizeInBytes() > MAX_COMPONENT_NBT_BYTES)
            return Optional.empty();
        if (!(tag.getAllKeys().equals(LEGACY_KEYS) || tag.getAllKeys().equals(PRINTED_KEYS))
            || !(tag.get(OWNER_UUID_KEY) instanceof IntArrayTag uuid) || uuid.size() != 4
            || !(tag.get(OWNER_NAME_KEY) instanceof StringTag)
            || !(tag.get(FREQUENCY_KEY) instanceof StringTag)
            || !(tag.get(TITLE_KEY) instanceof StringTag)) {
            return Optional.empty();
        }
        try {
            UUID owner = tag.getUUID(OWNER_UUID_KEY);
            String ownerName = tag.getString(OWNER_NAME_KEY);
            String frequency = tag.getString(FREQUENCY_KEY);
            String title = tag.getString(TITLE_KEY);
            // With the key set already matched, a size of four can only mean the legacy layout.
            TicketData result = tag.size() == LEGACY_KEYS.size()
                ? new TicketData(owner, ownerName, frequency, title)
                : new TicketData(owner, ownerName, frequency, title,
                    TicketFrequency.fromTag(tag.getCompound("first")),
                    TicketFrequency.fromTag(tag.getCompound("second")),
                    InvoiceSettings.fromTag(tag.getCompound("print")));
            CompoundTag canonical = result.toTag();
            if (!result.legacy()) {
                CompoundTag original = tag.getCompound("print").getCompound("face");
                if (TicketFace.isOldResolution(original))
                    canonical.getCompound("print").getCompound("face").putByteArray("pixels",
                        original.getByteArray("pixels"));
            }
            return canonical.equals(tag) ? Optional.of(result) : Optional.empty();
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID(OWNER_UUID_KEY, owner);
        tag.putString(OWNER_NAME_KEY, ownerName);
        tag.putString(FREQUENCY_KEY, frequency);
        tag.putString(TITLE_KEY, title);
        if (!legacy()) {
            tag.putInt("version", 1);
            // A missing slot is written as an empty compound, which fromTag reads back as null,
            // keeping the round trip exact.
            tag.put("first", first == null ? new CompoundTag() : first.toTag());
            tag.put("second", second == null ? new CompoundTag() : second.toTag());
            tag.put("print", print.toTag());
        }
        return tag;
    }

    /**
     * Allows at most 64 UTF-16 units with no surrounding whitespace, and walks code points so a
     * surrogate pair is checked as one character against the control and format categories.
     */
    private static String requireName(String name) {
        if (name == null || name.length() > 64 || !name.equals(name.trim()))
            throw new IllegalArgumentException("Invalid ticket owner name");
        for (int index = 0; index < name.length();) {
            int code = name.codePointAt(index);
            if (Character.isISOControl(code) || Character.getType(code) == Character.FORMAT)
                throw new IllegalArgumentException("Invalid ticket owner name");
            index += Character.charCount(code);
        }
        return name;
    }

    /**
     * The frequency must be valid, non-empty and already in normalized form, so the stored text is
     * exactly the validator's canonical form.
     */
    private static String requireFrequency(String frequency) {
        FrequencyExpression.Validation validation = FrequencyExpression.validate(frequency);
        if (!validation.valid() || validation.normalized().isEmpty()
            || !validation.normalized().equals(frequency))
            throw new IllegalArgumentException("Invalid ticket frequency");
        return frequency;
    }

    private static String requireTitle(String value) {
        BoardTitle.Validation validation = BoardTitle.validate(value);
        // As with the frequency, an unnormalized title is rejected rather than rewritten.
        if (!validation.valid() || !validation.normalized().equals(value))
            throw new IllegalArgumentException("Invalid ticket title");
        return value;
    }

    /**
     * Settings are replaced by their validated form and need at least one active path; a null
     * owner marks a plain board, and the nil UUID is rejected.
     */
    public record TicketFrequency(BoardSettings settings, UUID owner) {
        public TicketFrequency {
            BoardSettings.Validation validation = BoardSettings.validate(settings);
            if (!validation.valid() || validation.settings().activePaths().isEmpty()
                || owner != null && owner.equals(new UUID(0L, 0L)))
                throw new IllegalArgumentException("Invalid ticket frequency slot");
            settings = validation.settings();
        }

        /**
         * An empty stack yields no slot, and a non-board item throws; an authenticated board must
         * carry an owner or orElseThrow fails.
         */
        static TicketFrequency fromStack(ItemStack stack) {
            if (stack.isEmpty()) return null;
            if (!AFNItems.isBoard(stack)) throw new IllegalArgumentException("Invalid ticket frequency item");
            BoardData data = BoardData.from(stack);
            return new TicketFrequency(data.settings(),
                AFNItems.isAuthBoard(stack) ? data.owner().orElseThrow() : null);
        }

        public ItemStack toStack() {
            // An owner selects the authenticated board item; every other BoardData field is left
            // empty.
            boolean authenticated = owner != null;
            FrequencyBoardItem item = authenticated ? AFNItems.AUTH_FREQUENCY_BOARD.get()
                : AFNItems.FREQUENCY_BOARD.get();
            return new BoardData(settings.frequency(), settings.crossLayer(),
                settings.aliases(), settings.matchMode(), "",
                Optional.ofNullable(owner), "", Map.of(), Map.of(), false)
                .applyTo(new ItemStack(item));
        }

        CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.put("settings", BoardSettings.CODEC
                .encodeStart(NbtOps.INSTANCE, settings).getOrThrow());
            if (owner != null) tag.putUUID("owner", owner);
            return tag;
        }

        /**
         * An empty compound is read as an absent slot, mirroring what TicketData.toTag writes for
         * null.
         */
        static TicketFrequency fromTag(CompoundTag tag) {
            if (tag.isEmpty()) return null;
            return new TicketFrequency(BoardSettings.CODEC
                .parse(NbtOps.INSTANCE, tag.getCompound("settings")).getOrThrow(),
                tag.hasUUID("owner") ? tag.getUUID("owner") : null);
        }
    }
}

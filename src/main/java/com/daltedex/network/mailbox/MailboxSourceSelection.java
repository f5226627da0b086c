/*
 * Holds one mailbox source choice and builds bounded lists of them. Each choice is an id
 * normalized to a namespaced resource location plus a mode from 0 to MAX_MODE. normalize cleans a
 * requested list and falls back to a single legacy pair. read and write carry the list over the
 * network as a count followed by id and mode pairs.
 */
package com.daltedex.network.mailbox;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public record MailboxSourceSelection(String id, int mode) {
    public static final int MAX_MODE = 4;
    public static final int MAX_SELECTIONS = 96;

    /**
     * An id that is null, blank or unparsable, or whose path is empty, becomes "". A bare path
     * gains the default namespace, so "stone" is stored as "minecraft:stone".
     */
    public MailboxSourceSelection {
        ResourceLocation parsed = id != null && !id.isBlank() ? ResourceLocation.tryParse(id) : null;
        id = parsed == null || parsed.getPath().isEmpty() ? "" : parsed.toString();
        if (mode < 0 || mode > MAX_MODE) {
            throw new IllegalArgumentException("Invalid mailbox source mode");
        }
    }

    public static List<MailboxSourceSelection> normalize(List<MailboxSourceSelection> requested,
                                                         String legacyId, int legacyMode) {
        List<MailboxSourceSelection> selections = new ArrayList<>();
        if (requested != null) {
            for (MailboxSourceSelection selection : requested) {
                // Equality compares the already normalized id and the mode, so the same id with
                // two different modes keeps both entries. Ids that failed to parse are blank by
                // now and are dropped.
                if (selection == null || selection.id().isBlank() || selections.contains(selection)) {
                    continue;
                }
                selections.add(selection);
                // Stops after the 96th distinct entry; later requested entries are ignored, not
                // rejected.
                if (selections.size() >= MAX_SELECTIONS) {
                    break;
                }
            }
        }
        // The legacy pair is used only when no requested entry survives. A legacyMode outside
        // 0..MAX_MODE throws from the constructor here.
        if (selections.isEmpty() && legacyId != null && !legacyId.isBlank()) {
            selections.add(new MailboxSourceSelection(legacyId, legacyMode));
        }
        return List.copyOf(selections);
    }

    static List<MailboxSourceSelection> read(RegistryFriendlyByteBuf buf) {
        // An exhausted buffer decodes as an empty list, so a message that ends before this section
        // still reads.
        if (!buf.isReadable()) {
            return List.of();
        }
        int count = buf.readVarInt();
        if (count < 0 || count > MAX_SELECTIONS) {
            throw new IllegalArgumentException("Invalid mailbox selected reading count");
        }
        List<MailboxSourceSelection> selections = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            // The unsigned byte allows 0..255, but the constructor rejects anything above
            // MAX_MODE, which fails the whole decode.
            selections.add(new MailboxSourceSelection(buf.readUtf(256), buf.readUnsignedByte()));
        }
        return List.copyOf(selections);
    }

    static void write(RegistryFriendlyByteBuf buf, List<MailboxSourceSelection> selections) {
        buf.writeVarInt(selections.size());
        for (MailboxSourceSelection selection : selections) {
            buf.writeUtf(selection.id(), 256);
            buf.writeByte(selection.mode());
        }
    }
}

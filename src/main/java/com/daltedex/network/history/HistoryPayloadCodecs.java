/*
 * Shared wire helpers for board settings and history entries used by the history payloads.
 * Settings are written as the frequency (UTF, at most 128), the cross-layer flag, a VarInt alias
 * count of at most 5, each alias as UTF plus an enabled flag, and then a match-mode byte. An entry
 * wraps its settings between its id and its creation time, both longs. Each read method consumes
 * fields in exactly the order its write method produces them.
 */
package com.daltedex.network.history;

import com.daltedex.data.BoardSettings;
import com.daltedex.data.FrequencyAlias;
import com.daltedex.data.FrequencyMatchMode;
import com.daltedex.history.HistoryEntry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;

final class HistoryPayloadCodecs {
    private HistoryPayloadCodecs() {
    }

    static BoardSettings readSettings(RegistryFriendlyByteBuf buffer) {
        String frequency = buffer.readUtf(128);
        boolean crossLayer = buffer.readBoolean();
        // The cap of 5 mirrors the check in writeSettings, so the encoder refuses anything the
        // decoder would reject.
        int aliasCount = readBoundedCount(buffer, 5, "history aliases");
        List<FrequencyAlias> aliases = new ArrayList<>(aliasCount);
        for (int i = 0; i < aliasCount; i++) {
            aliases.add(new FrequencyAlias(
                buffer.readUtf(128),
                buffer.readBoolean()
            ));
        }
        // The byte written is the match mode's ordinal, so round trips depend on fromNetworkId
        // mapping ordinals back to the same modes.
        FrequencyMatchMode matchMode = FrequencyMatchMode.fromNetworkId(buffer.readUnsignedByte());
        return new BoardSettings(frequency, crossLayer, aliases, matchMode);
    }

    static void writeSettings(RegistryFriendlyByteBuf buffer, BoardSettings settings) {
        if (settings.aliases().size() > 5) {
            throw new IllegalArgumentException("Too many history aliases");
        }
        buffer.writeUtf(settings.frequency(), 128);
        buffer.writeBoolean(settings.crossLayer());
        buffer.writeVarInt(settings.aliases().size());
        for (FrequencyAlias alias : settings.aliases()) {
            buffer.writeUtf(alias.value(), 128);
            buffer.writeBoolean(alias.enabled());
        }
        buffer.writeByte(settings.matchMode().ordinal());
    }

    static HistoryEntry readEntry(RegistryFriendlyByteBuf buffer) {
        long id = buffer.readLong();
        BoardSettings settings = readSettings(buffer);
        long createdAt = buffer.readLong();
        return new HistoryEntry(id, settings, createdAt);
    }

    static void writeEntry(RegistryFriendlyByteBuf buffer, HistoryEntry entry) {
        buffer.writeLong(entry.id());
        writeSettings(buffer, entry.settings());
        buffer.writeLong(entry.createdAt());
    }

    static int readBoundedCount(RegistryFriendlyByteBuf buffer, int maximum, String description) {
        int count = buffer.readVarInt();
        // A VarInt can decode to a negative int, so both bounds are checked. For example, with a
        // maximum of 5, a count of 6 or -1 throws before any list is allocated.
        if (count < 0 || count > maximum) {
            throw new IllegalArgumentException("Invalid " + description + " count: " + count);
        }
        return count;
    }
}

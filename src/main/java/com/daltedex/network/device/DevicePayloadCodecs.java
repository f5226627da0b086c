/*
 * Serializes board settings to and from a network buffer as a frequency string, a cross-layer
 * flag, an alias count, then that many alias string/flag pairs. readSettings must read fields in
 * the order writeSettings writes them; both cap aliases at five and strings at 128 characters.
 */
package com.daltedex.network.device;

import com.daltedex.data.BoardSettings;
import com.daltedex.data.FrequencyAlias;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;

final class DevicePayloadCodecs {
    private DevicePayloadCodecs() {
    }

    static BoardSettings readSettings(RegistryFriendlyByteBuf buffer) {
        String frequency = buffer.readUtf(128);
        boolean crossLayer = buffer.readBoolean();
        int aliasCount = buffer.readVarInt();
        // A negative or oversized count, such as 6, fails here before the list is allocated or any
        // alias is read.
        if (aliasCount < 0 || aliasCount > 5) {
            throw new IllegalArgumentException("Invalid device alias count: " + aliasCount);
        }
        List<FrequencyAlias> aliases = new ArrayList<>(aliasCount);
        for (int index = 0; index < aliasCount; index++) {
            aliases.add(new FrequencyAlias(buffer.readUtf(128), buffer.readBoolean()));
        }
        return new BoardSettings(frequency, crossLayer, aliases);
    }

    static void writeSettings(RegistryFriendlyByteBuf buffer, BoardSettings settings) {
        // Checked before anything is written, so an oversized list leaves the buffer untouched.
        if (settings.aliases().size() > 5) {
            throw new IllegalArgumentException("Too many device aliases");
        }
        buffer.writeUtf(settings.frequency(), 128);
        buffer.writeBoolean(settings.crossLayer());
        buffer.writeVarInt(settings.aliases().size());
        for (FrequencyAlias alias : settings.aliases()) {
            buffer.writeUtf(alias.value(), 128);
            buffer.writeBoolean(alias.enabled());
        }
    }
}

/*
 * Network payload for one change to a Board: the action names the change, and the other fields
 * carry its inputs, with unused ones left at defaults. The factory methods and the short
 * constructor fill those defaults. The compact constructor replaces nulls so the encoder never
 * meets one. The hand-written codec writes and reads every field in one fixed order.
 */
package com.daltedex.network;

import com.daltedex.DalteDex;
import com.daltedex.data.BoardSettings;
import com.daltedex.data.FrequencyAlias;
import com.daltedex.data.FrequencyMatchMode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Edits the Frequency settings, binding, access list or lock of one Board. */
public record BoardEditPayload(
        BoardTarget target,
        Action action,
        String value,
        boolean writeAccess,
        boolean crossLayer,
        List<FrequencyAlias> aliases,
        FrequencyMatchMode matchMode,
        String customTitle
) implements CustomPacketPayload {
    /**
     * Applies to the action value and to each alias value; the custom title has its own limit of
     * 64.
     */
    public static final int MAX_VALUE_LENGTH = 128;
    public static final Type<BoardEditPayload> TYPE = new Type<>(DalteDex.id("board_edit"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BoardEditPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public BoardEditPayload decode(RegistryFriendlyByteBuf buffer) {
                    BoardTarget target = BoardTarget.read(buffer);
                    // Actions travel as their enum ordinal in one unsigned byte, so reordering
                    // Action changes what the bytes mean. Ids past the last constant are rejected
                    // here instead of indexing out of bounds.
                    int actionId = buffer.readUnsignedByte();
                    if (actionId >= Action.values().length) {
                        throw new IllegalArgumentException("Unknown AFN board action: " + actionId);
                    }
                    Action action = Action.values()[actionId];
                    String value = buffer.readUtf(MAX_VALUE_LENGTH);
                    boolean writeAccess = buffer.readBoolean();
                    boolean crossLayer = buffer.readBoolean();
                    int aliasCount = buffer.readVarInt();
                    // At most five aliases are allowed, matching the check in encode. The bound
                    // also stops a large count from sizing the list.
                    if (aliasCount < 0 || aliasCount > 5) {
                        throw new IllegalArgumentException("Invalid AFN alias count: " + aliasCount);
                    }
                    List<FrequencyAlias> aliases = new ArrayList<>(aliasCount);
                    for (int index = 0; index < aliasCount; index++) {
                        aliases.add(new FrequencyAlias(buffer.readUtf(MAX_VALUE_LENGTH), buffer.readBoolean()));
                    }
                    // The match mode is written as its ordinal but read through fromNetworkId, so
                    // those ids and the enum order have to agree.
                    FrequencyMatchMode matchMode = FrequencyMatchMode.fromNetworkId(buffer.readUnsignedByte());
                    String customTitle = buffer.readUtf(64);
                    return new BoardEditPayload(target, action, value, writeAccess, crossLayer, aliases,
                            matchMode, customTitle);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, BoardEditPayload payload) {
                    BoardTarget.write(buffer, payload.target);
                    // writeByte keeps the low eight bits, which readUnsignedByte turns back into 0
                    // to 255, enough for the six actions.
                    buffer.writeByte(payload.action.ordinal());
                    buffer.writeUtf(payload.value, MAX_VALUE_LENGTH);
                    buffer.writeBoolean(payload.writeAccess);
                    buffer.writeBoolean(payload.crossLayer);
                    if (payload.aliases.size() > 5) {
                        throw new IllegalArgumentException("Too many AFN aliases: " + payload.aliases.size());
                    }
                    buffer.writeVarInt(payload.aliases.size());
                    for (FrequencyAlias alias : payload.aliases) {
                        buffer.writeUtf(alias.value(), MAX_VALUE_LENGTH);
                        buffer.writeBoolean(alias.enabled());
                    }
                    buffer.writeByte(payload.matchMode.ordinal());
                    buffer.writeUtf(payload.customTitle, 64);
                }
            };

    public BoardEditPayload {
        // Nulls become an empty value, no aliases, OR matching and an empty title. List.copyOf
        // also makes the alias list unmodifiable and throws on a null alias.
        value = value == null ? "" : value;
        aliases = List.copyOf(aliases == null ? List.of() : aliases);
        matchMode = matchMode == null ? FrequencyMatchMode.OR : matchMode;
        customTitle = customTitle == null ? "" : customTitle;
    }

    /**
     * Serves actions that need only a value and a flag; the Frequency fields get their defaults.
     */
    public BoardEditPayload(BoardTarget target, Action action, String value, boolean writeAccess) {
        this(target, action, value, writeAccess, false, List.of(), FrequencyMatchMode.OR, "");
    }

    public static BoardEditPayload save(BoardTarget target, BoardSettings settings) {
        return save(target, settings, "");
    }

    /**
     * Saving sends the settings' Frequency as the value, with writeAccess false; crossLayer,
     * aliases and match mode come from the settings.
     */
    public static BoardEditPayload save(BoardTarget target, BoardSettings settings, String customTitle) {
        return new BoardEditPayload(target, Action.SAVE_FREQUENCY, settings.frequency(), false,
                settings.crossLayer(), settings.aliases(), settings.matchMode(), customTitle);
    }

    public static BoardEditPayload setInstallationLocked(BoardTarget target, boolean locked) {
        // The lock state rides in the writeAccess field, and the value stays empty.
        return new BoardEditPayload(target, Action.SET_INSTALLATION_LOCK, "", locked);
    }

    public enum Action { SAVE_FREQUENCY, BIND, ACL_UPSERT, ACL_REMOVE, CLEAR_SLOT, SET_INSTALLATION_LOCK }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

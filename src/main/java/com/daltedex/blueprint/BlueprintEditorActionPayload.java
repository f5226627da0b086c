/*
 * Network payload for one blueprint editor action on a menu, identified by menu id and token. It
 * carries an index, two strings and a flag whose meaning depends on the action.
 */
package com.daltedex.blueprint;

import com.daltedex.DalteDex;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Blueprint editor actions. */
public record BlueprintEditorActionPayload(int menuId, long token, Action action, int index,
                                           String value, String other,
                                           boolean flag) implements CustomPacketPayload {
    public static final Type<BlueprintEditorActionPayload> TYPE =
            new Type<>(DalteDex.id("blueprint_editor_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BlueprintEditorActionPayload> STREAM_CODEC =
            new StreamCodec<>() {
        // Reads the fields in the exact order encode writes them. An action byte past the last
        // enum ordinal is rejected, and strings longer than 128 characters fail to read.
        @Override public BlueprintEditorActionPayload decode(RegistryFriendlyByteBuf b) {
            int menu = b.readVarInt(); long token = b.readLong();
            int action = b.readUnsignedByte();
            if (action >= Action.values().length) throw new IllegalArgumentException("Unknown blueprint action");
            return new BlueprintEditorActionPayload(menu, token, Action.values()[action],
                    b.readVarInt(), b.readUtf(128), b.readUtf(128), b.readBoolean());
        }
        @Override public void encode(RegistryFriendlyByteBuf b, BlueprintEditorActionPayload p) {
            // The action is sent as a single byte holding its ordinal.
            b.writeVarInt(p.menuId); b.writeLong(p.token); b.writeByte(p.action.ordinal());
            b.writeVarInt(p.index); b.writeUtf(p.value, 128); b.writeUtf(p.other, 128);
            b.writeBoolean(p.flag);
        }
    };

    /**
     * Ordinals are sent on the wire, so reordering or inserting constants changes what an encoded
     * action means. Both sides need the same order.
     */
    public enum Action { PAGE, EDIT, REPLACE, ACL_ADD, ACL_REMOVE, LOCK,
        AUTHORIZE, RELOAD, UPLOAD_FAILED, TOGGLE_GROUP, ADD_PREFIX, SET_PREFIX,
        ADD_SUFFIX, SET_SUFFIX, BIND_AUTH_BOARDS, ACL_SCROLL, ACL_SELECT }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

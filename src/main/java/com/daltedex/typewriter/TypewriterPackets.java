/*
 * Defines the five custom payloads the typewriter exchanges and registers their handlers. The
 * server sends View to switch the client's typing mode on or off and Saved to report an edit
 * result. The client sends Input for key presses, Edit to change one key's binding, and Clear to
 * reset one. Every payload starts with the session token the server issued, so the receiving side
 * can ignore packets from an earlier session. Each handler defers its work to the main thread
 * through enqueueWork, and the server-side handlers act only when the sender is a ServerPlayer.
 */
package com.daltedex.typewriter;

import com.daltedex.DalteDex;
import com.daltedex.client.TypewriterInput;
import com.daltedex.client.screen.TypewriterScreen;
import com.daltedex.network.ChannelTextCodec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class TypewriterPackets {
    /**
     * Both enums travel with writeEnum, so reordering these constants changes the wire format on
     * both sides at once.
     */
    public enum State { OFF, ACTIVE }

    /**
     * The client learns the session token from this packet, and the server drops any later Input
     * whose token does not match.
     */
    public record View(long session, InteractionHand hand, State state) implements CustomPacketPayload {
        static final Type<View> TYPE = new Type<>(DalteDex.id("typewriter_view"));
        static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = StreamCodec.of((buf, value) -> {
            buf.writeLong(value.session); buf.writeEnum(value.hand); buf.writeEnum(value.state);
        }, buf -> new View(buf.readLong(), buf.readEnum(InteractionHand.class), buf.readEnum(State.class)));
        @Override public Type<View> type() { return TYPE; }
    }

    public record Input(long session, int key, boolean down) implements CustomPacketPayload {
        static final Type<Input> TYPE = new Type<>(DalteDex.id("typewriter_input"));
        static final StreamCodec<RegistryFriendlyByteBuf, Input> CODEC = StreamCodec.of((buf, value) -> {
            // The key is narrowed to a signed short and readShort sign-extends it, so the -1
            // end-of-session key arrives unchanged.
            buf.writeLong(value.session); buf.writeShort(value.key); buf.writeBoolean(value.down);
        }, buf -> new Input(buf.readLong(), buf.readShort(), buf.readBoolean()));
        @Override public Type<Input> type() { return TYPE; }
    }

    public record Edit(long session, int key, TypewriterKeys.Mode mode, int strength, String text)
            implements CustomPacketPayload {
        public static final Type<Edit> TYPE = new Type<>(DalteDex.id("typewriter_menu_edit"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Edit> CODEC = StreamCodec.of((buf, value) -> {
            buf.writeLong(value.session); buf.writeShort(value.key); buf.writeEnum(value.mode);
            // Strength is sent as one byte and read unsigned, so values from 0 to 255 round-trip;
            // a strength of 15 comes back as 15.
            buf.writeByte(value.strength); ChannelTextCodec.write(buf, value.text);
        }, buf -> new Edit(buf.readLong(), buf.readShort(), buf.readEnum(TypewriterKeys.Mode.class),
                buf.readUnsignedByte(), ChannelTextCodec.read(buf)));
        @Override public Type<Edit> type() { return TYPE; }
    }

    public record Clear(long session, int key) implements CustomPacketPayload {
        static final Type<Clear> TYPE = new Type<>(DalteDex.id("typewriter_clear"));
        static final StreamCodec<RegistryFriendlyByteBuf, Clear> CODEC = StreamCodec.of((buf, value) -> {
            buf.writeLong(value.session); buf.writeShort(value.key);
        }, buf -> new Clear(buf.readLong(), buf.readShort()));
        @Override public Type<Clear> type() { return TYPE; }
    }

    /**
     * The server sends this after every Edit or Clear that matches the open menu, whether or not
     * the change was accepted.
     */
    public record Saved(long session, boolean accepted) implements CustomPacketPayload {
        static final Type<Saved> TYPE = new Type<>(DalteDex.id("typewriter_saved"));
        static final StreamCodec<RegistryFriendlyByteBuf, Saved> CODEC = StreamCodec.of((buf, value) -> {
            buf.writeLong(value.session); buf.writeBoolean(value.accepted);
        }, buf -> new Saved(buf.readLong(), buf.readBoolean()));
        @Override public Type<Saved> type() { return TYPE; }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Payloads are registered under version "1", and both sides negotiate on this string.
        PayloadRegistrar r = event.registrar("1");
        r.playToClient(View.TYPE, View.CODEC, (payload, context) ->
            context.enqueueWork(() -> TypewriterInput.receive(payload)));
        r.playToClient(Saved.TYPE, Saved.CODEC, (payload, context) ->
            context.enqueueWork(() -> TypewriterScreen.saved(payload)));
        r.playToServer(Input.TYPE, Input.CODEC, (payload, context) ->
            context.enqueueWork(() -> { if (context.player() instanceof ServerPlayer player) TypewriterSessions.input(player, payload); }));
        r.playToServer(Edit.TYPE, Edit.CODEC, (payload, context) ->
            context.enqueueWork(() -> { if (context.player() instanceof ServerPlayer player) TypewriterSessions.edit(player, payload); }));
        r.playToServer(Clear.TYPE, Clear.CODEC, (payload, context) ->
            context.enqueueWork(() -> {
                // The token check ties the request to the menu the player has open now. A Clear
                // aimed at an earlier menu, or sent with no typewriter menu open, does nothing and
                // gets no Saved reply.
                if (context.player() instanceof ServerPlayer player &&
                        player.containerMenu instanceof TypewriterMenu menu && menu.token == payload.session())
                    TypewriterSessions.finishEdit(player, menu, menu.clear(player, payload));
            }));
    }

    private TypewriterPackets() {}
}

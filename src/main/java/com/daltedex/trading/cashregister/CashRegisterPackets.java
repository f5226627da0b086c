/*
 * Defines and registers the one client-to-server payload that carries cash register settings. The
 * client sends the open menu's container id, session id, price text and duration. The server
 * handler passes a request on only when the sender has a cash register menu open, and that menu
 * checks the id and session itself.
 */
package com.daltedex.trading.cashregister;

import com.daltedex.DalteDex;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class CashRegisterPackets {
    private CashRegisterPackets() {}

    public static void register(final RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToServer(Configure.TYPE, Configure.CODEC,
            (request, context) -> {
                // A request that arrives after the player has closed or switched menus is dropped
                // here.
                if (context.player() instanceof ServerPlayer player && player.containerMenu instanceof CashRegisterMenu menu) {
                    menu.configure(player, request);
                }
            });
    }

    public static void configure(final CashRegisterMenu menu, final String price, final int seconds) {
        PacketDistributor.sendToServer(new Configure(menu.containerId, menu.session(), price, seconds));
    }

    record Configure(int menu, long session, String price, int duration) implements CustomPacketPayload {
        private static final Type<Configure> TYPE = new Type<>(DalteDex.id("cash_register_configure"));
        /**
         * The writer and reader use the same field order and the same length cap on the price
         * text; changing one without the other breaks decoding.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, Configure> CODEC = StreamCodec.of(
            (buffer, request) -> buffer.writeVarInt(request.menu).writeLong(request.session)
                .writeUtf(request.price, 12296).writeVarInt(request.duration),
            buffer -> new Configure(buffer.readVarInt(), buffer.readLong(), buffer.readUtf(12296), buffer.readVarInt()));
        @Override public Type<Configure> type() { return TYPE; }
    }
}

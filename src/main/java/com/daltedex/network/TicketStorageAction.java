/*
 * Carries one ticket storage operation from client to server and hands it to the sender's open
 * TicketStorageMenu. CODEC writes the ten record fields in declaration order and reads them back
 * in that same order. register binds TYPE and CODEC to a server-bound handler, and that handler
 * queues each received action as work before passing it to the menu's apply method.
 */
package com.daltedex.network;

import com.daltedex.DalteDex;
import com.daltedex.menu.TicketStorageMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-to-server ticket storage operation, applied by the player's open
 * {@link TicketStorageMenu}.
 */
public record TicketStorageAction(
    int menu,
    long session,
    int storageRevision,
    int sequence,
    Kind kind,
    int source,
    int target,
    String amount,
    int sourceStamp,
    int targetStamp)
    implements CustomPacketPayload {
  public static final Type<TicketStorageAction> TYPE =
      new Type<>(DalteDex.id("ticket_storage_action"));
  private static final StreamCodec<RegistryFriendlyByteBuf, TicketStorageAction> CODEC =
      StreamCodec.of(
          (b, p) -> {
            // The reader below consumes fields in exactly this order and with the same widths, so
            // reordering or changing a width on one side only corrupts every later field.
            b.writeVarInt(p.menu);
            b.writeLong(p.session);
            b.writeVarInt(p.storageRevision);
            b.writeVarInt(p.sequence);
            // The enum travels as its ordinal, so adding or reordering Kind constants changes what
            // a given packet means between mismatched client and server builds.
            b.writeEnum(p.kind);
            b.writeVarInt(p.source);
            b.writeVarInt(p.target);
            // The amount string uses the same length cap as readUtf below; longer text fails on
            // encode and on decode.
            b.writeUtf(p.amount, 4096 * 3 + 8);
            b.writeInt(p.sourceStamp);
            b.writeInt(p.targetStamp);
          },
          b ->
              new TicketStorageAction(
                  b.readVarInt(),
                  b.readLong(),
                  b.readVarInt(),
                  b.readVarInt(),
                  b.readEnum(Kind.class),
                  b.readVarInt(),
                  b.readVarInt(),
                  b.readUtf(4096 * 3 + 8),
                  b.readInt(),
                  b.readInt()));

  public enum Kind { DEPOSIT, TAKE_ONE, TAKE, REORDER, MOVE, TOGGLE_AUTO_STORE, TOGGLE_AUTO_VERIFY }

  public static void register(RegisterPayloadHandlersEvent event) {
    // The string passed to the registrar is the payload channel version shared by this
    // registration.
    event
        .registrar("4")
        .playToServer(
            TYPE,
            CODEC,
            (payload, ctx) ->
                ctx.enqueueWork(
                    () -> {
                      // The action is dropped without reply when the sender is not a server player
                      // or no longer has a TicketStorageMenu open, for example after closing it
                      // before the packet arrived.
                      if (ctx.player() instanceof ServerPlayer player
                          && player.containerMenu instanceof TicketStorageMenu menu)
                        menu.apply(player, payload);
                    }));
  }

  @Override
  public Type<TicketStorageAction> type() {
    return TYPE;
  }
}

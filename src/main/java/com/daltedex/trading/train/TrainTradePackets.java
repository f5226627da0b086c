/*
 * Defines four network payloads for train trading and registers a handler for each. Two go from
 * client to server: a customer's draft order and a scheduler edit. Two go from server to client:
 * the verdict on a draft and a scheduler state snapshot. Each handler acts on the receiving
 * player's open menu only when that menu has the matching type and container id. Matching drafts
 * go to TrainCustomerMenu and matching edits go to TrainTradeScheduleMenu, which may answer with
 * Review or State.
 */
package com.daltedex.trading.train;

import com.daltedex.DalteDex;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Four payloads: customer drafts and server verdicts, scheduler
 *  edits and state snapshots for an open scheduler screen. */
public final class TrainTradePackets {
    private TrainTradePackets() {
    }

    /**
     * Each handler hands its work to enqueueWork so the menu is touched on the main game thread
     * rather than the network thread. A packet whose menu id no longer matches the open menu is
     * dropped without a reply.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must register this same version string for the payloads to be accepted.
        PayloadRegistrar registrar = event.registrar("5");

        // The ServerPlayer pattern gives acceptDraft a server-side player to act on.
        registrar.playToServer(Draft.TYPE, Draft.CODEC, (pkt, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player
                && player.containerMenu instanceof TrainCustomerMenu menu
                && menu.containerId == pkt.menuId()) {
                menu.acceptDraft(player, pkt);
            }
        }));

        // Review packets answer a draft and only apply to the open menu
        // whose container id matches.
        registrar.playToClient(Review.TYPE, Review.CODEC, (pkt, ctx) -> ctx.enqueueWork(() -> {
            // The client has only its local player, so no ServerPlayer check is needed here.
            if (ctx.player().containerMenu instanceof TrainCustomerMenu menu
                && menu.containerId == pkt.menuId()) {
                menu.review(pkt);
            }
        }));

        registrar.playToServer(Edit.TYPE, Edit.CODEC, (pkt, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player
                && player.containerMenu instanceof TrainTradeScheduleMenu menu
                && menu.containerId == pkt.menuId()) {
                // The menu id is only used for matching, so only the tag body reaches the menu.
                menu.edit(player, pkt.body());
            }
        }));

        registrar.playToClient(State.TYPE, State.CODEC, (pkt, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player().containerMenu instanceof TrainTradeScheduleMenu menu
                && menu.containerId == pkt.menuId()) {
                // The snapshot replaces what the open screen shows, with the same stale-id guard
                // as edits.
                menu.readState(pkt.body());
            }
        }));
    }

    /** Quantities the client requests on the open customer menu,
     *  tagged with a revision. */
    record Draft(int menuId, int revision, int[] quantities) implements CustomPacketPayload {
        static final Type<Draft> TYPE = new Type<>(DalteDex.id("train_customer_draft"));
        /**
         * The decoder reads at most 64 quantities. A longer array fails to decode instead of
         * allocating whatever length the client sent.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Draft> CODEC =
            StreamCodec.of((buf, pkt) -> {
                    buf.writeVarInt(pkt.menuId).writeVarInt(pkt.revision).writeVarIntArray(pkt.quantities);
                },
                buf -> new Draft(buf.readVarInt(), buf.readVarInt(), buf.readVarIntArray(64)));

        @Override
        public Type<Draft> type() {
            return TYPE;
        }
    }

    /** Server verdict on a draft. The revision echo tells which draft this answers. */
    record Review(int menuId, int revision, TrainCustomerOrder.Result outcome) implements
        CustomPacketPayload {
        static final Type<Review> TYPE = new Type<>(DalteDex.id("train_customer_review"));
        static final StreamCodec<RegistryFriendlyByteBuf, Review> CODEC =
            StreamCodec.of((buf, pkt) -> {
                    // writeEnum sends the ordinal, so both sides must declare
                    // TrainCustomerOrder.Result's constants in the same order.
                    buf.writeVarInt(pkt.menuId).writeVarInt(pkt.revision).writeEnum(pkt.outcome);
                },
                buf -> new Review(buf.readVarInt(), buf.readVarInt(),
                    buf.readEnum(TrainCustomerOrder.Result.class)));

        @Override
        public Type<Review> type() {
            return TYPE;
        }
    }

    /** Scheduler edits sent from the client. */
    record Edit(int menuId, CompoundTag body) implements CustomPacketPayload {
        static final Type<Edit> TYPE = new Type<>(DalteDex.id("train_trade_edit"));
        /**
         * The client-sent tag is read under an NbtAccounter quota of 0x8000 bytes, which bounds
         * how much NBT one edit may carry.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Edit> CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, Edit::menuId,
                ByteBufCodecs.compoundTagCodec(() -> NbtAccounter.create(0x8000L)), Edit::body, Edit::new);

        @Override
        public Type<Edit> type() {
            return TYPE;
        }
    }

    /** Scheduler state sent to an open screen. */
    record State(int menuId, CompoundTag body) implements CustomPacketPayload {
        static final Type<State> TYPE = new Type<>(DalteDex.id("train_trade_state"));
        /**
         * Server-sent snapshots get a much larger quota, 0x200000 bytes, than client edits, since
         * full scheduler state can exceed one edit.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, State::menuId,
                ByteBufCodecs.compoundTagCodec(() -> NbtAccounter.create(0x200000L)), State::body,
                State::new);

        @Override
        public Type<State> type() {
            return TYPE;
        }
    }
}

/*
 * Handles the trade counter's network packets between client and server. A Request from the client
 * is checked, resolved through target to a counter the player is really looking at, and passed to
 * playerTrade. A preview is answered with an Availability packet, while an executed trade only
 * shows an action-bar message when it fails. Inscription editing runs from server to client
 * through OpenInscription after a permission check, then back through EditInscription, which
 * applies to either a trade counter or a cash register. LAST_CHECK is shared state that throttles
 * previews per player, and installClient must run first or the client packets are dropped.
 */
package com.daltedex.trading;

import com.daltedex.DalteDex;
import com.daltedex.trading.cashregister.CashRegisterBlockEntity;
import com.daltedex.trading.counter.TradeCounterBlock;
import com.daltedex.trading.counter.TradeCounterBlockEntity;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side handling of trade counter glance, trade and inscription packets.
 *
 * <p>The targeted block is revalidated on every packet instead of trusting the
 * client's position, so a forged position cannot trade with or rename a block
 * the player is not looking at.</p>
 */
public final class TradeCounterInteraction {
    /**
     * Client request to preview (execute false) or perform (execute true) a trade of quantity
     * items at pos; id is copied unchanged into the Availability reply so the client can match
     * replies to requests.
     */
    public record Request(BlockPos pos, int quantity, int id, boolean execute)
            implements CustomPacketPayload {
        public static final Type<Request> TYPE =
                new Type<>(DalteDex.id("trade_counter_interaction"));
        /**
         * Writer and reader must keep the same field order: position, quantity and id as varints,
         * then the execute flag.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC =
                StreamCodec.of((buffer, payload) -> buffer.writeBlockPos(payload.pos)
                        .writeVarInt(payload.quantity)
                        .writeVarInt(payload.id)
                        .writeBoolean(payload.execute),
                buffer -> new Request(buffer.readBlockPos(), buffer.readVarInt(),
                        buffer.readVarInt(), buffer.readBoolean()));

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }

    /**
     * Server reply to a preview, carrying back the request's pos and id together with the trade
     * outcome.
     */
    public record Availability(BlockPos pos, int id,
                               TradeCounterBlockEntity.TradeResult result)
            implements CustomPacketPayload {
        private static final Type<Availability> TYPE =
                new Type<>(DalteDex.id("trade_counter_availability"));
        /**
         * writeEnum encodes the result by ordinal, so both sides must declare TradeResult
         * constants in the same order.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, Availability> CODEC =
                StreamCodec.of((buffer, payload) -> buffer.writeBlockPos(payload.pos)
                        .writeVarInt(payload.id)
                        .writeEnum(payload.result),
                buffer -> new Availability(buffer.readBlockPos(), buffer.readVarInt(),
                        buffer.readEnum(TradeCounterBlockEntity.TradeResult.class)));

        @Override
        public Type<Availability> type() {
            return TYPE;
        }
    }

    /**
     * Server-to-client request to open the inscription editor for the block at pos in dimension,
     * prefilled with the current text; strings are limited to 128 characters by the codec.
     */
    public record OpenInscription(ResourceLocation dimension, BlockPos pos,
                                  String original) implements CustomPacketPayload {
        private static final Type<OpenInscription> TYPE =
                new Type<>(DalteDex.id("trade_counter_open_inscription"));
        private static final StreamCodec<RegistryFriendlyByteBuf, OpenInscription> CODEC =
                StreamCodec.composite(
                        ResourceLocation.STREAM_CODEC, OpenInscription::dimension,
                        BlockPos.STREAM_CODEC, OpenInscription::pos,
                        ByteBufCodecs.stringUtf8(128), OpenInscription::original,
                        OpenInscription::new);

        @Override
        public Type<OpenInscription> type() {
            return TYPE;
        }
    }

    /**
     * Client-to-server edit that carries both the text the editor opened with and the new text,
     * each limited to 128 characters; both are passed on to the block's editInscription.
     */
    public record EditInscription(ResourceLocation dimension, BlockPos pos,
                                  String original, String text) implements CustomPacketPayload {
        private static final Type<EditInscription> TYPE =
                new Type<>(DalteDex.id("trade_counter_edit_inscription"));
        private static final StreamCodec<RegistryFriendlyByteBuf, EditInscription> CODEC =
                StreamCodec.composite(
                        ResourceLocation.STREAM_CODEC, EditInscription::dimension,
                        BlockPos.STREAM_CODEC, EditInscription::pos,
                        ByteBufCodecs.stringUtf8(128), EditInscription::original,
                        ByteBufCodecs.stringUtf8(128), EditInscription::text,
                        EditInscription::new);

        @Override
        public Type<EditInscription> type() {
            return TYPE;
        }
    }

    /**
     * Game time of each player's last accepted preview. Weak keys let entries for players no
     * longer referenced be dropped. Executed trades neither read nor update it.
     */
    private static final Map<ServerPlayer, Long> LAST_CHECK = new WeakHashMap<>();
    /**
     * No-op defaults, so incoming client packets are ignored until installClient replaces them.
     */
    private static Consumer<Availability> onAvailability = result -> {};
    private static Consumer<OpenInscription> onOpenInscription = request -> {};

    private TradeCounterInteraction() {
    }

    /**
     * Stores the client callbacks; a later call replaces the earlier ones.
     */
    public static void installClient(Consumer<Availability> availability,
                                     Consumer<OpenInscription> inscription) {
        onAvailability = availability;
        onOpenInscription = inscription;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Protocol version string; client and server must register with the same value.
        PayloadRegistrar registrar =
                event.registrar("2");
        registrar.playToServer(Request.TYPE, Request.CODEC, (payload, context) -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // Quantities below 1 or above the main-hand item's max stack size are dropped with no
            // reply, so with a 64-stack held, 65 is ignored.
            if (payload.quantity < 1
                    || payload.quantity > player.getMainHandItem().getMaxStackSize()) return;
            // Previews are throttled to one per 4 game ticks: with the previous one at tick 100, a
            // request at 103 is dropped silently and one at 104 is accepted and recorded.
            if (!payload.execute) {
                long now = player.serverLevel().getGameTime();
                Long previous = LAST_CHECK.get(player);
                if (previous != null && now - previous < 4L) return;
                LAST_CHECK.put(player, now);
            }
            // A null target (wrong block, out of reach, control face) is reported as UNAVAILABLE
            // rather than ignored.
            TradeCounterBlockEntity counter = target(player, payload.pos);
            // The final flag is true for a preview, so previews and executions go through the same
            // playerTrade call and return the same result type.
            TradeCounterBlockEntity.TradeResult result = counter == null
                    ? TradeCounterBlockEntity.TradeResult.UNAVAILABLE
                    : counter.playerTrade(player, InteractionHand.MAIN_HAND,
                            payload.quantity, !payload.execute);
            // An execution sends no Availability packet; the player only sees a message when it
            // fails.
            if (payload.execute) {
                showTradeFailure(player, result);
            } else {
                PacketDistributor.sendToPlayer(player,
                        new Availability(payload.pos, payload.id, result));
            }
        });

        // Client handlers simply forward to the callbacks installed by installClient.
        registrar.playToClient(Availability.TYPE, Availability.CODEC,
                (payload, context) -> onAvailability.accept(payload));
        registrar.playToClient(OpenInscription.TYPE, OpenInscription.CODEC,
                (payload, context) -> onOpenInscription.accept(payload));
        registrar.playToServer(EditInscription.TYPE, EditInscription.CODEC,
                (payload, context) -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // Edits naming a dimension other than the player's current one, or an unloaded
            // position, are ignored, so the lookup below only happens in loaded chunks.
            if (!player.level().dimension().location().equals(payload.dimension)
                    || !player.serverLevel().isLoaded(payload.pos)) return;
            BlockEntity entity = player.serverLevel().getBlockEntity(payload.pos);
            // Only trade counters and cash registers accept edits; any other block entity at pos
            // is ignored.
            if (entity instanceof TradeCounterBlockEntity counter)
                counter.editInscription(player, payload.original, payload.text);
            else if (entity instanceof CashRegisterBlockEntity register)
                register.editInscription(player, payload.original, payload.text);
        });
    }

    public static void openInscription(ServerPlayer player,
                                       TradeCounterBlockEntity counter) {
        // Players who fail mayManage get no packet and no screen.
        if (!counter.mayManage(player)) return;
        PacketDistributor.sendToPlayer(player, new OpenInscription(
                player.level().dimension().location(), counter.getBlockPos(),
                counter.inscription()));
    }

    /** Open the shared inscription screen for a cash register. */
    public static void openInscription(ServerPlayer player,
                                       CashRegisterBlockEntity register) {
        // A cash register requires both ownership and mayBuild before the editor is sent.
        if (!register.isOwner(player) || !player.mayBuild()) return;
        PacketDistributor.sendToPlayer(player, new OpenInscription(
                player.level().dimension().location(), register.getBlockPos(),
                register.inscription()));
    }

    public static void showTradeFailure(ServerPlayer player,
                                        TradeCounterBlockEntity.TradeResult result) {
        // A successful trade shows nothing; any other result appears in the action bar (overlay
        // flag true).
        if (result == TradeCounterBlockEntity.TradeResult.AVAILABLE) return;
        player.displayClientMessage(tradeStatus(result), true);
    }

    public static MutableComponent tradeStatus(
            TradeCounterBlockEntity.TradeResult result) {
        // The switch covers all four results with no default, so adding a TradeResult constant
        // stops this from compiling until it gets a key. For example, INEXACT becomes
        // gui.create_afn.trading.trade_inexact.
        String key = switch (result) {
            case AVAILABLE -> "hover_available";
            case INSUFFICIENT_FUNDS -> "trade_insufficient_funds";
            case INEXACT -> "trade_inexact";
            case UNAVAILABLE -> "trade_unavailable";
        };
        return Component.translatable("gui.create_afn.trading." + key);
    }

    @Nullable
    private static TradeCounterBlockEntity target(ServerPlayer player, BlockPos pos) {
        // Spectators, dead players and positions in unloaded chunks never resolve to a counter.
        if (player.isSpectator() || !player.isAlive()
                || !player.serverLevel().hasChunkAt(pos)) return null;
        // Re-runs the player's pick on the server with their block interaction range, partial tick
        // 0 and fluids ignored; the hit must be a block at exactly the requested pos.
        if (!(player.pick(player.blockInteractionRange(), 0f, false)
                instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK
                || !hit.getBlockPos().equals(pos)) return null;
        // Only a trade counter at the position the player is actually looking at qualifies.
        if (!(player.serverLevel().getBlockEntity(pos)
                instanceof TradeCounterBlockEntity counter)) return null;
        // A hit on a control area returns null, so clicking management, inscription or frequency
        // parts never trades.
        return usesControls(player, counter, hit) ? null : counter;
    }

    /**
     * True when a manager hits the management or inscription face, or when anyone hits a frequency
     * slot (index 0 or above, whatever their permissions).
     */
    public static boolean usesControls(Player player,
                                       TradeCounterBlockEntity counter,
                                       BlockHitResult hit) {
        BlockState state = counter.getBlockState();
        return (counter.canManage(player)
                && (TradeCounterBlock.isManagementFace(state, hit)
                || TradeCounterBlock.isInscriptionFace(state, hit)))
                || TradeCounterBlock.frequencySlot(state, hit) >= 0;
    }
}

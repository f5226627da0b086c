/*
 * Lets players set money prices on a shop table cloth's price tag and edit them through a screen.
 * A high-priority right-click handler works out whether the player is placing a money ticket,
 * clearing with sneak, opening the editor with an empty hand, or using an unaccepted item. Opening
 * stores a pending Edit per player with a random token and sends Open to the client. The client
 * answers with Save, and save accepts it only if the token matches and a list of freshness, reach
 * and permission checks pass. installClient supplies the client screen opener, and register wires
 * both packets.
 */
package com.daltedex.compat.create;

import com.daltedex.DalteDex;
import com.daltedex.ticket.TicketCurrency;
import com.daltedex.ticket.TicketData;
import com.daltedex.ticket.TicketType;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.logistics.tableCloth.TableClothBlockEntity;

import java.math.BigDecimal;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Placing, clearing and editing money prices on shop table cloths. */
@EventBusSubscriber(modid = "create_afn")
public final class TableClothPricePackets {
    /**
     * Holds one pending edit per player; keys are weak so entries of players no longer referenced
     * can be collected. A new Open replaces the old entry and its token.
     */
    private static final Map<ServerPlayer, Edit> EDITS = new WeakHashMap<>();

    /**
     * Does nothing until installClient sets an opener, so an Open packet is ignored until then.
     */
    private static Consumer<Open> openScreen = packet -> {
    };

    private TableClothPricePackets() {
    }

    public static void installClient(Consumer<Open> opener) {
        openScreen = opener;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar packets = event.registrar("1");
        // Open is handled on the client by the installed opener. Save is acted on only when its
        // sender is a server player.
        packets.playToClient(Open.TYPE, Open.CODEC, (packet, context) -> openScreen.accept(packet));
        packets.playToServer(Save.TYPE, Save.CODEC, (packet, context) -> {
            if (context.player() instanceof ServerPlayer player) {
                save(player, packet);
            }
        });
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void interact(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        Level level = event.getLevel();
        BlockHitResult hit = event.getHitVec();
        if (event.getHand() != InteractionHand.MAIN_HAND
                || hit.getDirection() == Direction.DOWN
                || player.isSpectator()
                || !player.mayBuild()
                || player instanceof FakePlayer
                || !(level.getBlockEntity(event.getPos()) instanceof TableClothBlockEntity cloth)
                || !cloth.isShop()
                || cloth.priceTag == null
                || !cloth.targetsPriceTag(player, hit)) {
            return;
        }

        ItemStack held = event.getItemStack();
        // Clipboards, items the tag lets through, and items that cannot short-interact keep their
        // normal behaviour.
        if (AllBlocks.CLIPBOARD.isIn(held)
                || cloth.priceTag.bypassesInput(held)
                || !cloth.priceTag.canShortInteract(held)) {
            return;
        }

        ItemStack current = cloth.priceTag.getFilter();
        boolean money = TableClothPrices.isMoney(current);
        // Placing needs a held money item without sneaking.
        boolean placing = TableClothPrices.isMoney(held) && !player.isShiftKeyDown();
        // Editing needs a money price on the tag and an empty hand.
        boolean editing = money && held.isEmpty();
        // Clearing needs a money price on the tag and sneaking.
        boolean clearing = money && player.isShiftKeyDown();
        // Invalid means the player is not sneaking and holds an item that is not accepted.
        boolean invalid = !player.isShiftKeyDown() && !TableClothPrices.accepts(held);
        if (!placing && !editing && !clearing && !invalid) {
            return;
        }

        // The click is cancelled on both sides so no other handling runs; the client then stops,
        // and only the server applies changes.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (!(player instanceof ServerPlayer server)) {
            return;
        }
        // Clearing is checked first, then invalid, then placing. A sneak on a money price
        // therefore clears it whatever is held, and an unaccepted item is reported before any
        // placing.
        if (clearing) {
            EDITS.remove(server);
            cloth.priceTag.setFilter(ItemStack.EMPTY);
            return;
        }
        if (invalid) {
            server.displayClientMessage(Component.translatable("gui.create_afn.cloth_trade.invalid_ticket"), true);
            return;
        }
        if (placing) {
            TicketData note = TicketData.fromStack(held).orElseThrow();
            BigDecimal price = TicketType.amount(note.value());
            ItemStack priced = TableClothPrices.priced(held, price);
            // If the tag refuses the priced stack, no editor opens.
            if (!cloth.priceTag.setFilter(priced)) {
                return;
            }
        }

        // Re-reads the filter so a fresh placement opens the editor on the new priced stack, while
        // an edit uses the existing one.
        current = cloth.priceTag.getFilter();
        // No editor opens when no amount can be derived from the filter and the cloth's payment
        // amount.
        BigDecimal price = TableClothPrices.amount(current, cloth.getPaymentAmount());
        if (price == null) {
            return;
        }
        long token = ThreadLocalRandom.current().nextLong();
        // The copied filter acts as a sample that save compares against, so any change to the tag
        // while the screen is open voids the edit.
        EDITS.put(server, new Edit(cloth, current.copy(), token, server.serverLevel().getGameTime()));
        PacketDistributor.sendToPlayer(server, new Open(token, TicketCurrency.format(price)));
    }

    private static void save(ServerPlayer player, Save packet) {
        // Ignores any Save whose token differs from this player's latest Open.
        Edit edit = EDITS.get(player);
        if (edit == null || edit.token != packet.token) {
            return;
        }
        // The entry is removed before the checks, so each Open accepts at most one Save attempt.
        EDITS.remove(player);
        TableClothBlockEntity cloth = edit.cloth;
        ServerLevel level = player.serverLevel();
        BlockPos pos = cloth.getBlockPos();
        BigDecimal amount = TableClothPrices.positiveAmount(packet.amount);
        // Rejects a save that is not a positive amount or that comes more than 2400 ticks after
        // opening. It also rejects a player who is a spectator, cannot build, is in another level
        // or stands more than 8 blocks away (64 squared). The chunk must be loaded (block x and z
        // shifted by 4 give chunk coordinates), the block entity must be the same cloth, still a
        // shop, interactable and unchanged. setFilter runs last, so the price is written only when
        // every earlier check passes.
        if (amount == null
                || level.getGameTime() - edit.opened > 2_400
                || player.isSpectator()
                || !player.mayBuild()
                || cloth.getLevel() != level
                || player.distanceToSqr(pos.getCenter()) > 64.0
                || !level.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
                || level.getBlockEntity(pos) != cloth
                || !cloth.isShop()
                || !cloth.priceTag.mayInteract(player)
                || !ItemStack.matches(edit.sample, cloth.priceTag.getFilter())
                || !cloth.priceTag.setFilter(TableClothPrices.priced(edit.sample, amount))) {
            player.displayClientMessage(Component.translatable("gui.create_afn.cloth_trade.edit_failed"), true);
            return;
        }
        level.playSound(null, pos, SoundEvents.ITEM_FRAME_ADD_ITEM, SoundSource.BLOCKS, 0.35f, 1f);
    }

    /**
     * Sent to the client to open the editor with the token to echo back and the current price
     * formatted as text.
     */
    public record Open(long token, String amount) implements CustomPacketPayload {
        private static final CustomPacketPayload.Type<Open> TYPE =
                new CustomPacketPayload.Type<>(DalteDex.id("cloth_price_open"));
        private static final StreamCodec<RegistryFriendlyByteBuf, Open> CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.writeLong(value.token);
                    // Write and read use the same maximum string length.
                    buf.writeUtf(value.amount, 12296);
                },
                buf -> new Open(buf.readLong(), buf.readUtf(12296)));

        @Override
        public Type<Open> type() {
            return TYPE;
        }
    }

    /**
     * Sent by the client with the token from Open and the amount the player typed.
     */
    public record Save(long token, String amount) implements CustomPacketPayload {
        private static final CustomPacketPayload.Type<Save> TYPE =
                new CustomPacketPayload.Type<>(DalteDex.id("cloth_price_save"));
        private static final StreamCodec<RegistryFriendlyByteBuf, Save> CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.writeLong(value.token);
                    buf.writeUtf(value.amount, 12296);
                },
                buf -> new Save(buf.readLong(), buf.readUtf(12296)));

        @Override
        public Type<Save> type() {
            return TYPE;
        }
    }

    /**
     * Pending edit: the target cloth, a copy of its filter at open time, the token, and the game
     * time when the editor opened.
     */
    private record Edit(TableClothBlockEntity cloth, ItemStack sample, long token, long opened) {
    }
}

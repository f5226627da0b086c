/*
 * Defines the network payloads that link the trade counter menu screen with the server, and
 * registers their handlers. The client-side helpers build a Request carrying the open menu's
 * container id, its session value and a Kind, then send it to the server. There the request
 * reaches the player's open TradeCounterMenu through apply. State payloads travel to the client
 * with an NBT snapshot and a rejected flag, and the client's open menu gets them through receive.
 * The optional FundingOverflow payload only reaches the client callback installed by
 * installFundingOverflowNotice.
 */
package com.daltedex.trading.ui;

import com.daltedex.DalteDex;
import com.daltedex.ticket.TicketData;
import com.daltedex.trading.TradeGoods;
import com.daltedex.trading.counter.TradeCounterBlockEntity;

import io.netty.handler.codec.DecoderException;

import java.util.function.IntConsumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class TradeUiPackets {
	/**
	 * Starts as a no-op, so a FundingOverflow that arrives before a handler is installed is
	 * silently dropped.
	 */
	private static IntConsumer fundingOverflowNotice = menuId -> {};

	private TradeUiPackets() {}

	public static void register(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar registrar = event.registrar("4");
		registrar.playToServer(Request.TYPE, Request.CODEC, (payload, context) -> {
			// A request is ignored unless the sender's open container is a TradeCounterMenu, for
			// example when it arrives after the menu has closed.
			if (context.player() instanceof ServerPlayer player && player.containerMenu instanceof TradeCounterMenu menu) {
				menu.apply(player, payload);
			}
		});
		registrar.playToClient(State.TYPE, State.CODEC, (payload, context) -> {
			if (context.player().containerMenu instanceof TradeCounterMenu menu) {
				menu.receive(payload);
			}
		});
		// Registered as optional, so a client without this channel can still connect; that is why
		// sendFundingOverflow checks hasChannel before sending.
		registrar.optional().playToClient(FundingOverflow.TYPE, FundingOverflow.CODEC, (payload, context) -> {
			// The notice names the menu it was sent for, so it is dropped if the client has since
			// opened a different container.
			if (context.player().containerMenu.containerId == payload.menu()) {
				fundingOverflowNotice.accept(payload.menu());
			}
		});
	}

	public static void installFundingOverflowNotice(IntConsumer handler) {
		fundingOverflowNotice = handler;
	}

	public static void sendFundingOverflow(ServerPlayer player) {
		if (player.connection.hasChannel(FundingOverflow.TYPE)) {
			PacketDistributor.sendToPlayer(player, new FundingOverflow(player.containerMenu.containerId));
		}
	}

	/**
	 * The limit travels in the quantity field. A ticket sample is attached only when TradeGoods
	 * finds one for the stack, and SAVE encoding writes a presence flag for it.
	 */
	public static void save(TradeCounterMenu menu, ItemStack stack, int limit, String price) {
		TicketData sample = TradeGoods.ticketSample(stack);
		PacketDistributor.sendToServer(new Request(menu.containerId, menu.session(), Kind.SAVE,
			BuiltInRegistries.ITEM.getKey(stack.getItem()), limit, price, null,
			sample == null ? null : sample.toTag()));
	}

	/**
	 * The sample must not be null, because toTag is called on it here and CURRENCY encoding writes
	 * the tag without a presence flag.
	 */
	public static void currency(TradeCounterMenu menu, TicketData sample) {
		PacketDistributor.sendToServer(new Request(menu.containerId, menu.session(), Kind.CURRENCY, null, 0, "",
			null, sample.toTag()));
	}

	public static void action(TradeCounterMenu menu, TradeCounterBlockEntity.Action action) {
		PacketDistributor.sendToServer(new Request(menu.containerId, menu.session(), Kind.ACTION, null, 0, "", action,
			null));
	}

	public static void futures(TradeCounterMenu menu, boolean show) {
		// The panel state is changed on the client first, so the screen responds without waiting
		// for the server. The flag is then sent as quantity 1 or 0.
		menu.setFuturePanel(show);
		PacketDistributor.sendToServer(new Request(menu.containerId, menu.session(), Kind.FUTURES, null,
			show ? 1 : 0, "", null, null));
	}

	/**
	 * Selects which of Request's fields encode writes after the common header.
	 */
	enum Kind { SAVE, ACTION, CURRENCY, FUTURES }

	private record FundingOverflow(int menu) implements CustomPacketPayload {
		private static final CustomPacketPayload.Type<FundingOverflow> TYPE =
			new CustomPacketPayload.Type<>(DalteDex.id("trade_funding_overflow"));
		private static final StreamCodec<RegistryFriendlyByteBuf, FundingOverflow> CODEC =
			StreamCodec.composite(ByteBufCodecs.VAR_INT, FundingOverflow::menu, FundingOverflow::new);

		@Override
		public CustomPacketPayload.Type<FundingOverflow> type() {
			return TYPE;
		}
	}

	/**
	 * Fields that the chosen Kind does not use are left as null, 0 or "" and are never written.
	 * decode fills the same defaults back in.
	 */
	record Request(int menu, long session, Kind kind, ResourceLocation item, int quantity, String price,
		TradeCounterBlockEntity.Action action, CompoundTag currency) implements CustomPacketPayload {
		private static final CustomPacketPayload.Type<Request> TYPE =
			new CustomPacketPayload.Type<>(DalteDex.id("counter_menu_request"));
		private static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of(
			(buffer, payload) -> payload.encode(buffer), Request::decode);

		/**
		 * Writes menu id, session and kind first, then a body that depends on the kind. decode
		 * must read the fields in exactly this order.
		 */
		private void encode(RegistryFriendlyByteBuf buffer) {
			buffer.writeVarInt(menu);
			buffer.writeLong(session);
			buffer.writeEnum(kind);
			switch (kind) {
				case SAVE -> {
					buffer.writeResourceLocation(item);
					buffer.writeVarInt(quantity);
					// The same length bound is passed to readUtf in decode. The two values must
					// stay equal or a valid price would fail on one side.
					buffer.writeUtf(price, 12296);
					buffer.writeBoolean(currency != null);
					if (currency != null) {
						buffer.writeNbt(currency);
					}
				}
				case ACTION -> buffer.writeEnum(action);
				case CURRENCY -> buffer.writeNbt(currency);
				// Only quantity 1 encodes as true, and decode turns the flag back into 1 or 0.
				case FUTURES -> buffer.writeBoolean(quantity == 1);
			}
		}

		private static Request decode(RegistryFriendlyByteBuf buffer) {
			int menu = buffer.readVarInt();
			long session = buffer.readLong();
			Kind kind = buffer.readEnum(Kind.class);
			return switch (kind) {
				// Java evaluates constructor arguments left to right, so these reads run in the
				// same order as the SAVE branch of encode.
				case SAVE -> new Request(menu, session, kind, buffer.readResourceLocation(),
					buffer.readVarInt(), buffer.readUtf(12296),
					null, buffer.readBoolean() ? readSample(buffer) : null);
				case ACTION -> new Request(menu, session, kind, null, 0, "",
					buffer.readEnum(TradeCounterBlockEntity.Action.class), null);
				case CURRENCY -> new Request(menu, session, kind, null, 0, "", null, readSample(buffer));
				case FUTURES -> new Request(menu, session, kind, null, buffer.readBoolean() ? 1 : 0, "", null, null);
			};
		}

		private static CompoundTag readSample(RegistryFriendlyByteBuf buffer) {
			// The accounter limits how much NBT a client can make the server read. Anything other
			// than a compound, including an absent tag, fails decoding.
			Tag tag = FriendlyByteBuf.readNbt(buffer, NbtAccounter.create(32768));
			if (tag instanceof CompoundTag compound) {
				return compound;
			}
			throw new DecoderException("Invalid ticket sample");
		}

		@Override
		public CustomPacketPayload.Type<Request> type() {
			return TYPE;
		}
	}

	/**
	 * Carries the counter's NBT snapshot for the given menu and session. rejected is passed
	 * through to the menu's receive method as it is.
	 */
	record State(int menu, long session, CompoundTag snapshot, boolean rejected) implements CustomPacketPayload {
		private static final CustomPacketPayload.Type<State> TYPE =
			new CustomPacketPayload.Type<>(DalteDex.id("counter_menu_state"));
		private static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
			(buffer, payload) -> {
				buffer.writeVarInt(payload.menu());
				buffer.writeLong(payload.session());
				buffer.writeNbt(payload.snapshot());
				buffer.writeBoolean(payload.rejected());
			},
			buffer -> new State(buffer.readVarInt(), buffer.readLong(), readSnapshot(buffer), buffer.readBoolean()));

		private static CompoundTag readSnapshot(RegistryFriendlyByteBuf buffer) {
			// readNbt yields null for an empty tag, so this check guarantees that every decoded
			// State has a snapshot.
			CompoundTag snapshot = buffer.readNbt();
			if (snapshot == null) {
				throw new DecoderException("Invalid trade counter snapshot");
			}
			return snapshot;
		}

		@Override
		public CustomPacketPayload.Type<State> type() {
			return TYPE;
		}
	}
}

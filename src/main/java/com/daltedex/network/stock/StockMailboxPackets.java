/*
 * Keeps one editor session per server player and routes editor traffic through it. openMenu checks
 * reach and read access, stores a session with a random token, an expiry tick and a captured item
 * catalogue, opens the menu with a minimal view, then sends the full snapshot. An incoming action
 * is rate-limited on the network thread, then applied on the server thread only if its token and
 * position match the session and the player is still in the same dimension, within range, before
 * expiry and beside a loaded chunk. Each valid use pushes the expiry forward, and each action that
 * passes these checks is answered with a fresh snapshot.
 */
package com.daltedex.network.stock;

import com.daltedex.api.channel.LongSignalStatus;
import com.daltedex.block.entity.StockMailboxBlockEntity;
import com.daltedex.client.StockMailboxClientHooks;
import com.daltedex.menu.StockMailboxMenu;
import com.daltedex.stock.StockMailboxData;
import com.daltedex.stock.StockMailboxSampler;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Server-authoritative packets and menu sessions for the stock mailbox editor. */
public final class StockMailboxPackets {
	/**
	 * 12000 game ticks, which is ten minutes at 20 ticks per second.
	 */
	private static final long SESSION_TTL = 12_000L;
	/**
	 * This is a squared distance, so the reach is 8 blocks from the block centre.
	 */
	private static final double MAX_DISTANCE_SQUARED = 64.0D;
	/**
	 * This count applies within each 20-tick window tracked in takeBudget.
	 */
	private static final int MAX_ACTIONS_PER_SECOND = 12;
	/**
	 * Weak keys let entries for discarded player objects be collected. The explicit synchronized
	 * blocks below are still needed, because get-then-put sequences are not atomic on a
	 * synchronized map.
	 */
	private static final Map<ServerPlayer, Session> SESSIONS = Collections.synchronizedMap(new WeakHashMap<>());
	private static final Map<ServerPlayer, Budget> BUDGETS = Collections.synchronizedMap(new WeakHashMap<>());

	private StockMailboxPackets() {}

	public static void register(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar registrar = event.registrar("1");
		registrar.playToServer(StockMailboxActionPayload.TYPE, StockMailboxActionPayload.STREAM_CODEC,
				StockMailboxPackets::handleAction);
		registrar.playToClient(StockMailboxSnapshotPayload.TYPE, StockMailboxSnapshotPayload.STREAM_CODEC,
				(payload, ctx) -> ctx.enqueueWork(() -> StockMailboxClientHooks.accept(payload)));
	}

	public static void openMenu(ServerPlayer player, StockMailboxBlockEntity mailbox) {
		// Validation runs before anything is stored, so a refused open leaves the player's earlier
		// session in place.
		if (!validReadable(player, mailbox)) {
			return;
		}
		// The catalogue is captured once here and reused by every snapshot in this session until a
		// save changes the source mode.
		StockMailboxSampler.Catalog catalogue = mailbox.captureEditorCatalog();
		Session session = new Session(nextToken(), player.serverLevel().dimension(),
				mailbox.getBlockPos().immutable(), player.serverLevel().getGameTime() + SESSION_TTL,
				catalogue);
		// Any earlier session for this player is replaced, so its token no longer matches later
		// requests.
		synchronized (SESSIONS) {
			SESSIONS.put(player, session);
		}
		StockMailboxSnapshotPayload payload = snapshot(player, mailbox, session, "");
		// The menu-open extra data carries only openingView, which leaves out settings and the
		// catalogue.
		OptionalInt opened = player.openMenu(new SimpleMenuProvider(
				(id, inventory, unused) -> new StockMailboxMenu(id, inventory, mailbox, payload),
				Component.translatable("block.create_afn.stock_mailbox")),
				data -> StockMailboxSnapshotPayload.STREAM_CODEC.encode(data, payload.openingView()));
		if (opened.isPresent()) {
			// Follow up with the full snapshot once the menu is open.
			PacketDistributor.sendToPlayer(player, payload);
		}
	}

	public static void sendSnapshot(ServerPlayer player, StockMailboxBlockEntity mailbox, String status) {
		Session session;
		synchronized (SESSIONS) {
			session = SESSIONS.get(player);
		}
		// The position must also still hold this exact block entity instance, so a call for a
		// different mailbox sends nothing.
		if (session == null || !validTarget(player, session)
				|| player.serverLevel().getBlockEntity(session.pos()) != mailbox) {
			return;
		}
		session = renewSession(player, session);
		StockMailboxSnapshotPayload payload = snapshot(player, mailbox, session, status);
		// The server-side menu receives the same snapshot as the client, so both sides hold the
		// same state.
		if (player.containerMenu instanceof StockMailboxMenu menu) {
			menu.updateSnapshot(payload);
		}
		PacketDistributor.sendToPlayer(player, payload);
	}

	public static Optional<StockMailboxSnapshotPayload> refreshSnapshot(
			StockMailboxSnapshotPayload requested, Player playerFromMenu,
			StockMailboxBlockEntity mailbox) {
		if (!(playerFromMenu instanceof ServerPlayer player) || requested == null || mailbox == null) {
			return Optional.empty();
		}
		Session session;
		synchronized (SESSIONS) {
			session = SESSIONS.get(player);
		}
		// The requested snapshot's token and position must match the stored session, and a
		// mismatch yields an empty result.
		if (session == null || session.token() != requested.sessionToken()
				|| !session.pos().equals(requested.pos()) || !validTarget(player, session)) {
			return Optional.empty();
		}
		session = renewSession(player, session);
		return Optional.of(snapshot(player, mailbox, session, ""));
	}

	public static void closeSession(ServerPlayer player, long token, BlockPos pos) {
		synchronized (SESSIONS) {
			Session session = SESSIONS.get(player);
			// The token and position must both match, so a late close from an older menu cannot
			// remove a newer session.
			if (session != null && session.token() == token && session.pos().equals(pos)) {
				SESSIONS.remove(player);
			}
		}
	}

	private static void handleAction(StockMailboxActionPayload payload, IPayloadContext context) {
		// Non-server players and spectators return before any budget is spent. Every other request
		// spends budget even if the session check later fails.
		if (!(context.player() instanceof ServerPlayer player) || player.isSpectator()
				|| !takeBudget(player)) {
			return;
		}
		// Block entity reads and writes are deferred to the main server thread.
		context.enqueueWork(() -> applyAction(player, payload));
	}

	private static void applyAction(ServerPlayer player, StockMailboxActionPayload payload) {
		Session session;
		synchronized (SESSIONS) {
			session = SESSIONS.get(player);
		}
		// A mismatch is dropped with no reply. A request that gets past this check receives a
		// snapshot in every branch below.
		if (session == null || session.token() != payload.sessionToken()
				|| !session.pos().equals(payload.pos()) || !validTarget(player, session)
				|| !(player.serverLevel().getBlockEntity(payload.pos()) instanceof StockMailboxBlockEntity mailbox)) {
			return;
		}
		session = renewSession(player, session);
		// The session is renewed before permissions are checked, so a denied request also extends
		// the expiry.
		if (!mailbox.canRead(player.getUUID()) || !player.mayBuild() || !mailbox.canWrite(player.getUUID())) {
			sendSnapshot(player, mailbox, "denied");
			return;
		}
		String status;
		if (payload.action() == StockMailboxActionPayload.Action.SAVE) {
			StockMailboxData.SourceMode previousSource = mailbox.settings().sourceMode();
			// Settings that cannot be parsed leave the mailbox unchanged and report "invalid".
			StockMailboxData.Settings requested = StockMailboxData.fromTag(payload.settings()).orElse(null);
			boolean saved = requested != null && mailbox.applySettings(player, requested);
			// The source mode is read again after applySettings, so the catalogue is recaptured
			// only when a successful save actually changed it.
			if (saved && previousSource != mailbox.settings().sourceMode()) {
				// Source mode changed; recapture the editor catalogue.
				session = replaceCatalogue(player, session, mailbox);
			}
			status = saved ? "saved" : "invalid";
		} else {
			LongSignalStatus result = mailbox.applyLongSignal(player, payload.enabled());
			// An action is accepted when the resulting registered state equals the requested one.
			// For example, enabled=false with registered=false gives "long_signal_disabled".
			boolean accepted = result != null && (payload.enabled() ? result.registered() : !result.registered());
			status = accepted ? payload.enabled() ? "long_signal_enabled" : "long_signal_disabled"
					: "long_signal_denied";
		}
		sendSnapshot(player, mailbox, status);
	}

	private static StockMailboxSnapshotPayload snapshot(ServerPlayer player,
			StockMailboxBlockEntity mailbox, Session session, String status) {
		// A missing long-signal status is reported as inactive.
		LongSignalStatus longSignal = mailbox.longSignalStatus();
		if (longSignal == null) {
			longSignal = LongSignalStatus.inactive();
		}
		// The preview and available items come from the session's stored catalogue, not from a
		// fresh capture.
		var editor = mailbox.editorView(session.catalogue());
		// canWrite is evaluated at snapshot time from both mayBuild and the mailbox's write check.
		return new StockMailboxSnapshotPayload(mailbox.getBlockPos(), session.token(),
				player.mayBuild() && mailbox.canWrite(player.getUUID()),
				mailbox.logisticsNetwork() != null, mailbox.hasAttachedInventory(),
				StockMailboxData.toTag(mailbox.settings()),
				mailbox.activationFrequencyStack(0), mailbox.activationFrequencyStack(1),
				editor.preview(), longSignal.registered(), longSignal.effective(),
				longSignal.reason().name(), status, editor.availableItems());
	}

	private static boolean validReadable(ServerPlayer player, StockMailboxBlockEntity mailbox) {
		// The check requires the same level object, this exact block entity at its own position,
		// read access, and a squared distance to the block centre within the limit.
		return player != null && mailbox != null && !player.isSpectator()
				&& mailbox.getLevel() == player.level()
				&& player.level().getBlockEntity(mailbox.getBlockPos()) == mailbox
				&& mailbox.canRead(player.getUUID())
				&& player.distanceToSqr(mailbox.getBlockPos().getCenter()) <= MAX_DISTANCE_SQUARED;
	}

	private static boolean validTarget(ServerPlayer player, Session session) {
		// Chunk coordinates are the block coordinates shifted right by 4, so x=-17 gives chunk -2.
		return player != null && session != null && session.dimension().equals(player.serverLevel().dimension())
				&& player.serverLevel().getGameTime() <= session.expiresAt()
				&& player.distanceToSqr(session.pos().getCenter()) <= MAX_DISTANCE_SQUARED
				&& player.serverLevel().getChunkSource().hasChunk(session.pos().getX() >> 4,
						session.pos().getZ() >> 4);
	}

	private static boolean takeBudget(ServerPlayer player) {
		long now = player.serverLevel().getGameTime();
		synchronized (BUDGETS) {
			Budget old = BUDGETS.get(player);
			// A new window starts when there is none, when the game time has moved backwards, or
			// when 20 ticks have passed. With a start at tick 100, ticks 100 to 119 share one
			// window, and the thirteenth call in that window is refused.
			if (old == null || now < old.start() || now - old.start() >= 20L) {
				BUDGETS.put(player, new Budget(now, 1));
				return true;
			}
			if (old.count() >= MAX_ACTIONS_PER_SECOND) {
				return false;
			}
			BUDGETS.put(player, new Budget(old.start(), old.count() + 1));
			return true;
		}
	}

	/**
	 * The renewed session is stored only if the active session still has the same token and
	 * position. Otherwise the old value is returned and nothing is written, so a closed or
	 * replaced session is never put back.
	 */
	private static Session renewSession(ServerPlayer player, Session session) {
		Session renewed = new Session(session.token(), session.dimension(), session.pos(),
				player.serverLevel().getGameTime() + SESSION_TTL, session.catalogue());
		synchronized (SESSIONS) {
			Session active = SESSIONS.get(player);
			if (active == null || active.token() != session.token()
					|| !active.pos().equals(session.pos())) {
				return session;
			}
			SESSIONS.put(player, renewed);
			return renewed;
		}
	}

	private static Session replaceCatalogue(ServerPlayer player, Session session,
			StockMailboxBlockEntity mailbox) {
		// This uses the same guard as renewSession, and also recaptures the catalogue and resets
		// the expiry.
		Session refreshed = new Session(session.token(), session.dimension(), session.pos(),
				player.serverLevel().getGameTime() + SESSION_TTL, mailbox.captureEditorCatalog());
		synchronized (SESSIONS) {
			Session active = SESSIONS.get(player);
			if (active == null || active.token() != session.token()
					|| !active.pos().equals(session.pos())) {
				return session;
			}
			SESSIONS.put(player, refreshed);
			return refreshed;
		}
	}

	private static long nextToken() {
		long token;
		do {
			token = ThreadLocalRandom.current().nextLong();
		} while (token == 0L);
		return token;
	}

	/**
	 * Sessions are immutable, so renewal and catalogue refresh create new instances and put them
	 * into SESSIONS.
	 */
	private record Session(long token, ResourceKey<Level> dimension, BlockPos pos,
			long expiresAt, StockMailboxSampler.Catalog catalogue) {}
	/**
	 * Stores the tick when the window started and the number of actions counted since then.
	 */
	private record Budget(long start, int count) {}
}

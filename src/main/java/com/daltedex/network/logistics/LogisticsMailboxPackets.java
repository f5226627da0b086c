/*
 * Runs the server side of the mailbox screen and registers both mailbox payloads. openMenu checks
 * reach and read access, stores a per-player Session holding a random token, the dimension, the
 * position and an expiry tick, and sends the first snapshot as menu-opening data. Each action
 * packet is rate-limited as it arrives. On the main thread it must then match that session's token
 * and position and still be in range before its action runs, and the result goes back to the
 * client as a fresh snapshot through sendSnapshot. SESSIONS and BUDGETS are weakly keyed by player
 * and are locked for each read-modify step.
 */
package com.daltedex.network.logistics;

import com.daltedex.api.channel.LongSignalStatus;
import com.daltedex.block.entity.LogisticsMailboxBlockEntity;
import com.daltedex.client.LogisticsMailboxClientHooks;
import com.daltedex.logistics.LogisticsMailboxData;
import com.daltedex.menu.LogisticsMailboxMenu;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class LogisticsMailboxPackets {
    /**
     * Session lifetime in game ticks. Expiry is fixed when the menu opens and nothing here extends
     * it, so actions fail after 12000 ticks even while the screen stays open.
     */
    private static final long SESSION_TTL = 12000L;
    /**
     * Squared reach, which is 8 blocks from the block centre. It is compared against
     * distanceToSqr, so no square root is needed.
     */
    private static final double MAX_DISTANCE_SQUARED = 64.0D;
    /**
     * At most 12 accepted actions in each 20-tick budget window.
     */
    private static final int MAX_ACTIONS_PER_SECOND = 12;
    /**
     * Weak keys let a player's entry disappear once the player object is no longer referenced. The
     * synchronized wrapper plus the explicit blocks keep access from the network thread and the
     * main thread consistent.
     */
    private static final Map<ServerPlayer, Session> SESSIONS =
        Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<ServerPlayer, Budget> BUDGETS =
        Collections.synchronizedMap(new WeakHashMap<>());

    private LogisticsMailboxPackets() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // "1" is the protocol version string for these payloads.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(
            LogisticsMailboxActionPayload.TYPE,
            LogisticsMailboxActionPayload.STREAM_CODEC,
            LogisticsMailboxPackets::handleAction
        );
        registrar.playToClient(
            LogisticsMailboxSnapshotPayload.TYPE,
            LogisticsMailboxSnapshotPayload.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> LogisticsMailboxClientHooks.accept(payload))
        );
    }

    public static void openMenu(ServerPlayer player, LogisticsMailboxBlockEntity mailbox) {
        // An invalid open returns silently: no session, no snapshot and no menu.
        if (!validReadable(player, mailbox)) {
            return;
        }
        long token = nextToken();
        Session session = new Session(
            token,
            player.serverLevel().dimension(),
            mailbox.getBlockPos().immutable(),
            player.serverLevel().getGameTime() + SESSION_TTL
        );
        // Each player has one session. Opening another mailbox replaces the previous session, so
        // packets that carry the old token stop matching.
        synchronized (SESSIONS) {
            SESSIONS.put(player, session);
        }
        // Built once, with an empty status, and used twice: it is handed to the menu on the server
        // and encoded into the open-menu buffer for the client.
        LogisticsMailboxSnapshotPayload snapshot = snapshot(player, mailbox, session, "");
        player.openMenu(
            new SimpleMenuProvider(
                (id, inventory, ignored) -> new LogisticsMailboxMenu(id, inventory, mailbox, snapshot),
                Component.translatable("block.create_afn.logistics_mailbox")
            ),
            buffer -> LogisticsMailboxSnapshotPayload.STREAM_CODEC.encode(buffer, snapshot)
        );
    }

    public static void sendSnapshot(ServerPlayer player,
                                    LogisticsMailboxBlockEntity mailbox,
                                    String status) {
        Session session;
        synchronized (SESSIONS) {
            session = SESSIONS.get(player);
        }
        // Sends only while the session is still valid and the block entity at its position is this
        // exact mailbox instance. A replaced or different block entity gets no snapshot.
        if (session != null
            && validTarget(player, session)
            && player.serverLevel().getBlockEntity(session.pos()) == mailbox) {
            PacketDistributor.sendToPlayer(player, snapshot(player, mailbox, session, status));
        }
    }

    public static void closeSession(ServerPlayer player, long token, BlockPos pos) {
        synchronized (SESSIONS) {
            Session session = SESSIONS.get(player);
            // Removal requires both token and position to match, so a close from an earlier screen
            // cannot end a newer session.
            if (session != null && session.token() == token && session.pos().equals(pos)) {
                SESSIONS.remove(player);
            }
        }
    }

    private static void handleAction(LogisticsMailboxActionPayload payload, IPayloadContext context) {
        // Runs as the packet arrives. Spectators and players over budget are dropped with no
        // message. The budget is spent before any validation, so rejected actions still count
        // against it.
        if (!(context.player() instanceof ServerPlayer player) || player.isSpectator() || !takeBudget(player)) {
            return;
        }
        context.enqueueWork(() -> applyAction(player, payload));
    }

    private static void applyAction(ServerPlayer player, LogisticsMailboxActionPayload payload) {
        Session session;
        synchronized (SESSIONS) {
            session = SESSIONS.get(player);
        }
        // The chunk check inside validTarget runs before getBlockEntity is reached. The position
        // must equal the session's, so a valid token cannot be pointed at a different block.
        if (session == null
            || session.token() != payload.sessionToken()
            || !session.pos().equals(payload.pos())
            || !validTarget(player, session)
            || !(player.serverLevel().getBlockEntity(payload.pos()) instanceof LogisticsMailboxBlockEntity mailbox)) {
            deny(player, "message.create_afn.invalid_target");
            return;
        }
        if (!mailbox.canRead(player.getUUID())) {
            deny(player, "message.create_afn.no_read_permission");
            return;
        }

        boolean success;
        String status;
        switch (payload.action()) {

            // SAVE and CLEAR_NETWORK are not gated on canWrite here; the player is passed to the
            // mailbox method instead.
            case SAVE -> {
                LogisticsMailboxData.Draft draft = LogisticsMailboxData.fromTag(payload.data()).orElse(null);
                success = draft != null && mailbox.applyDraft(player, draft);
                status = success ? "saved" : "invalid";
            }
            case CLEAR_NETWORK -> {
                success = mailbox.clearLogisticsNetwork(player);
                status = success ? "unbound" : "denied";
            }
            case EXECUTE -> {
                if (!mailbox.canWrite(player.getUUID())) {
                    success = false;
                    status = "denied";
                } else {
                    // EXECUTE uses the stored draft unless a non-empty tag is supplied that
                    // parses, validates and applies. If any step in that chain fails, it silently
                    // falls back to the stored draft.
                    LogisticsMailboxData.Draft draft = mailbox.draft();
                    if (payload.data() != null
                        && !payload.data().isEmpty()) {
                        LogisticsMailboxData.Draft supplied = LogisticsMailboxData.fromTag(payload.data()).orElse(null);
                        if (supplied != null
                            && LogisticsMailboxData.validateDraft(supplied)
                            && mailbox.applyDraft(player, supplied))
                            draft = supplied;
                    }
                    success = mailbox.executeStatement(payload.statement(), "gui", draft);
                    // On failure the status text is taken from the mailbox itself, and it may be
                    // blank.
                    status = success ? "submitted" : mailbox.status();
                }
            }
            case TUNE -> {
                // TUNE is always refused here.
                success = false;
                status = "denied";
            }
            case LONG_SIGNAL -> {
                if (!mailbox.canWrite(player.getUUID())) {
                    success = false;
                    status = "denied";
                } else {
                    LongSignalStatus longStatus = mailbox.applyLongSignal(player, payload.enabled());
                    // Success means the mailbox ended in the requested state. For example, asking
                    // to enable and getting registered() false yields long_signal_denied.
                    success = longStatus != null
                        && (payload.enabled() ? longStatus.registered() : !longStatus.registered());
                    status = success
                        ? payload.enabled() ? "long_signal_enabled" : "long_signal_disabled"
                        : "long_signal_denied";
                }
            }
            // Not reached by the current Action constants, but it gives success and status a value
            // on every path.
            default -> {
                success = false;
                status = "invalid";
            }
        }
        // The status becomes a translation key suffix, so "denied" gives
        // message.create_afn.logistics.denied. A blank status shows nothing.
        if (!success && !status.isBlank()) {
            deny(player, "message.create_afn.logistics." + status);
        }
        // A snapshot is sent after every action, whether it succeeded or not, subject to
        // sendSnapshot's own checks.
        sendSnapshot(player, mailbox, status);
    }

    private static LogisticsMailboxSnapshotPayload snapshot(
        ServerPlayer player,
        LogisticsMailboxBlockEntity mailbox,
        Session session,
        String status
    ) {
        LongSignalStatus longStatus = mailbox.longSignalStatus();
        // A null long-signal status from the mailbox is reported as inactive.
        if (longStatus == null) {
            longStatus = LongSignalStatus.inactive();
        }
        // The writable flag requires both mayBuild and canWrite. In snapshots built here, bound is
        // always false and both frequency stacks are empty.
        return new LogisticsMailboxSnapshotPayload(
            mailbox.getBlockPos(),
            session.token(),
            player.mayBuild() && mailbox.canWrite(player.getUUID()),
            false,
            LogisticsMailboxData.toTag(mailbox.draft()),
            ItemStack.EMPTY,
            ItemStack.EMPTY,
            status == null ? "" : status,
            longStatus.registered(),
            longStatus.effective(),
            longStatus.reason().name()
        );
    }

    /**
     * Checks used when opening: same level, the block entity at the position is this instance, the
     * player has read access, and the player is within reach of the block centre.
     */
    private static boolean validReadable(ServerPlayer player, LogisticsMailboxBlockEntity mailbox) {
        return player != null
            && mailbox != null
            && !player.isSpectator()
            && mailbox.getLevel() == player.level()
            && player.level().getBlockEntity(mailbox.getBlockPos()) == mailbox
            && mailbox.canRead(player.getUUID())
            && player.distanceToSqr(
                mailbox.getBlockPos().getX() + 0.5D,
                mailbox.getBlockPos().getY() + 0.5D,
                mailbox.getBlockPos().getZ() + 0.5D
            ) <= MAX_DISTANCE_SQUARED;
    }

    /**
     * Rechecked on every action and every snapshot. Expiry is inclusive, so the tick equal to
     * expiresAt still passes. Shifting a block coordinate right by 4 gives its chunk coordinate (x
     * = 37 is chunk 2), and an unloaded chunk fails the check.
     */
    private static boolean validTarget(ServerPlayer player, Session session) {
        return player != null
            && session != null
            && session.dimension().equals(player.serverLevel().dimension())
            && player.serverLevel().getGameTime() <= session.expiresAt()
            && player.distanceToSqr(
                session.pos().getX() + 0.5D,
                session.pos().getY() + 0.5D,
                session.pos().getZ() + 0.5D
            ) <= MAX_DISTANCE_SQUARED
            && player.serverLevel().getChunkSource().hasChunk(
                session.pos().getX() >> 4,
                session.pos().getZ() >> 4
            );
    }

    // Rate limit per player over a 20-tick window; a new window starts when the old one has passed
    // or the game time moved backwards.
    private static boolean takeBudget(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        synchronized (BUDGETS) {
            Budget old = BUDGETS.get(player);
            // Example: a window opened at tick 100 has taken 12 actions. A packet at tick 110 is
            // refused, while one at tick 120 opens a new window with count 1.
            if (old == null || now - old.start() >= 20L || now < old.start()) {
                BUDGETS.put(player, new Budget(now, 1));
                return true;
            }
            if (old.count() >= MAX_ACTIONS_PER_SECOND) {
                return false;
            }
            // Budget is an immutable record, so the count is advanced by replacing the entry.
            BUDGETS.put(player, new Budget(old.start(), old.count() + 1));
            return true;
        }
    }

    private static long nextToken() {
        long token;
        do {
            // Loops until the value is nonzero, so no session ever holds token 0 and a payload
            // carrying 0 never matches one.
            token = ThreadLocalRandom.current().nextLong();
        } while (token == 0L);
        return token;
    }

    private static void deny(ServerPlayer player, String key) {
        // Passing true shows the message on the action bar instead of in chat.
        player.displayClientMessage(Component.translatable(key), true);
    }

    /**
     * token pairs packets with this screen, dimension and pos locate the mailbox, and expiresAt is
     * the last game tick on which the session is valid.
     */
    private record Session(
        long token, ResourceKey<Level> dimension, BlockPos pos, long expiresAt
    ) {
    }

    /**
     * start is the game tick on which the window opened; count is the number of actions accepted
     * within it.
     */
    private record Budget(long start, int count) {
    }
}

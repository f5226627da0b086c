/*
 * Registers the device packets and handles them on the server. Each snapshot sent to a player also
 * starts a session. The session holds a random nonzero token, dimension, position and block
 * entity, and lasts 1200 ticks, or longer while a device menu on that token stays open. An
 * incoming action passes a per-player rate budget (CANCEL_MOLD is exempt), must match that session
 * and be in range, and then either drives the invoice machine's mold menu or, for every other
 * action, removes the session before a permission check and the per-kind change. The next snapshot
 * hands the client a new token. Ticket and card validation, whether presented by hand or found
 * automatically, is handled here too.
 */
package com.daltedex.network.device;

import com.daltedex.DeviceScreenHooks;
import com.daltedex.advancement.AFNAdvancements;
import com.daltedex.block.DeviceKind;
import com.daltedex.block.entity.TicketingDeviceBlockEntity;
import com.daltedex.data.BoardData;
import com.daltedex.menu.DeviceMenu;
import com.daltedex.ticket.InvoiceSettings;
import com.daltedex.ticket.InvoiceTemplates;
import com.daltedex.ticket.TicketFutureOrder;
import com.daltedex.ticket.TicketService;
import com.daltedex.ticket.TicketType;

import java.util.Collections;
import java.util.Map;
import java.util.OptionalInt;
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
import org.jetbrains.annotations.Nullable;

public final class DevicePackets {
    /**
     * Allows eight actions per 20-tick window, which is one second at the normal tick rate.
     */
    private static final int MAX_ACTIONS_PER_SECOND = 8;
    /**
     * 20 × 60 = 1200 game ticks.
     */
    private static final long SESSION_TTL_TICKS = 20L * 60L;
    /**
     * A distance of 8 blocks, squared, measured to the block's center.
     */
    private static final double MAX_DISTANCE_SQUARED = 64.0D;
    /**
     * Keyed by player with weak keys, so an entry does not keep a player object alive. Compound
     * read-then-write steps also lock the map explicitly.
     */
    private static final Map<ServerPlayer, DeviceSession> SESSIONS =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<ServerPlayer, ActionBudget> ACTION_BUDGETS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private DevicePackets() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("16");
        registrar.playToServer(DeviceActionPayload.TYPE, DeviceActionPayload.STREAM_CODEC,
                DevicePackets::handleAction);
        registrar.playToClient(DeviceSnapshotPayload.TYPE, DeviceSnapshotPayload.STREAM_CODEC,
                DevicePackets::handleSnapshot);
    }

    private static void handleSnapshot(DeviceSnapshotPayload payload, IPayloadContext context) {
        // Defers the screen update to the client's main thread rather than running it on the
        // network thread.
        context.enqueueWork(() -> DeviceScreenHooks.accept(payload));
    }

    /**
     * Returns the session's device only if token, position and dimension match, the session is
     * unexpired or its menu is still open, the player is in range, the chunk is loaded, and the
     * block entity there is the same object and readable; otherwise null.
     */
    public static TicketingDeviceBlockEntity readableSessionDevice(
            @Nullable ServerPlayer player, @Nullable BlockPos pos, long token) {
        if (player == null || pos == null || player.isSpectator()) return null;
        DeviceSession session;
        synchronized (SESSIONS) {
            session = SESSIONS.get(player);
        }
        // Any mismatch rejects the action, including a session created for a different block or
        // for the same position in another dimension.
        if (session == null || session.token() != token || !session.pos().equals(pos) ||
                !session.dimension().equals(player.serverLevel().dimension())) return null;
        // Example: a session created at tick 1000 expires after 2200; at tick 2201 it is accepted
        // only while the matching menu is open.
        if (player.serverLevel().getGameTime() > session.expiresAt() &&
                !isOpenMenu(player, session.device(), token)) return null;
        // Shifting right by 4 turns block coordinates into chunk coordinates, so x = -17 gives
        // chunk -2. The loaded check comes before getBlockEntity.
        if (!inRange(player, pos) || !player.serverLevel()
                .getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) return null;
        // Requiring the same object as the one stored makes the session invalid if the block
        // entity at that position was replaced.
        return player.serverLevel().getBlockEntity(pos) instanceof TicketingDeviceBlockEntity device &&
                device == session.device() && device.canRead(player.getUUID()) ? device : null;
    }

    private static boolean isOpenMenu(
            ServerPlayer player, TicketingDeviceBlockEntity device, long token) {
        // An open menu counts only if it targets this device, still holds this token in its
        // snapshot, and is still valid for the player.
        return player.containerMenu instanceof DeviceMenu menu && menu.isForDevice(device) &&
                menu.snapshot().sessionToken() == token && menu.stillValid(player);
    }

    /**
     * Every call issues a new token and replaces the player's previous session, so older tokens
     * stop working.
     */
    public static void sendSnapshot(@Nullable ServerPlayer player, @Nullable TicketingDeviceBlockEntity device) {
        if (player == null || device == null || player.isSpectator() ||
                device.kind() == DeviceKind.IDENTITY_PILLAR ||
                !device.canRead(player.getUUID())) return;
        if (!inRange(player, device.getBlockPos())) return;
        DeviceSnapshotPayload snapshot = createSessionSnapshot(player, device);
        // The server-side menu must hold the new token too, since isOpenMenu and the workbench
        // check compare against the menu snapshot's token.
        if (player.containerMenu instanceof DeviceMenu menu && menu.isFor(snapshot)) {
            menu.updateSnapshot(snapshot);
        }
        PacketDistributor.sendToPlayer(player, snapshot);
    }

    /**
     * Keeps the current token rather than starting a new session, and does nothing unless that
     * session and its open menu both still check out.
     */
    public static void refreshOpenMenu(
            ServerPlayer player, TicketingDeviceBlockEntity device, long token) {
        if (readableSessionDevice(player, device.getBlockPos(), token) != device ||
                !isOpenMenu(player, device, token)) return;
        DeviceMenu menu = (DeviceMenu) player.containerMenu;
        DeviceSnapshotPayload snapshot = snapshotFor(player, device, token);
        menu.updateSnapshot(snapshot);
        PacketDistributor.sendToPlayer(player, snapshot);
    }

    public static void openMenu(@Nullable ServerPlayer player, @Nullable TicketingDeviceBlockEntity device) {
        if (player == null || device == null || player.isSpectator() ||
                !device.canRead(player.getUUID()) ||
                !inRange(player, device.getBlockPos()) ||
                !device.kind().hasContainer()) return;
        DeviceSnapshotPayload snapshot = createSessionSnapshot(player, device);
        Component title = Component.translatable(switch (device.kind()) {
            case TICKET_VALIDATOR -> "block.create_afn.ticket_validator";
            case INVOICE_MACHINE -> "block.create_afn.invoice_machine";
            // Only validators and invoice machines have menus; any other kind reporting a
            // container ends here with an exception.
            default -> throw new IllegalStateException("Device kind has no menu: " + device.kind());
        });
        // The opening buffer carries the snapshot without invoice templates; for invoice machines
        // the full snapshot, with templates, follows as a separate packet once the menu opens.
        OptionalInt opened = player.openMenu(new SimpleMenuProvider((id, inventory, ignored) ->
                        new DeviceMenu(id, inventory, device, snapshot), title),
                buffer -> DeviceSnapshotPayload.STREAM_CODEC.encode(
                        buffer, snapshot.withoutInvoiceTemplates()));
        if (opened.isPresent() && device.kind().isInvoiceMachine()) {
            PacketDistributor.sendToPlayer(player, snapshot);
        }
    }

    /**
     * One session per player: putting this one drops any session the player had for another
     * device.
     */
    private static DeviceSnapshotPayload createSessionSnapshot(
            ServerPlayer player, TicketingDeviceBlockEntity device) {
        long token = nextToken();
        long expiresAt = player.serverLevel().getGameTime() + SESSION_TTL_TICKS;
        DeviceSession session = new DeviceSession(token, player.serverLevel().dimension(),
                device.getBlockPos().immutable(), device, expiresAt);
        synchronized (SESSIONS) {
            SESSIONS.put(player, session);
        }
        return snapshotFor(player, device, token);
    }

    private static DeviceSnapshotPayload snapshotFor(
            ServerPlayer player, TicketingDeviceBlockEntity device, long token) {
        BoardData auth = device.authData();
        String ownerName = auth.ownerName();
        // The edit flag uses the same mayBuild and canWrite test that handleAction applies before
        // a write.
        return new DeviceSnapshotPayload(device.getBlockPos(), device.kind(), token,
                auth.effectiveTitle(), ownerName, auth.frequency(),
                player.mayBuild() && device.canWrite(player.getUUID()),
                device.readerActivationMode(), device.readerRemoteActivation(),
                device.readerRemoteLongSignal(), device.readerPulseSeconds(),
                device.credentialReady(), visibleBoard(device, 0, player),
                visibleBoard(device, 1, player), device.invoiceRevision(),
                device.invoiceTemplates(), device.readerMisclickPrevention());
    }

    /**
     * Slot 0 and slot 1 are the device's two frequency boards.
     */
    private static ItemStack visibleBoard(
            TicketingDeviceBlockEntity device, int slot, ServerPlayer player) {
        // Only the configuration view of the board is sent to the client.
        return BoardData.configurationView(device.frequencyBoard(slot), player.getUUID());
    }

    private static void handleAction(DeviceActionPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player) || player.isSpectator()) return;
        // CANCEL_MOLD skips the budget so a cancel always gets through; every other action counts
        // toward it before any session check.
        if (payload.action() != DeviceActionPayload.Action.CANCEL_MOLD && !takeBudget(player)) {
            deny(player, "message.create_afn.rate_limited");
            return;
        }
        TicketingDeviceBlockEntity device = readableSessionDevice(
                player, payload.pos(), payload.sessionToken());
        if (device == null) {
            deny(player, "message.create_afn.invalid_target");
            return;
        }
        // Mold actions keep the session and are checked only for an invoice machine with its menu
        // open on this token; failures are dropped without a message.
        if (payload.action().isMoldAction()) {
            if (device.kind() != DeviceKind.INVOICE_MACHINE ||
                    !isOpenMenu(player, device, payload.sessionToken()) ||
                    !(player.containerMenu instanceof DeviceMenu menu)) return;
            switch (payload.action()) {
                case MAKE_TICKET_DIE -> menu.beginMold(player, payload.invoiceRevision());
                case HOLD_MOLD -> menu.holdMold(player, payload.invoiceRevision());
                case CANCEL_MOLD -> menu.cancelMold();
                default -> {
                }
            }
            // Sends the menu's changed state to the client after the mold step.
            menu.broadcastChanges();
            return;
        }
        // Non-mold actions consume the session; a fresh one comes with the next snapshot.
        SESSIONS.remove(player);
        // Because the session was already removed, a denied player gets a fresh snapshot and token
        // if they can still read the device.
        if (!player.mayBuild() || !device.canWrite(player.getUUID())) {
            deny(player, "message.create_afn.no_write_permission");
            if (device.canRead(player.getUUID())) sendSnapshot(player, device);
            return;
        }
        if (payload.action() == DeviceActionPayload.Action.SET_READER_MODE) {
            if (device.kind() != DeviceKind.AUTH_CARD_READER) {
                deny(player, "message.create_afn.invalid_target");
                return;
            }
            device.setReaderActivationMode(payload.readerActivationMode());
        } else if (payload.action() == DeviceActionPayload.Action.SET_READER_REMOTE) {
            if (device.kind() != DeviceKind.AUTH_CARD_READER) {
                deny(player, "message.create_afn.invalid_target");
                return;
            }
            device.setReaderRemoteActivation(payload.readerRemoteActivation());
        } else if (payload.action() == DeviceActionPayload.Action.SET_READER_LONG) {
            if (device.kind() != DeviceKind.AUTH_CARD_READER) {
                deny(player, "message.create_afn.invalid_target");
                return;
            }
            device.setReaderRemoteLongSignal(player, payload.readerRemoteLongSignal());
        } else if (payload.action() == DeviceActionPayload.Action.SET_READER_PULSE) {
            if (device.kind() != DeviceKind.AUTH_CARD_READER ||
                    !TicketingDeviceBlockEntity.validReaderPulseSeconds(payload.readerPulseSeconds())) {
                deny(player, "message.create_afn.invalid_target");
                return;
            }
            device.setReaderPulseSeconds(payload.readerPulseSeconds());
        } else if (payload.action() == DeviceActionPayload.Action.SET_READER_MISCLICK_PREVENTION) {
            if (device.kind() != DeviceKind.AUTH_CARD_READER) {
                deny(player, "message.create_afn.invalid_target");
                return;
            }
            device.setReaderMisclickPrevention(payload.readerMisclickPrevention());
        } else if (payload.action().isWorkbenchAction()) {
            // Mold actions returned earlier, so only SAVE_INVOICE and RECOVER_INVOICE reach here,
            // and they still need this device's menu open on the same token.
            if (device.kind() != DeviceKind.INVOICE_MACHINE ||
                    !(player.containerMenu instanceof DeviceMenu menu) ||
                    !menu.isForDevice(device) || !menu.stillValid(player) ||
                    menu.snapshot().sessionToken() != payload.sessionToken()) {
                deny(player, "message.create_afn.invalid_target");
                return;
            }
            // The revision check turns down changes made against old data: if the client sent 4
            // while the device is at 5, the action is denied and the client gets the current
            // snapshot.
            if (device.invoiceRevision() != payload.invoiceRevision()) {
                deny(player, "message.create_afn.device.invoice_stale");
                sendSnapshot(player, device);
                return;
            }
            InvoiceTemplates current = device.invoiceTemplates();
            if (payload.action() == DeviceActionPayload.Action.SAVE_INVOICE) {
                InvoiceSettings settings = payload.invoiceSettings();
                // True when the template being saved already holds a FUTURE order with the same
                // value, so saving it again skips the goods check.
                boolean unchangedOrder = current.settings(payload.invoiceTemplateId())
                        .filter(saved -> saved.type() == TicketType.FUTURE &&
                                saved.value().equals(settings.value()))
                        .isPresent();
                // A new or changed FUTURE order must parse and have its items available; a value
                // that fails to parse yields an empty Optional and is denied too.
                if (settings.type() == TicketType.FUTURE && !unchangedOrder &&
                        TicketFutureOrder.read(settings.value()).filter(order ->
                                order.itemsAvailable(player.getServer(),
                                        player.serverLevel().enabledFeatures())).isEmpty()) {
                    deny(player, "gui.create_afn.ticket_workbench.goods_unavailable");
                    sendSnapshot(player, device);
                    return;
                }
            }
            // Saving stores the settings under the template id; recovering selects the id only
            // when it is positive and otherwise leaves the templates unchanged.
            device.setInvoiceTemplates(payload.action() == DeviceActionPayload.Action.SAVE_INVOICE
                    ? current.save(payload.invoiceTemplateId(), payload.invoiceSettings())
                    : payload.invoiceTemplateId() > 0
                            ? current.select(payload.invoiceTemplateId()) : current);
        } else {
            deny(player, "message.create_afn.invalid_target");
            return;
        }
        // A successful action sends a snapshot, which also gives the client the next session
        // token.
        if (device.canRead(player.getUUID()))
            sendSnapshot(player, device);
    }

    /**
     * Handles a hand-presented ticket or card. Any early rejection shows the device's failure
     * state when a device exists. Readers accept cards or tickets, validators accept tickets only,
     * and a pass requires both a valid result and a frequency match.
     */
    public static void validateTicket(
            @Nullable ServerPlayer player, @Nullable TicketingDeviceBlockEntity device, ItemStack ticket) {
        if (player == null || device == null || player.isSpectator() ||
                !device.credentialReady() ||
                (device.kind() != DeviceKind.TICKET_VALIDATOR &&
                        device.kind() != DeviceKind.AUTH_CARD_READER)) {
            if (device != null) device.showFailure();
            return;
        }
        boolean reader = device.kind() == DeviceKind.AUTH_CARD_READER;
        TicketService.VerificationResult verified = reader
                ? TicketService.verifyCardOrTicket(player.serverLevel(), ticket)
                : TicketService.verify(player.serverLevel(), ticket);
        boolean accepted = verified.valid() && device.matchesPresentedFrequencies(
                verified.frequencies(), verified.legacy());
        if (accepted) {
            if (device.kind() == DeviceKind.TICKET_VALIDATOR) {
                if (!device.storeValidatedTicket(ticket)) {
                    device.showFailure();
                    deny(player, "message.create_afn.device.storage_full");
                    return;
                }
                // The ticket is shrunk only after it is stored, so a full store leaves the
                // player's ticket untouched.
                ticket.shrink(1);
                player.getInventory().setChanged();
                player.inventoryMenu.broadcastChanges();
            }
            device.activate();
            if (reader) AFNAdvancements.authCardReader(player);
        } else {
            device.showFailure();
        }
    }

    /**
     * Validates a ticket or card found automatically on the player.
     * Returns whether a matching one was presented.
     */
    public static boolean validateAutomaticTicket(
            ServerPlayer player, TicketingDeviceBlockEntity device) {
        // Returns true whenever a matching credential was found, even if storing it then fails;
        // false means nothing matched or the device cannot validate.
        if (player.isSpectator() || !device.credentialReady() ||
                (device.kind() != DeviceKind.AUTH_CARD_READER &&
                device.kind() != DeviceKind.TICKET_VALIDATOR)) return false;
        boolean validator = device.kind() == DeviceKind.TICKET_VALIDATOR;
        TicketService.StoredVerification presented = TicketService.findAutomaticVerification(
                player, device::matchesPresentedFrequencies, validator);
        if (presented == null) return false;
        // Storage gets the consume flag from the lookup, so the validator path does not shrink the
        // item here.
        if (validator && !device.storeValidatedTicket(
                presented.ticket(), presented.consume())) {
            device.showFailure();
            deny(player, "message.create_afn.device.storage_full");
            return true;
        }
        if (validator) {
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
        }
        device.activate();
        if (!validator) AFNAdvancements.authCardReader(player);
        return true;
    }

    private static boolean inRange(ServerPlayer player, BlockPos pos) {
        return player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D)
                <= MAX_DISTANCE_SQUARED;
    }

    /**
     * Draws again until the value is nonzero, so no session is ever issued token 0.
     */
    private static long nextToken() {
        long token;
        ThreadLocalRandom random = ThreadLocalRandom.current();
        do {
            token = random.nextLong();
        } while (token == 0L);
        return token;
    }

    /**
     * A window resets when 20 ticks have passed or the game time went backwards. Example: the
     * window opens at tick 100 with count 1; the eighth action by tick 119 is allowed, the ninth
     * is refused; at tick 120 a new window starts at count 1.
     */
    private static boolean takeBudget(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        synchronized (ACTION_BUDGETS) {
            ActionBudget budget = ACTION_BUDGETS.get(player);
            if (budget == null || now < budget.windowStart() || now - budget.windowStart() >= 20L) {
                ACTION_BUDGETS.put(player, new ActionBudget(now, 1));
                return true;
            }
            if (budget.count() >= MAX_ACTIONS_PER_SECOND) return false;
            ACTION_BUDGETS.put(player, new ActionBudget(budget.windowStart(), budget.count() + 1));
            return true;
        }
    }

    private static void deny(ServerPlayer player, String key) {
        // Passing true shows the message above the hotbar instead of in chat.
        player.displayClientMessage(Component.translatable(key), true);
    }

    /**
     * Captures the target when the snapshot is made; readableSessionDevice compares every field
     * against the incoming action and the world.
     */
    private record DeviceSession(
            long token, ResourceKey<Level> dimension, BlockPos pos,
            TicketingDeviceBlockEntity device, long expiresAt) {
    }

    /**
     * The tick that starts the current window and how many actions have been taken in it.
     */
    private record ActionBudget(long windowStart, int count) {
    }
}

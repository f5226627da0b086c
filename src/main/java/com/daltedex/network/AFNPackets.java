/*
 * Registers the mod's network payloads and handles the server side of board traffic: viewing a
 * board held by a block, opening one inside a menu session, and editing board data. Each server
 * handler first checks that the sender is a ServerPlayer, then spends from a per-player budget,
 * resolves the target through BoardTargetResolver, and checks permissions through
 * TerminalSecurity, BoardData and the resolved menu before writing anything back through the
 * target. Refusals reach the player as translated action-bar messages through deny. The two budget
 * maps are shared static state, weakly keyed by player and locked individually. Client-bound
 * payloads are passed to ClientScreenHooks.
 */
package com.daltedex.network;

import com.daltedex.AFNItems;
import com.daltedex.ClientScreenHooks;
import com.daltedex.data.AccessLevel;
import com.daltedex.data.BoardData;
import com.daltedex.data.BoardSettings;
import com.daltedex.data.BoardTitle;
import com.daltedex.history.PlayerHistoryRecorder;
import com.daltedex.security.TerminalSecurity;
import com.daltedex.typewriter.TypewriterPackets;
import com.mojang.authlib.GameProfile;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class AFNPackets {
    /**
     * These limits apply per 20-tick window in takeBudget, not per wall-clock second; edits and
     * opens count against separate maps.
     */
    private static final int MAX_EDITS_PER_SECOND = 8;
    private static final int MAX_BOARD_OPENS_PER_SECOND = 20;
    /**
     * WeakHashMap keys let a player's entry disappear once nothing else references that
     * ServerPlayer object, and the synchronized wrapper is also the lock that takeBudget holds
     * around its read-then-write.
     */
    private static final Map<ServerPlayer, EditBudget> EDIT_BUDGETS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<ServerPlayer, EditBudget> BOARD_OPEN_BUDGETS = Collections.synchronizedMap(new WeakHashMap<>());

    private AFNPackets() {
    }

    /**
     * Typewriter payloads are registered first on the same event, and this class's payloads follow
     * under one registrar version string.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        TypewriterPackets.register(event);
        PayloadRegistrar registrar = event.registrar("7");
        registrar.playToServer(WirelessThrottlePayload.TYPE, WirelessThrottlePayload.CODEC, WirelessThrottlePayload::handle);
        registrar.playToServer(WirelessControlTitlePayload.TYPE, WirelessControlTitlePayload.CODEC, WirelessControlTitlePayload::handle);
        registrar.playToServer(BoardEditPayload.TYPE, BoardEditPayload.STREAM_CODEC, AFNPackets::handleBoardEdit);
        // Payloads on the optional registrar may be missing on the other side, so the server
        // checks hasChannel before it sends BoardBoundPayload or PropulsionBoardViewPayload.
        PayloadRegistrar optional = registrar.optional();
        optional.playToClient(
                BoardBoundPayload.TYPE,
                BoardBoundPayload.CODEC,
                (BoardBoundPayload payload, IPayloadContext context) -> context.enqueueWork(
                        () -> ClientScreenHooks.handleBoardBound(payload)));
        optional.playToServer(PropulsionBoardViewPayload.Request.TYPE, PropulsionBoardViewPayload.Request.CODEC, AFNPackets::openPropulsionBoard);
        optional.playToClient(
                PropulsionBoardViewPayload.TYPE,
                PropulsionBoardViewPayload.CODEC,
                (PropulsionBoardViewPayload payload, IPayloadContext context) -> {
                    // The client opens the block screen only when the received stack is a board
                    // item and drops anything else.
                    if (AFNItems.isBoard(payload.board())) {
                        ClientScreenHooks.openBlock(
                                payload.target(), payload.board(), payload.editable());
                    }
                });
        registrar.playToServer(
                BoardMenuOpenPayload.TYPE,
                BoardMenuOpenPayload.STREAM_CODEC,
                AFNPackets::handleMenuOpen);
        registrar.playToServer(
                BoardMenuClosePayload.TYPE,
                BoardMenuClosePayload.STREAM_CODEC,
                AFNPackets::handleMenuClose);
        registrar.playToClient(
                BoardMenuViewPayload.TYPE,
                BoardMenuViewPayload.STREAM_CODEC,
                (BoardMenuViewPayload payload, IPayloadContext context) -> context.enqueueWork(
                        () -> ClientScreenHooks.handleMenuBoardView(payload)));
        registrar.playToClient(
                EmbeddedBoardViewPayload.TYPE,
                EmbeddedBoardViewPayload.STREAM_CODEC,
                (EmbeddedBoardViewPayload payload, IPayloadContext context) -> context.enqueueWork(() -> {
                    // Only auth boards open the embedded screen, and other stacks are ignored on
                    // the client.
                    if (AFNItems.isAuthBoard(payload.board())) {
                        ClientScreenHooks.openEmbedded(payload.board());
                    }
                }));
    }

    /**
     * Answers a client request to view a board held by a block. Spectators, throttled players,
     * requests with no block link or with the CREATE link, and clients without the reply channel
     * get no answer and no message. Only a target that cannot be resolved or is not a board
     * produces the locked message.
     */
    private static void openPropulsionBoard(PropulsionBoardViewPayload.Request payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)
                || player.isSpectator()
                || !takeBudget(player, BOARD_OPEN_BUDGETS, MAX_BOARD_OPENS_PER_SECOND)) {
            return;
        }
        BoardTarget.BlockLink group = payload.target().blockLink();
        if (group == null
                || group == BoardTarget.BlockLink.CREATE
                || !player.connection.hasChannel(PropulsionBoardViewPayload.TYPE)) {
            return;
        }
        BoardTargetResolver.ResolvedTarget target = BoardTargetResolver.resolveBlock(player, payload.target());
        if (target == null || !AFNItems.isBoard(target.stack())) {
            deny(player, "message.create_afn.terminal_locked");
            return;
        }
        // Viewing only needs the checks above, but editable also needs build permission and
        // TerminalSecurity's edit check for this link, stack and player.
        boolean editable = player.mayBuild()
                && TerminalSecurity.canEditBoard(
                target.link(), target.stack(), player.getUUID());
        // The stack is copied, so the reply carries a snapshot separate from the stack the target
        // still holds.
        context.reply(new PropulsionBoardViewPayload(
                payload.target(), target.stack().copy(), editable));
    }

    /**
     * Unlike the block path, this always replies and echoes the client's requestId so the answer
     * can be matched to its request. A throttled request gets a THROTTLED result with no target,
     * an empty stack and editable set to false.
     */
    private static void handleMenuOpen(BoardMenuOpenPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        MenuBoardSessions.OpenResult result = takeBudget(player, BOARD_OPEN_BUDGETS, MAX_BOARD_OPENS_PER_SECOND)
                ? MenuBoardSessions.open(
                        player,
                        payload.containerId(),
                        payload.menuSlot(),
                        payload.requestedBoard())
                : new MenuBoardSessions.OpenResult(
                        MenuBoardSessions.Result.THROTTLED,
                        null,
                        ItemStack.EMPTY,
                        false);
        context.reply(new BoardMenuViewPayload(
                payload.requestId(),
                result.result(),
                result.target(),
                result.stack(),
                result.editable()));
    }

    /**
     * Closes the menu session named by the client's token without spending any budget.
     */
    private static void handleMenuClose(BoardMenuClosePayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            MenuBoardSessions.close(player, payload.sessionToken());
        }
    }

    /**
     * Applies one edit action to a resolved board. The checks run in a fixed order and each one
     * ends with a deny message: spectator or budget, target resolution, read access on an owned
     * auth board, the installation lock, the block link's permission for this kind of action, then
     * the menu's permission. Only after all of them pass does the switch build the updated
     * BoardData. That data is written to the target before history is recorded and the saved
     * message is shown.
     */
    private static void handleBoardEdit(BoardEditPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        if (player.isSpectator() || !takeEditBudget(player)) {
            // Because || short-circuits, a spectator never spends from the edit budget, and the
            // second spectator test only chooses which message to show.
            deny(player, player.isSpectator()
                    ? "message.create_afn.invalid_target"
                    : "message.create_afn.rate_limited");
            return;
        }

        BoardTargetResolver.ResolvedTarget target = BoardTargetResolver.resolve(player, payload.target());
        if (target == null || !AFNItems.isBoard(target.stack())) {
            deny(player, "message.create_afn.invalid_target");
            return;
        }

        BoardData current = BoardData.from(target.stack());
        UUID playerId = player.getUUID();
        BoardData updated = current;
        BoardSettings settingsToRecord = null;
        if (AFNItems.isAuthBoard(target.stack())
                && current.owner().isPresent()
                && !current.canRead(playerId)) {
            deny(player, "message.create_afn.terminal_locked");
            return;
        }
        // Once a board is installation-locked, toggling the lock is the only action that gets past
        // this point.
        if (current.installationLocked()
                && payload.action() != BoardEditPayload.Action.SET_INSTALLATION_LOCK) {
            deny(player, "message.create_afn.auth_board_fixed");
            return;
        }
        // The link permission depends on the action: binding uses the bind check, clearing a slot
        // or toggling the lock uses the remove check, and every other action uses the write check.
        if (target.link() != null) {
            boolean allowed;
            if (payload.action() == BoardEditPayload.Action.BIND) {
                allowed = TerminalSecurity.canBindTerminal(target.link(), playerId);
            } else if (payload.action() == BoardEditPayload.Action.CLEAR_SLOT
                    || payload.action() == BoardEditPayload.Action.SET_INSTALLATION_LOCK) {
                allowed = TerminalSecurity.canRemoveFromTerminal(target.link(), playerId);
            } else {
                allowed = TerminalSecurity.canWriteTerminal(target.link(), playerId);
            }
            if (!allowed) {
                deny(player, "message.create_afn.terminal_locked");
                return;
            }
        }
        // A menu-held board can never have its slot cleared, so CLEAR_SLOT is refused here before
        // it reaches the switch.
        if (target.menu() != null) {
            boolean allowed = switch (payload.action()) {
                case BIND -> target.menu().canBind();
                case CLEAR_SLOT -> false;
                default -> target.menu().canWrite();
            };
            if (!allowed) {
                deny(player, "message.create_afn.terminal_locked");
                return;
            }
        }

        switch (payload.action()) {
            case BIND -> {
                // Binding needs an auth board with no owner yet, and the sender becomes its owner
                // under their current profile name.
                if (!AFNItems.isAuthBoard(target.stack()) || current.owner().isPresent()) {
                    deny(player, "message.create_afn.cannot_bind");
                    return;
                }
                updated = current.bind(playerId, player.getGameProfile().getName());
            }
            case SAVE_FREQUENCY -> {
                // The settings and the custom title are both validated before the write check on
                // an auth board, so malformed input is reported as invalid even to players who
                // could not write.
                BoardSettings.Validation validation = BoardSettings.validate(
                        payload.value(),
                        payload.crossLayer(),
                        payload.aliases(),
                        payload.matchMode());
                if (!validation.valid()) {
                    deny(player, "message.create_afn.invalid_frequency");
                    return;
                }
                BoardTitle.Validation titleValidation = BoardTitle.validate(payload.customTitle());
                if (!titleValidation.valid()) {
                    deny(player, "message.create_afn.invalid_title");
                    return;
                }
                // Plain boards skip this check, but an auth board must already have an owner and
                // the sender must have write access.
                if (AFNItems.isAuthBoard(target.stack())) {
                    if (current.owner().isEmpty() || !current.canWrite(playerId)) {
                        deny(player, "message.create_afn.no_write_permission");
                        return;
                    }
                }
                String savedTitle = titleValidation.normalized();
                updated = current.withSettingsAndCustomTitle(validation.settings(), savedTitle);
                // Kept so that these settings reach the player's history only after the stack
                // update succeeds.
                settingsToRecord = validation.settings();
            }
            case CLEAR_SLOT -> {
                // Clearing works only on block targets and replaces the slot with an empty stack.
                // It returns directly, so the known-name update, history and saved message below
                // never run, and a successful clear shows no message.
                if (payload.target().kind() != BoardTarget.Kind.BLOCK
                        || !target.update(ItemStack.EMPTY)) {
                    deny(player, "message.create_afn.invalid_target");
                }
                return;
            }
            case ACL_UPSERT, ACL_REMOVE -> {
                if (!AFNItems.isAuthBoard(target.stack())
                        || !current.canManageAcl(playerId)
                        || current.owner().isEmpty()) {
                    deny(player, "message.create_afn.no_acl_permission");
                    return;
                }
                Optional<ResolvedPlayer> aclPlayer = resolvePlayer(
                        player, payload.value(), current);
                if (aclPlayer.isEmpty() || aclPlayer.get().id().equals(current.owner().get())) {
                    deny(player, "message.create_afn.invalid_player");
                    return;
                }
                // The ACL holds at most 64 entries, but an entry already present can still change
                // level when the list is full. With 64 entries, upserting a new id is refused
                // while upserting an existing id passes.
                if (payload.action() == BoardEditPayload.Action.ACL_UPSERT
                        && !current.acl().containsKey(aclPlayer.get().id())
                        && current.acl().size() >= 64) {
                    deny(player, "message.create_afn.acl_full");
                    return;
                }
                // The writeAccess flag picks WRITE or READ for an upsert and is ignored on
                // removal.
                updated = payload.action() == BoardEditPayload.Action.ACL_REMOVE
                        ? current.withoutAcl(aclPlayer.get().id())
                        : current.withAcl(
                        aclPlayer.get().id(),
                        aclPlayer.get().name(),
                        payload.writeAccess() ? AccessLevel.WRITE : AccessLevel.READ);
            }
            case SET_INSTALLATION_LOCK -> {
                if (!player.mayBuild() || !current.canWrite(playerId)) {
                    deny(player, "message.create_afn.no_write_permission");
                    return;
                }
                // Here writeAccess carries the new lock state, not an access level.
                updated = current.withInstallationLocked(payload.writeAccess());
            }
        }

        // Every action that reaches this point, except the lock toggle, also stores the sender's
        // current profile name on the board.
        if (payload.action() != BoardEditPayload.Action.SET_INSTALLATION_LOCK) {
            updated = updated.withKnownName(playerId, player.getGameProfile().getName());
        }
        ItemStack updatedStack = updated.applyTo(target.stack());
        // The target decides whether the new stack can be stored; if it refuses, nothing is
        // recorded and no confirmation is sent.
        if (!target.update(updatedStack)) {
            deny(player, "message.create_afn.invalid_target");
            return;
        }
        if (settingsToRecord != null) {
            PlayerHistoryRecorder.record(player, settingsToRecord);
        }
        // The bind reply echoes the client's value only when it is non-empty, at most 20
        // characters long, and the client has the optional BoardBoundPayload channel. The stack in
        // the reply is a copy.
        if (payload.action() == BoardEditPayload.Action.BIND
                && !payload.value().isEmpty()
                && payload.value().length() <= 20
                && player.connection.hasChannel(BoardBoundPayload.TYPE)) {
            context.reply(new BoardBoundPayload(
                    payload.target(),
                    payload.value(),
                    updatedStack.copy()));
        }
        player.displayClientMessage(Component.translatable("message.create_afn.saved"), true);
    }

    /**
     * Turns ACL input into an id and a display name. Trimmed text that parses as a UUID always
     * resolves, taking its name from the online player, else the profile cache, else the board's
     * stored ACL name. Other text is treated as a player name and looked up online, then in the
     * profile cache, then matched case-insensitively against non-empty names in the board's ACL;
     * if nothing matches, the result is empty. Example: " abc " with that player offline and
     * uncached but listed in the ACL as "ABC" resolves to that entry's id and stored name.
     */
    private static Optional<ResolvedPlayer> resolvePlayer(
            ServerPlayer sender,
            String input,
            BoardData current) {
        String value = input.trim();
        if (value.isEmpty()) {
            return Optional.empty();
        }
        // UUID.fromString throws IllegalArgumentException for text not in UUID form, which sends
        // the lookup on to the name path below.
        try {
            UUID id = UUID.fromString(value);
            ServerPlayer online = sender.getServer().getPlayerList().getPlayer(id);
            if (online != null) {
                return Optional.of(new ResolvedPlayer(id, online.getGameProfile().getName()));
            }
            Optional<GameProfile> cached = sender.getServer().getProfileCache().get(id);
            if (cached.isPresent()) {
                return Optional.of(new ResolvedPlayer(id, cached.get().getName()));
            }
            return Optional.of(new ResolvedPlayer(id, current.aclName(id)));
        } catch (IllegalArgumentException ignored) {
        }

        ServerPlayer online = sender.getServer().getPlayerList().getPlayerByName(value);
        if (online != null) {
            return Optional.of(new ResolvedPlayer(online.getUUID(), online.getGameProfile().getName()));
        }
        Optional<GameProfile> cached = sender.getServer().getProfileCache().get(value);
        if (cached.isPresent()) {
            return Optional.of(new ResolvedPlayer(cached.get().getId(), cached.get().getName()));
        }
        for (UUID id : current.acl().keySet()) {
            String knownName = current.aclName(id);
            if (!knownName.isEmpty() && knownName.equalsIgnoreCase(value)) {
                return Optional.of(new ResolvedPlayer(id, knownName));
            }
        }
        return Optional.empty();
    }

    /**
     * Passing true shows the message on the action bar instead of in chat.
     */
    private static void deny(ServerPlayer player, String translationKey) {
        player.displayClientMessage(Component.translatable(translationKey), true);
    }

    /**
     * Edits draw from their own map, so opening boards does not use up the edit allowance.
     */
    private static boolean takeEditBudget(ServerPlayer player) {
        return takeBudget(player, EDIT_BUDGETS, MAX_EDITS_PER_SECOND);
    }

    // Per-player counter over a fixed 20-tick window.
    private static boolean takeBudget(
            ServerPlayer player,
            Map<ServerPlayer, EditBudget> budgets,
            int maximum) {
        // A new window starts when the player has no entry, when 20 or more ticks have passed, or
        // when the level time is earlier than the window start. Example: with a maximum of 8 and a
        // window opened at tick 100, eight calls between ticks 100 and 119 succeed and any further
        // call fails; the first call at tick 120 opens a new window with count 1.
        long now = player.serverLevel().getGameTime();
        // Holding the map's own lock makes the get and the put that follows one step, so two
        // concurrent calls for one player cannot both read the same count.
        synchronized (budgets) {
            EditBudget budget = budgets.get(player);
            if (budget == null || now < budget.windowStart() || now - budget.windowStart() >= 20L) {
                budgets.put(player, new EditBudget(now, 1));
                return true;
            }
            if (budget.count() >= maximum) {
                return false;
            }
            budgets.put(player, new EditBudget(budget.windowStart(), budget.count() + 1));
            return true;
        }
    }

    /**
     * Holds one player's window: the tick it began and how many calls it has allowed so far. Each
     * update puts a new record instead of changing the old one.
     */
    private record EditBudget(long windowStart, int count) {
    }

    /**
     * The id paired with a display name, which may come from the board's ACL when the server knows
     * no profile for that id.
     */
    private record ResolvedPlayer(UUID id, String name) {
    }
}

/*
 * Serves the server side of an ACL editor for auth boards, plus the handlers for the replies sent
 * back to the client. A directory request checks the player's rights on the resolved board, builds
 * a sorted list of candidate players and returns one page of up to five rows, each carrying a
 * random handle; that page is stored as the player's DirectorySession. A later selection must
 * match that session's request id and target and name one of its handles; it is then applied to
 * the board's ACL and answered with the same page refreshed. Remote clears take a separate path
 * open only to the board's owner. All three server-bound requests draw from one per-player rate
 * budget.
 */
package com.daltedex.network.acl;

import com.daltedex.AFNItems;
import com.daltedex.client.acl.ClientAclDirectoryCache;
import com.daltedex.data.BoardData;
import com.daltedex.network.BoardTarget;
import com.daltedex.network.BoardTargetResolver;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.TerminalSecurity;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class AFNAclPackets {
    /**
     * Calls allowed per player in each 20-tick window of takeBudget, shared by directory,
     * selection and remote-clear requests.
     */
    private static final int MAX_OPERATIONS_PER_SECOND = 8;
    /**
     * Upper bound on candidates per directory, enforced both while collecting and after sorting.
     */
    private static final int MAX_DIRECTORY_ENTRIES = 1_000;
    /**
     * Caps how many parsed player data file ids are looked up per directory build.
     */
    private static final int MAX_PLAYERDATA_FILES = 4_096;
    /**
     * A candidate list younger than this many game ticks is reused by replyDirectory instead of
     * being rebuilt.
     */
    private static final long DIRECTORY_REFRESH_TICKS = 40L;
    /**
     * Handles stay valid for 30 seconds of System.nanoTime after a page is sent.
     */
    private static final long HANDLE_TTL_NANOS = 30_000_000_000L;

    /**
     * Weak keys let entries for discarded player objects be dropped. Compound read-then-write
     * steps still lock the map explicitly, because the synchronized wrapper only guards single
     * calls.
     */
    private static final Map<ServerPlayer, OperationBudget> OPERATION_BUDGETS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * At most one open directory session per player; each new page replaces the previous one and
     * invalidates its handles.
     */
    private static final Map<ServerPlayer, DirectorySession> DIRECTORY_SESSIONS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private AFNAclPackets() {
    }

    /**
     * Registers three client-to-server requests and two server-to-client replies under one
     * registrar version string. Both reply types are handed to ClientAclDirectoryCache.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        var registrar = event.registrar("6");
        registrar.playToServer(AclDirectoryRequestPayload.TYPE,
                AclDirectoryRequestPayload.STREAM_CODEC, AFNAclPackets::handleDirectoryRequest);
        registrar.playToServer(AclSelectionPayload.TYPE,
                AclSelectionPayload.STREAM_CODEC, AFNAclPackets::handleSelection);
        registrar.playToServer(RemoteClearPayload.TYPE,
                RemoteClearPayload.STREAM_CODEC, AFNAclPackets::handleRemoteClear);
        registrar.playToClient(AclDirectorySnapshotPayload.TYPE,
                AclDirectorySnapshotPayload.STREAM_CODEC, AFNAclPackets::handleSnapshot);
        registrar.playToClient(RemoteClearResultPayload.TYPE,
                RemoteClearResultPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        ClientAclDirectoryCache.acceptRemoteClear(payload)));
    }

    /**
     * Every rejection still answers with an empty snapshot carrying the request id, so the client
     * can match the reply to its request.
     */
    private static void handleDirectoryRequest(
            AclDirectoryRequestPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        if (player.isSpectator()) {
            replyEmpty(context, payload.requestId(), AclDirectorySnapshotPayload.Result.DENIED);
            return;
        }
        // The budget is taken before the board is resolved, so invalid targets still count against
        // the rate limit.
        if (!takeBudget(player)) {
            replyEmpty(context, payload.requestId(), AclDirectorySnapshotPayload.Result.RATE_LIMITED);
            return;
        }
        var resolved = BoardTargetResolver.resolve(player, payload.target());
        if (resolved == null || !AFNItems.isAuthBoard(resolved.stack())) {
            replyEmpty(context, payload.requestId(), AclDirectorySnapshotPayload.Result.INVALID_TARGET);
            return;
        }
        var data = BoardData.from(resolved.stack());
        // An ownerless board is denied here, which lets replyDirectory call orElseThrow on the
        // owner. Linked terminals and open menus must also allow writing.
        if (data.owner().isEmpty()
                || !data.canManageAcl(player.getUUID())
                || resolved.link() != null
                    && !TerminalSecurity.canWriteTerminal(resolved.link(), player.getUUID())
                || resolved.menu() != null && !resolved.menu().canWrite()) {
            replyEmpty(context, payload.requestId(), AclDirectorySnapshotPayload.Result.DENIED);
            return;
        }
        replyDirectory(context, player, payload.requestId(), payload.target(),
                payload.offset(), data, AclDirectorySnapshotPayload.Result.OK);
    }

    /**
     * Applies one permission change to the player behind a handle from the current page, then
     * re-sends that page without re-sorting it.
     */
    private static void handleSelection(
            AclSelectionPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        if (player.isSpectator()) {
            replyEmpty(context, payload.requestId(), AclDirectorySnapshotPayload.Result.DENIED);
            return;
        }
        if (!takeBudget(player)) {
            replyEmpty(context, payload.requestId(), AclDirectorySnapshotPayload.Result.RATE_LIMITED);
            return;
        }
        Selection selection;
        DirectorySession session;
        // Checking and removing the session happen under one lock, so each handle can be used only
        // once. If a later check fails, no session remains and the client must request the
        // directory again.
        synchronized (DIRECTORY_SESSIONS) {
            session = DIRECTORY_SESSIONS.get(player);
            if (session == null
                    || session.expired()
                    || session.requestId() != payload.directoryRequestId()
                    || !session.target().equals(payload.target())) {
                replyEmpty(context, payload.requestId(), AclDirectorySnapshotPayload.Result.STALE_HANDLE);
                return;
            }
            selection = session.selection(payload.handle());
            if (selection == null) {
                replyEmpty(context, payload.requestId(), AclDirectorySnapshotPayload.Result.STALE_HANDLE);
                return;
            }
            DIRECTORY_SESSIONS.remove(player);
        }
        var resolved = BoardTargetResolver.resolve(player, payload.target());
        if (resolved == null || !AFNItems.isAuthBoard(resolved.stack())) {
            replyEmpty(context, payload.requestId(), AclDirectorySnapshotPayload.Result.INVALID_TARGET);
            return;
        }
        var data = BoardData.from(resolved.stack());
        // The board owner must still equal the owner recorded when the page was built, the owner
        // can never be given an entry, and installation-locked boards reject edits.
        if (data.owner().isEmpty()
                || !data.canManageAcl(player.getUUID())
                || data.installationLocked()
                || !data.owner().get().equals(session.owner())
                || selection.playerId().equals(data.owner().get())
                || resolved.link() != null
                    && !TerminalSecurity.canWriteTerminal(resolved.link(), player.getUUID())
                || resolved.menu() != null && !resolved.menu().canWrite()) {
            replyEmpty(context, payload.requestId(), AclDirectorySnapshotPayload.Result.DENIED);
            return;
        }
        BoardData updated;
        // NONE removes the entry; any other permission adds or overwrites it.
        if (payload.permission() == AclPermission.NONE) {
            updated = data.withoutAcl(selection.playerId());
        } else {
            // Existing entries can still be changed when the ACL holds 64 players; only adding a
            // 65th is refused, and the page is re-sent with ACL_FULL.
            if (!data.acl().containsKey(selection.playerId())
                    && data.acl().size() >= 64) {
                replyDirectoryPreservingOrder(context, player, payload.requestId(),
                        payload.target(), session, data, AclDirectorySnapshotPayload.Result.ACL_FULL);
                return;
            }
            // The name comes from the live or cached profile first, then from the name on the
            // page, and last from the name already stored in the ACL.
            var profileName = currentProfileName(player.getServer(), selection.playerId())
                    .orElseGet(() -> selection.name().isEmpty()
                            ? data.aclName(selection.playerId())
                            : selection.name());
            updated = data.withAcl(selection.playerId(), profileName,
                    payload.permission().toAccessLevel());
        }
        // If writing the updated stack back fails, the reply is INVALID_TARGET and no success
        // message is shown.
        if (!resolved.update(updated.applyTo(resolved.stack()))) {
            replyEmpty(context, payload.requestId(), AclDirectorySnapshotPayload.Result.INVALID_TARGET);
            return;
        }
        player.displayClientMessage(Component.translatable("message.create_afn.saved"), true);
        replyDirectoryPreservingOrder(context, player, payload.requestId(), payload.target(),
                session, updated, AclDirectorySnapshotPayload.Result.OK);
    }

    private static void handleSnapshot(
            AclDirectorySnapshotPayload payload, IPayloadContext context) {
        ClientAclDirectoryCache.accept(payload);
    }

    private static void handleRemoteClear(
            RemoteClearPayload payload, IPayloadContext context) {
        // Unlike the other two server-bound handlers, this one does its work inside enqueueWork.
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        context.enqueueWork(() -> {
        RemoteClearResultPayload.Result result;
        // Stays 0 unless the clear succeeds, so every non-OK reply reports zero removals.
        int removed = 0;
        if (player.isSpectator()) {
            result = RemoteClearResultPayload.Result.DENIED;
        } else if (!takeBudget(player)) {
            result = RemoteClearResultPayload.Result.RATE_LIMITED;
        } else {
            var resolved = BoardTargetResolver.resolve(player, payload.target());
            if (resolved == null || !AFNItems.isAuthBoard(resolved.stack())) {
                result = RemoteClearResultPayload.Result.INVALID_TARGET;
            } else {
                var data = BoardData.from(resolved.stack());
                var owner = data.owner().orElse(null);
                // Only the owner stored on this board may clear its remote entries.
                if (owner == null || !owner.equals(player.getUUID())
                        || !data.canManageAcl(player.getUUID())
                        || resolved.link() != null
                            && !TerminalSecurity.canWriteTerminal(resolved.link(), player.getUUID())
                        || resolved.menu() != null && !resolved.menu().canWrite()) {
                    result = RemoteClearResultPayload.Result.DENIED;
                } else {
                    // A return of -1 means failure; any other value is the number of entries
                    // removed.
                    int clearResult = AFNRemoteWakeService.clearOwner(player.getServer(), owner);
                    if (clearResult == -1) {
                        result = RemoteClearResultPayload.Result.FAILED;
                    } else {
                        removed = clearResult;
                        result = RemoteClearResultPayload.Result.OK;
                        // A count of 1 picks the singular message key; 0 and larger counts use the
                        // plural key.
                        player.displayClientMessage(Component.translatable(
                                removed == 1
                                        ? "message.create_afn.acl.remote_clear.one"
                                        : "message.create_afn.acl.remote_clear.many",
                                removed), true);
                    }
                }
            }
        }
        // The OK case was already reported with a count above, so only failures show a generic
        // action-bar message here.
        if (result != RemoteClearResultPayload.Result.OK) {
            String key = switch (result) {
                case INVALID_TARGET -> "message.create_afn.invalid_target";
                case DENIED -> "message.create_afn.no_acl_permission";
                case RATE_LIMITED -> "message.create_afn.rate_limited";
                case FAILED -> "message.create_afn.acl.remote_clear.failed";
                case OK -> "message.create_afn.saved";
            };
            player.displayClientMessage(Component.translatable(key), true);
        }
        // A reply is sent on every path, including denials and rate limits.
        context.reply(new RemoteClearResultPayload(payload.requestId(), result, removed));
        });
    }

    /**
     * Builds one page of at most five rows and replaces the player's session with it. Callers must
     * have confirmed the board has an owner.
     */
    private static void replyDirectory(
            IPayloadContext context,
            ServerPlayer player,
            long requestId,
            BoardTarget target,
            int requestedOffset,
            BoardData data,
            AclDirectorySnapshotPayload.Result result) {
        long now = player.serverLevel().getGameTime();
        DirectorySession previous;
        synchronized (DIRECTORY_SESSIONS) {
            previous = DIRECTORY_SESSIONS.get(player);
        }
        // Candidates are reused only for the same target and owner, within 40 ticks of collection.
        // The now >= tick check makes a game clock that went backwards force a rebuild.
        boolean reuseCandidates = previous != null
                && !previous.expired()
                && previous.target().equals(target)
                && data.owner().orElseThrow().equals(previous.owner())
                && now >= previous.candidatesTick()
                && now - previous.candidatesTick() < DIRECTORY_REFRESH_TICKS;
        List<Candidate> candidates = reuseCandidates
                ? previous.candidates()
                : collectCandidates(player.getServer(), data);
        long candidatesTick = reuseCandidates ? previous.candidatesTick() : now;
        int totalEntries = candidates.size();
        // The requested offset is clamped to the range 0 to maximumOffset(totalEntries). With 12
        // entries and offset 10, rows 10 and 11 are sent.
        int offset = Math.max(0, Math.min(requestedOffset,
                AclDirectorySnapshotPayload.maximumOffset(totalEntries)));
        int start = offset;
        int end = Math.min(totalEntries, start + 5);
        List<AclDirectorySnapshotPayload.Row> rows = new ArrayList<>(Math.max(0, end - start));
        Map<Long, Selection> selectionsByHandle = new LinkedHashMap<>();
        List<Selection> orderedSelections = new ArrayList<>(Math.max(0, end - start));
        for (int index = start; index < end; index++) {
            Candidate candidate = candidates.get(index);
            // Handles are random 64-bit values, unique within this page only, so a handle cannot
            // be guessed from row position.
            long handle = nextHandle(selectionsByHandle);
            AclPermission permission = AclPermission.from(
                    data.acl().get(candidate.playerId()));
            rows.add(new AclDirectorySnapshotPayload.Row(
                    handle, candidate.name(), permission, candidate.online()));
            Selection selection = new Selection(handle, candidate.playerId(),
                    candidate.name(), candidate.online());
            selectionsByHandle.put(handle, selection);
            orderedSelections.add(selection);
        }
        // The full candidate list and its tick are kept so that the next page within 40 ticks
        // reuses the same order and offsets.
        var session = new DirectorySession(requestId, target, data.owner().orElseThrow(), offset,
                totalEntries,
                System.nanoTime() + HANDLE_TTL_NANOS, List.copyOf(orderedSelections),
                candidatesTick, candidates);
        synchronized (DIRECTORY_SESSIONS) {
            DIRECTORY_SESSIONS.put(player, session);
        }
        context.reply(new AclDirectorySnapshotPayload(requestId, result, offset, totalEntries, rows));
    }

    /**
     * Re-sends the rows of a previous page in the same order, with fresh handles, current online
     * status and permissions read from the given board data. The candidate list, offset and total
     * are carried over unchanged, so after an edit the rows do not jump to new sort positions.
     */
    private static void replyDirectoryPreservingOrder(
            IPayloadContext context,
            ServerPlayer player,
            long requestId,
            BoardTarget target,
            DirectorySession previous,
            BoardData data,
            AclDirectorySnapshotPayload.Result result) {
        Map<Long, Selection> selectionsByHandle = new LinkedHashMap<>();
        List<Selection> orderedSelections = new ArrayList<>(previous.selections().size());
        List<AclDirectorySnapshotPayload.Row> rows = new ArrayList<>(previous.selections().size());
        for (Selection previousSelection : previous.selections()) {
            long handle = nextHandle(selectionsByHandle);
            boolean online = player.getServer().getPlayerList()
                    .getPlayer(previousSelection.playerId()) != null;
            Selection selection = new Selection(handle, previousSelection.playerId(),
                    previousSelection.name(), online);
            selectionsByHandle.put(handle, selection);
            orderedSelections.add(selection);
            rows.add(new AclDirectorySnapshotPayload.Row(handle, previousSelection.name(),
                    AclPermission.from(data.acl().get(previousSelection.playerId())), online));
        }
        var session = new DirectorySession(requestId, target, data.owner().orElseThrow(),
                previous.offset(), previous.totalEntries(),
                System.nanoTime() + HANDLE_TTL_NANOS, List.copyOf(orderedSelections),
                previous.candidatesTick(), previous.candidates());
        synchronized (DIRECTORY_SESSIONS) {
            DIRECTORY_SESSIONS.put(player, session);
        }
        context.reply(new AclDirectorySnapshotPayload(
                requestId, result, previous.offset(), previous.totalEntries(), rows));
    }

    private static void replyEmpty(
            IPayloadContext context,
            long requestId,
            AclDirectorySnapshotPayload.Result result) {
        context.reply(new AclDirectorySnapshotPayload(requestId, result, 0, 0, List.of()));
    }

    /**
     * Merges three sources into one map keyed by player id: ACL entries first, then online
     * players, then offline players. Name priorities 0, 1 and 2 decide whose name wins for the
     * same player.
     */
    private static List<Candidate> collectCandidates(MinecraftServer server, BoardData data) {
        Map<UUID, Candidate> candidates = new LinkedHashMap<>();
        UUID owner = data.owner().orElse(null);
        // Existing ACL entries are always listed, even when their name is unknown.
        for (UUID playerId : data.acl().keySet()) {
            putCandidate(candidates, owner, playerId, data.aclName(playerId), false, 0, true);
        }
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            GameProfile profile = online.getGameProfile();
            putCandidate(candidates, owner, profile.getId(), profile.getName(), true, 2, false);
        }
        // Offline players are found through their player data files and named
        // via the profile cache.
        GameProfileCache profiles = server.getProfileCache();
        // Each file in the player data folder whose name before ".dat" parses as a UUID yields one
        // player id. The name comes only from the profile cache, so ids the cache does not know
        // are skipped.
        if (profiles != null) {
            Path playerData = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
            try (Stream<Path> files = Files.list(playerData)) {
                files.map(path -> path.getFileName().toString())
                        .filter(name -> name.endsWith(".dat"))
                        .map(name -> parsePlayerDataId(name.substring(0, name.length() - 4)))
                        .flatMap(Optional::stream)
                        .limit(MAX_PLAYERDATA_FILES)
                        .takeWhile(ignored -> candidates.size() < MAX_DIRECTORY_ENTRIES)
                        .forEach(playerId -> profiles.get(playerId).ifPresent(profile ->
                                putCandidate(candidates, owner, profile.getId(), profile.getName(),
                                        false, 1, false)));
            } catch (IOException ignored) {
                // Offline entries are optional; a listing failure leaves only
                // ACL and online players.
            }
        }
        List<Candidate> result = new ArrayList<>(candidates.values());
        result.sort(Comparator
                .comparingInt((Candidate candidate) ->
                        data.acl().containsKey(candidate.playerId()) ? 0 : 1)
                .thenComparingInt(candidate -> candidate.online() ? 0 : 1)
                .thenComparing(candidate -> candidate.name().isEmpty()
                        ? "\uFFFF" : candidate.name().toLowerCase(Locale.ROOT))
                .thenComparing(candidate -> candidate.playerId().toString()));
        if (result.size() > MAX_DIRECTORY_ENTRIES) {
            return List.copyOf(result.subList(0, MAX_DIRECTORY_ENTRIES));
        }
        return List.copyOf(result);
    }

    /**
     * Adds a candidate or merges it with an existing one; the owner and null ids are never listed.
     * A non-empty name replaces the stored one when the stored name is empty or the new priority
     * is at least as high. For example, ACL "Old" (priority 0), then online "New" (2), then cached
     * "Cache" (1) keeps "New", and online stays true once any source sets it.
     */
    private static void putCandidate(
            Map<UUID, Candidate> candidates,
            UUID owner,
            UUID playerId,
            String name,
            boolean online,
            int namePriority,
            boolean allowUnnamed) {
        if (playerId == null || playerId.equals(owner)) return;
        String cleaned = cleanName(name);
        if (cleaned.isEmpty() && !allowUnnamed) return;
        Candidate existing = candidates.get(playerId);
        if (existing == null) {
            // New players are dropped once 1000 are held, but players already present can still be
            // merged.
            if (candidates.size() < MAX_DIRECTORY_ENTRIES) {
                candidates.put(playerId, new Candidate(playerId, cleaned, online, namePriority));
            }
            return;
        }
        String selectedName = existing.name();
        int selectedPriority = existing.namePriority();
        if (!cleaned.isEmpty() && (selectedName.isEmpty() || namePriority >= selectedPriority)) {
            selectedName = cleaned;
            selectedPriority = namePriority;
        }
        candidates.put(playerId, new Candidate(playerId, selectedName,
                existing.online() || online, selectedPriority));
    }

    /**
     * Player data files whose names are not UUIDs become empty results and are filtered out.
     */
    private static Optional<UUID> parsePlayerDataId(String value) {
        try {
            return Optional.of(UUID.fromString(value));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Prefers the online player's profile name and falls back to the profile cache. Names that are
     * blank after cleaning count as absent.
     */
    private static Optional<String> currentProfileName(MinecraftServer server, UUID playerId) {
        ServerPlayer online = server.getPlayerList().getPlayer(playerId);
        if (online != null) {
            String name = cleanName(online.getGameProfile().getName());
            if (!name.isEmpty()) return Optional.of(name);
        }
        GameProfileCache profiles = server.getProfileCache();
        if (profiles == null) return Optional.empty();
        return profiles.get(playerId)
                .map(GameProfile::getName)
                .map(AFNAclPackets::cleanName)
                .filter(name -> !name.isEmpty());
    }

    /**
     * Trims the value, removes ISO control characters and keeps at most 64 characters; null
     * becomes the empty string.
     */
    private static String cleanName(String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        StringBuilder result = new StringBuilder(64);
        for (int i = 0; i < trimmed.length()
                && result.length() < 64; i++) {
            char character = trimmed.charAt(i);
            if (!Character.isISOControl(character)) {
                result.append(character);
            }
        }
        return result.toString();
    }

    /**
     * Draws again on the rare collision, so every handle on one page is distinct.
     */
    private static long nextHandle(Map<Long, Selection> selections) {
        long handle;
        do {
            handle = ThreadLocalRandom.current().nextLong();
        } while (selections.containsKey(handle));
        return handle;
    }

    /**
     * Fixed-window limiter. A call at tick 100 opens a window with count 1; calls through tick 119
     * raise it to 8, and a ninth returns false. At tick 120, or if game time goes backwards, a new
     * window opens.
     */
    private static boolean takeBudget(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        synchronized (OPERATION_BUDGETS) {
            OperationBudget budget = OPERATION_BUDGETS.get(player);
            if (budget == null || now < budget.windowStart()
                    || now - budget.windowStart() >= 20L) {
                OPERATION_BUDGETS.put(player, new OperationBudget(now, 1));
                return true;
            }
            if (budget.count() >= MAX_OPERATIONS_PER_SECOND) {
                return false;
            }
            OPERATION_BUDGETS.put(player,
                    new OperationBudget(budget.windowStart(), budget.count() + 1));
            return true;
        }
    }

    /**
     * namePriority records which source supplied the current name, so putCandidate can decide
     * whether a later source may overwrite it.
     */
    private record Candidate(UUID playerId, String name, boolean online, int namePriority) {
    }

    private record Selection(long handle, UUID playerId, String name, boolean online) {
    }

    /**
     * One sent page: the handles it issued, the owner and target it was built for, and the
     * candidate list reused for the next 40 ticks.
     */
    private record DirectorySession(
            long requestId,
            BoardTarget target,
            UUID owner,
            int offset,
            int totalEntries,
            long expiresAtNanos,
            List<Selection> selections,
            long candidatesTick,
            List<Candidate> candidates) {

        /**
         * Compares by difference rather than directly, the form that stays correct if
         * System.nanoTime wraps around.
         */
        boolean expired() {
            return System.nanoTime() - expiresAtNanos >= 0L;
        }

        Selection selection(long handle) {
            for (Selection selection : selections) {
                if (selection.handle() == handle) return selection;
            }
            return null;
        }
    }

    private record OperationBudget(long windowStart, int count) {
    }
}

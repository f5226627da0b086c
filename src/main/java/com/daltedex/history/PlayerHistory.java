/*
 * Keeps a per-player list of frequency paths, newest first, as an immutable value where every
 * change returns a new instance with a bumped revision. Settings are reduced to their
 * literal-address paths by historyPaths. Each mutator first runs normalizedPaths, so the stored
 * list holds one path per entry with no path repeated, before it adds, evicts or removes. New ids
 * come from nextId through findAvailableId, which skips ids in use and wraps. When nothing
 * changes, mutators return the normalized base, which is this instance if normalization changed
 * nothing, so callers can detect a no-op by reference.
 */
package com.daltedex.history;

import com.daltedex.data.BoardSettings;
import com.daltedex.data.FrequencyAlias;
import com.daltedex.data.FrequencyMatchMode;
import com.daltedex.network.FrequencyExpression;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Immutable, bounded per-player frequency-history document.
 *
 * <p>Each stored entry represents exactly one canonical frequency path. Board history
 * additions deduplicate separated paths against the whole player history so shadowed
 * or duplicated paths are not stored.</p>
 */
public record PlayerHistory(
        int schemaVersion,
        long revision,
        long nextId,
        List<HistoryEntry> entries
) {
    /**
     * Highest schema version accepted by the codec and constructor; any normalized or modified
     * document is rewritten with this version.
     */
    public static final int CURRENT_SCHEMA_VERSION = 3;
    /**
     * Cap on stored entries, enforced by the codec list bound, the constructor, withAdded (which
     * fails) and withRecorded (which evicts); it also bounds the id search in findAvailableId.
     */
    public static final int MAX_ENTRIES = 64;

    /**
     * Starting document: no entries, revision 0, and ids allocated from 1 because ids must be
     * positive.
     */
    public static final PlayerHistory EMPTY = new PlayerHistory(
            CURRENT_SCHEMA_VERSION,
            0L,
            1L,
            List.of()
    );

    /**
     * Missing fields decode to the same values as EMPTY, so an absent schema_version is read as
     * current; a list longer than MAX_ENTRIES or a version outside 1 to CURRENT_SCHEMA_VERSION
     * fails decoding, and the constructor then checks id uniqueness.
     */
    public static final Codec<PlayerHistory> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.intRange(1, CURRENT_SCHEMA_VERSION)
                            .optionalFieldOf("schema_version", CURRENT_SCHEMA_VERSION)
                            .forGetter(PlayerHistory::schemaVersion),
                    Codec.LONG.optionalFieldOf("revision", 0L)
                            .forGetter(PlayerHistory::revision),
                    Codec.LONG.optionalFieldOf("next_id", 1L)
                            .forGetter(PlayerHistory::nextId),
                    HistoryEntry.CODEC.listOf(0, MAX_ENTRIES)
                            .optionalFieldOf("entries", List.of())
                            .forGetter(PlayerHistory::entries)
            ).apply(instance, PlayerHistory::new)
    );

    public PlayerHistory {
        if (schemaVersion < 1 || schemaVersion > CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported history schema version: " + schemaVersion);
        }
        if (revision < 0) throw new IllegalArgumentException("History revision must not be negative");
        if (nextId <= 0) throw new IllegalArgumentException("Next history id must be positive");
        // A null list becomes empty, and the copy is unmodifiable, so withRecorded must copy it
        // before evicting.
        entries = List.copyOf(entries == null ? List.of() : entries);
        if (entries.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException(
                    "History contains more than " + MAX_ENTRIES + " entries"
            );
        }
        // Ids identify entries for contains and without, so two entries sharing one id are
        // rejected.
        Set<Long> ids = new HashSet<>();
        for (HistoryEntry entry : entries) {
            if (entry == null || !ids.add(entry.id())) {
                throw new IllegalArgumentException("History entries must be non-null and have unique ids");
            }
        }
    }

    public boolean contains(long entryId) {
        return entries.stream().anyMatch(entry -> entry.id() == entryId);
    }

    /**
     * Returns the ordered, de-duplicated literal addresses of a settings row: the main frequency
     * first, then each alias value, skipping values FrequencyExpression does not accept as literal
     * addresses; invalid settings yield an empty list rather than an error.
     */
    public static List<String> historyPaths(BoardSettings settings) {
        BoardSettings.Validation validation = BoardSettings.validate(settings);
        if (!validation.valid()) return List.of();

        LinkedHashSet<String> paths = new LinkedHashSet<>();
        // Paths are read from the settings returned by validation, not from the input object.
        BoardSettings normalized = validation.settings();
        if (FrequencyExpression.isLiteralAddress(normalized.frequency())) {
            paths.add(normalized.frequency());
        }
        for (FrequencyAlias alias : normalized.aliases()) {
            if (FrequencyExpression.isLiteralAddress(alias.value())) {
                paths.add(alias.value());
            }
        }
        return List.copyOf(paths);
    }

    /**
     * False for settings with no literal paths, so an empty request never counts as already
     * recorded.
     */
    public boolean containsSettings(BoardSettings settings) {
        List<String> requested = historyPaths(settings);
        if (requested.isEmpty()) return false;
        Set<String> existing = storedPaths();
        return requested.stream().allMatch(existing::contains);
    }

    public int missingPathCount(BoardSettings settings) {
        List<String> requested = historyPaths(settings);
        if (requested.isEmpty()) return 0;
        Set<String> existing = storedPaths();
        int missing = 0;
        for (String path : requested) {
            if (!existing.contains(path)) missing++;
        }
        return missing;
    }

    /**
     * Strictly adds each previously absent canonical path in request order.
     */
    public PlayerHistory withAdded(BoardSettings settings, long createdAt) {
        BoardSettings.Validation validation = BoardSettings.validate(settings);
        List<String> requested = validation.valid()
                ? historyPaths(validation.settings())
                : List.of();
        if (!validation.valid() || requested.isEmpty()) {
            throw new IllegalArgumentException("Invalid history settings: " + validation.error());
        }

        // Working on the normalized document means existing holds exactly one path per entry, so
        // the capacity check below counts entries and paths alike.
        PlayerHistory base = normalizedPaths();
        Set<String> existing = base.storedPaths();
        // existing::add both tests and records each path, so the filter keeps only paths absent
        // from history, in request order.
        List<String> missing = requested.stream()
                .filter(existing::add)
                .toList();
        // This may be a normalized copy rather than this instance when normalization changed the
        // stored list.
        if (missing.isEmpty()) return base;
        // Unlike withRecorded, this method never evicts; for example, 63 stored entries plus 2
        // missing paths throws.
        if (base.entries.size() + missing.size() > MAX_ENTRIES) {
            throw new IllegalStateException("History is full");
        }

        Set<Long> usedIds = base.entryIds();
        // Each assigned id is marked used and the next search starts one past it: with nextId 5
        // and id 6 taken, two paths get 5 and 7, and nextId becomes 8.
        long candidate = findAvailableId(base.nextId, usedIds);
        List<HistoryEntry> additions = new ArrayList<>(missing.size());
        for (String path : missing) {
            long assignedId = candidate;
            usedIds.add(assignedId);
            additions.add(new HistoryEntry(
                    assignedId, pathSettings(path), createdAt
            ));
            candidate = findAvailableId(incrementId(assignedId), usedIds);
        }

        List<HistoryEntry> updated = new ArrayList<>(base.entries.size() + additions.size());
        // New entries go before existing ones, keeping the list newest first; withRecorded relies
        // on this order to evict from the end.
        updated.addAll(additions);
        updated.addAll(base.entries);
        return new PlayerHistory(
                CURRENT_SCHEMA_VERSION,
                incrementRevision(base.revision),
                candidate,
                updated
        );
    }

    /**
     * Inserts missing paths at the front and, when full, evicts the oldest entries
     * whose path is not among the requested ones.
     */
    public PlayerHistory withRecorded(BoardSettings settings, long createdAt) {
        BoardSettings.Validation validation = BoardSettings.validate(settings);
        if (!validation.valid()) {
            throw new IllegalArgumentException("Invalid history settings: " + validation.error());
        }
        PlayerHistory base = normalizedPaths();
        List<String> requested = historyPaths(validation.settings());
        // Unlike withAdded, settings with no literal paths are a no-op rather than an error.
        if (requested.isEmpty()) return base;
        Set<String> existing = base.storedPaths();
        List<String> missing = requested.stream()
                .filter(existing::add)
                .toList();
        if (missing.isEmpty()) return base;

        // Number of entries to drop so the result fits: 64 stored entries and 3 missing paths
        // gives 3.
        int evictionCount = Math.max(
                0, base.entries.size() + missing.size() - MAX_ENTRIES
        );
        // Entries whose path is in the current request are never evicted, so recording cannot drop
        // a path it is about to treat as present.
        Set<String> protectedPaths = Set.copyOf(requested);
        List<HistoryEntry> retained = new ArrayList<>(base.entries);
        // Walks back from the end, where the oldest entries are, so removing by index leaves the
        // indices still to visit valid.
        for (int index = retained.size() - 1; index >= 0 && evictionCount > 0; index--) {
            if (!protectedPaths.contains(retained.get(index).primaryFrequency())) {
                retained.remove(index);
                evictionCount--;
            }
        }
        // Reached only when every remaining entry is protected; the document is left unchanged.
        if (evictionCount > 0) {
            throw new IllegalStateException("Could not make room in history");
        }

        // Ids are collected from retained entries only, so ids of entries evicted just above may
        // be handed out again here.
        Set<Long> usedIds = new HashSet<>();
        for (HistoryEntry entry : retained) usedIds.add(entry.id());
        long candidate = findAvailableId(base.nextId, usedIds);
        List<HistoryEntry> additions = new ArrayList<>(missing.size());
        for (String path : missing) {
            long assignedId = candidate;
            usedIds.add(assignedId);
            additions.add(new HistoryEntry(
                    assignedId, pathSettings(path), createdAt
            ));
            candidate = findAvailableId(incrementId(assignedId), usedIds);
        }

        List<HistoryEntry> updated = new ArrayList<>(retained.size() + additions.size());
        updated.addAll(additions);
        updated.addAll(retained);
        return new PlayerHistory(
                CURRENT_SCHEMA_VERSION,
                incrementRevision(base.revision),
                candidate,
                updated
        );
    }

    /**
     * Enforces canonical path uniqueness by discarding shadowed entries and keeping the most
     * recent row for each path. Returns this instance only when the document is already canonical.
     */
    public PlayerHistory normalizedPaths() {
        List<HistoryEntry> normalized = new ArrayList<>();
        Set<String> seenPaths = new LinkedHashSet<>();
        // All original ids are reserved, so an id allocated for a split-off path cannot collide
        // with an entry that appears later in the list.
        Set<Long> reservedIds = entryIds();
        Set<Long> usedIds = new HashSet<>();
        long candidate = nextId;
        // An older schema version alone forces a rewrite even when the entries are already
        // canonical.
        boolean changed = schemaVersion != CURRENT_SCHEMA_VERSION;
        entriesLoop:
        for (HistoryEntry entry : entries) {
            boolean retainedOriginalId = false;
            // An entry holding several paths is split into one entry per path, scanning newest
            // first so the first occurrence of a path wins and later ones are dropped.
            List<String> paths = historyPaths(entry.settings());
            if (paths.isEmpty()) {
                changed = true;
                continue;
            }
            for (String path : paths) {
                if (!seenPaths.add(path)) {
                    changed = true;
                    continue;
                }
                // Stops once MAX_ENTRIES rows are kept, since splitting can produce more rows than
                // the input had.
                if (normalized.size() >= MAX_ENTRIES) {
                    changed = true;
                    break entriesLoop;
                }
                long id;
                // The first kept path of an entry keeps the entry's id; each further path gets a
                // fresh id, so entry 4 holding paths p and q becomes id 4 for p and a new id for
                // q.
                if (!retainedOriginalId && usedIds.add(entry.id())) {
                    id = entry.id();
                    retainedOriginalId = true;
                } else {
                    Set<Long> unavailable = new HashSet<>(reservedIds);
                    unavailable.addAll(usedIds);
                    id = findAvailableId(candidate, unavailable);
                    usedIds.add(id);
                    candidate = incrementId(id);
                    changed = true;
                }
                BoardSettings pathSettings = pathSettings(path);
                // The original record is reused when its id and single-path settings already
                // match, which lets the equality check below see no change.
                if (id == entry.id() && entry.settings().equals(pathSettings)) {
                    normalized.add(entry);
                } else {
                    normalized.add(new HistoryEntry(id, pathSettings, entry.createdAt()));
                    changed = true;
                }
            }
        }
        if (!changed && normalized.equals(entries)) return this;
        // Moves nextId past any ids allocated while splitting.
        long normalizedNextId = findAvailableId(candidate, usedIds);
        return new PlayerHistory(
                CURRENT_SCHEMA_VERSION,
                incrementRevision(revision),
                normalizedNextId,
                normalized
        );
    }

    public PlayerHistory without(long entryId) {
        PlayerHistory base = normalizedPaths();
        // Removing an absent id returns the normalized base without a revision bump; nextId is
        // kept either way.
        if (!base.contains(entryId)) return base;
        List<HistoryEntry> updated = base.entries.stream()
                .filter(entry -> entry.id() != entryId)
                .toList();
        return new PlayerHistory(
                CURRENT_SCHEMA_VERSION,
                incrementRevision(base.revision),
                base.nextId,
                updated
        );
    }

    /**
     * Counts entries of the normalized document whose path equals or lies under the given path; a
     * path FrequencyExpression rejects, or one that normalizes to empty, throws.
     */
    public int subtreeSize(String path) {
        String normalized = requireSubtreePath(path);
        PlayerHistory base = normalizedPaths();
        int count = 0;
        for (HistoryEntry entry : base.entries) {
            if (isInSubtree(entry.canonicalPath(), normalized)) count++;
        }
        return count;
    }

    public PlayerHistory withoutSubtree(String path) {
        String normalized = requireSubtreePath(path);
        PlayerHistory base = normalizedPaths();
        List<HistoryEntry> updated = base.entries.stream()
                .filter(entry -> !isInSubtree(entry.canonicalPath(), normalized))
                .toList();
        // Returning base when nothing matched skips the revision bump.
        if (updated.size() == base.entries.size()) return base;
        return new PlayerHistory(
                CURRENT_SCHEMA_VERSION,
                incrementRevision(base.revision),
                base.nextId,
                updated
        );
    }

    private static String requireSubtreePath(String path) {
        FrequencyExpression.Validation validation = FrequencyExpression.validate(path);
        if (!validation.valid() || validation.normalized().isEmpty()) {
            throw new IllegalArgumentException("Invalid history subtree path");
        }
        return validation.normalized();
    }

    /**
     * Matches whole dot-separated segments: for "a.b", both "a.b" and "a.b.c" match but "a.bc"
     * does not.
     */
    private static boolean isInSubtree(String candidate, String path) {
        return candidate.equals(path) || candidate.startsWith(path + ".");
    }

    /**
     * Paths in entry order; on a normalized document this is one path per entry.
     */
    private Set<String> storedPaths() {
        Set<String> paths = new LinkedHashSet<>();
        for (HistoryEntry entry : entries) {
            paths.addAll(historyPaths(entry.settings()));
        }
        return paths;
    }

    private Set<Long> entryIds() {
        Set<Long> ids = new HashSet<>();
        for (HistoryEntry entry : entries) ids.add(entry.id());
        return ids;
    }

    /**
     * Builds the single-path row stored for each entry: the path as main frequency, no aliases, OR
     * matching.
     */
    private static BoardSettings pathSettings(String path) {
        return new BoardSettings(path, false, List.of(), FrequencyMatchMode.OR);
    }

    /**
     * Tries at most MAX_ENTRIES + 1 consecutive ids from start, wrapping past Long.MAX_VALUE to 1,
     * and throws if all are taken; start 5 with {5, 6} taken returns 7.
     */
    private static long findAvailableId(long start, Set<Long> unavailable) {
        long candidate = start;
        for (int attempt = 0; attempt <= MAX_ENTRIES; attempt++) {
            if (!unavailable.contains(candidate)) return candidate;
            candidate = incrementId(candidate);
        }
        throw new IllegalStateException("Could not allocate a history entry id");
    }

    private static long incrementId(long value) {
        // Wraps to 1 rather than to a negative value, keeping ids positive as the constructor
        // requires.
        return value == Long.MAX_VALUE ? 1L : value + 1L;
    }

    private static long incrementRevision(long value) {
        // Wraps to 0, keeping revision non-negative as the constructor requires.
        return value == Long.MAX_VALUE ? 0L : value + 1L;
    }
}

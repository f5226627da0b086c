package com.daltedex.client.history;

import com.daltedex.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Immutable prefix tree over one client snapshot of history entries.
 *
 * <p>Entries are indexed by their dot-separated canonical path. Only the first entry for a given
 * complete path is kept. Chains of single-child nodes without entries are collapsed into one row
 * when a page is listed; this is a lookup projection and does not modify the tree.</p>
 */
public final class HistoryTreeModel {
    /** Canonical path of the synthetic root; it is not emitted as a row. */
    public static final String ROOT_PATH = "";

    /** Whether a row addresses one history entry or a synthetic prefix. */
    public enum RowKind {
        ENTRY,
        BRANCH
    }

    /**
     * One entry or synthetic branch together with the number of entries at and below its node.
     *
     * <p>An entry row carries one entry instance. A branch row has no entry instance, always has
     * children and summarises its descendants.</p>
     */
    public record Row(
            RowKind kind,
            String path,
            String displayPath,
            HistoryEntry entry,
            int entryCount,
            boolean hasChildren) {
        public Row {
            kind = Objects.requireNonNull(kind, "kind");
            path = Objects.requireNonNull(path, "path");
            displayPath = Objects.requireNonNull(displayPath, "displayPath");
            // Branch rows always cover at least one entry because every leaf node was created by
            // an insert that stored an entry.
            if (entryCount < 1) {
                throw new IllegalArgumentException("A history row must affect at least one entry");
            }
            if (kind == RowKind.ENTRY) {
                Objects.requireNonNull(entry, "entry");
            } else if (entry != null || !hasChildren) {
                throw new IllegalArgumentException("A synthetic branch must contain children and no entry");
            }
        }

        private static Row entry(
                String path,
                String displayPath,
                HistoryEntry entry,
                int entryCount,
                boolean hasChildren) {
            return new Row(RowKind.ENTRY, path, displayPath, entry, entryCount, hasChildren);
        }

        private static Row branch(String path, String displayPath, int entryCount) {
            return new Row(RowKind.BRANCH, path, displayPath, null, entryCount, true);
        }
    }

    /**
     * The root sits at the empty path, so an empty or blank lookup returns it.
     */
    private final Node root = new Node(ROOT_PATH, "");
    private final Map<Long, String> entryPaths;
    private final Map<Long, String> entryViewPaths;

    private record Projection(Node end, String displayPath) {}

    /**
     * Indexes one snapshot of history entries with unique ids.
     *
     * @throws NullPointerException when the snapshot collection or one entry is missing
     * @throws IllegalArgumentException when one entry id appears twice
     */
    public HistoryTreeModel(List<HistoryEntry> snapshotEntries) {
        Objects.requireNonNull(snapshotEntries, "snapshotEntries");
        Map<Long, String> paths = new LinkedHashMap<>();
        Set<Long> ids = new HashSet<>();
        for (HistoryEntry entry : snapshotEntries) {
            Objects.requireNonNull(entry, "history entry");
            if (!ids.add(entry.id())) {
                throw new IllegalArgumentException("Duplicate history entry id: " + entry.id());
            }
            String path = entry.canonicalPath();
            if (insert(path, entry)) {
                paths.put(entry.id(), path);
            }
        }
        // Counts must be filled in after all inserts and before view paths or rows are built,
        // since rows read recursiveEntryCount.
        root.computeRecursiveEntryCount();
        this.entryPaths = Map.copyOf(paths);

        Map<Long, String> viewPaths = new LinkedHashMap<>();
        indexEntryViewPaths(root, viewPaths);
        this.entryViewPaths = Map.copyOf(viewPaths);
    }

    public static HistoryTreeModel fromSnapshot(List<HistoryEntry> snapshotEntries) {
        return new HistoryTreeModel(snapshotEntries);
    }

    /**
     * Returns the direct child rows of the requested view page.
     *
     * <p>A missing path yields an empty immutable list. Rows are ordered by descending entry count;
     * rows with equal counts keep their insertion order.</p>
     */
    public List<Row> rowsAt(String currentPath) {
        Node current = findNode(currentPath);
        if (current == null) {
            return List.of();
        }
        List<Row> rows = new ArrayList<>(current.children.size());
        for (Node child : current.children.values()) {
            Projection projection = compress(child);
            Node end = projection.end();
            boolean hasChildren = !end.children.isEmpty();
            // A node ending a collapsed chain without entries has two or more children, so the
            // branch row invariant of having children holds.
            if (end.exactEntries.isEmpty()) {
                rows.add(Row.branch(end.path, projection.displayPath(), end.recursiveEntryCount));
                continue;
            }
            for (HistoryEntry entry : end.exactEntries) {
                rows.add(Row.entry(
                        end.path,
                        projection.displayPath(),
                        entry,
                        end.recursiveEntryCount,
                        hasChildren));
            }
        }
        // Largest subtrees first; the sort is stable.
        rows.sort(Comparator.comparingInt(Row::entryCount).reversed());
        return List.copyOf(rows);
    }

    /** Whether the exact canonical path exists. */
    public boolean hasNode(String path) {
        return findNode(path) != null;
    }

    /** Returns the canonical path for one indexed entry, if present in this snapshot. */
    public Optional<String> entryPath(long entryId) {
        return Optional.ofNullable(entryPaths.get(entryId));
    }

    /**
     * Returns the path of the view page whose rows display the given entry, if it was indexed.
     */
    public Optional<String> entryViewPath(long entryId) {
        return Optional.ofNullable(entryViewPaths.get(entryId));
    }

    private boolean insert(String path, HistoryEntry entry) {
        Node node = root;
        StringBuilder fullPath = new StringBuilder();
        // split without a limit drops trailing empty segments, so "a.b." indexes as "a.b", while
        // leading or inner empty segments become nodes named by the empty string.
        for (String segment : path.split("\\.")) {
            if (!fullPath.isEmpty()) {
                fullPath.append('.');
            }
            fullPath.append(segment);
            String nodePath = fullPath.toString();
            // Nodes are created per segment even when the path is already taken, so a rejected
            // duplicate can still leave new empty nodes only when its path was new; a repeat path
            // adds nothing.
            node = node.children.computeIfAbsent(segment, ignored -> new Node(nodePath, segment));
        }
        // Only the first entry for a complete path is kept; a later one returns false and gets no
        // entry path or view path.
        if (!node.exactEntries.isEmpty()) {
            return false;
        }
        node.exactEntries.add(entry);
        return true;
    }

    private Node findNode(String path) {
        if (path == null) {
            return null;
        }
        // Lookups are trimmed but inserted paths are not, so a canonical path with outer spaces
        // can never be found again.
        String normalized = path.trim();
        if (normalized.isEmpty()) {
            return root;
        }
        Node node = root;
        // The -1 limit keeps empty segments so a lookup of "a..b" or "a." fails here instead of
        // matching a shorter path.
        for (String segment : normalized.split("\\.", -1)) {
            if (segment.isEmpty()) {
                return null;
            }
            node = node.children.get(segment);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    private static Projection compress(Node first) {
        Node end = first;
        StringBuilder displayPath = new StringBuilder(first.segment);
        // Collapsing stops at any node that holds an entry or branches, so an entry is never
        // hidden inside a collapsed chain; e.g. a, a.b, a.b.c with an entry only on c yields
        // display path "a.b.c".
        while (end.exactEntries.isEmpty() && end.children.size() == 1) {
            end = end.children.values().iterator().next();
            displayPath.append('.').append(end.segment);
        }
        return new Projection(end, displayPath.toString());
    }

    private static void indexEntryViewPaths(Node page, Map<Long, String> viewPaths) {
        for (Node child : page.children.values()) {
            Projection projection = compress(child);
            Node end = projection.end();
            for (HistoryEntry entry : end.exactEntries) {
                // The key is the page being listed, not the entry node, matching where rowsAt
                // shows the row after collapsing.
                if (viewPaths.putIfAbsent(entry.id(), page.path) != null) {
                    // Each entry lives on exactly one node, so this indicates an inconsistent tree.
                    throw new IllegalStateException(
                            "History entry appears on more than one page: " + entry.id());
                }
            }
            if (!end.children.isEmpty()) {
                // Recursion continues from the chain end, which is the node rowsAt would be asked
                // for when that row is opened.
                indexEntryViewPaths(end, viewPaths);
            }
        }
    }

    private static final class Node {
        private final String path;
        private final String segment;
        private final List<HistoryEntry> exactEntries = new ArrayList<>();
        private final Map<String, Node> children = new LinkedHashMap<>();
        private int recursiveEntryCount;

        private Node(String path, String segment) {
            this.path = path;
            this.segment = segment;
        }

        /**
         * Recursion depth equals the number of path segments, so very deep paths can overflow the
         * stack.
         */
        private int computeRecursiveEntryCount() {
            int count = exactEntries.size();
            for (Node child : children.values()) {
                count += child.computeRecursiveEntryCount();
            }
            recursiveEntryCount = count;
            return count;
        }
    }
}

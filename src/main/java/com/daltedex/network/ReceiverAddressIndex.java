/*
 * Indexes actors by address so a selector query can return candidate receivers without scanning
 * every actor. add inserts an actor along every alias path of its segment list and records the
 * nodes it touched in a per-actor Placement. remove uses that record to undo the insertion and
 * prune empty branches. Queries either follow one exact path or, when the selector has patterns,
 * search the trie breadth-first over (node, segment index) states, collecting into identity sets.
 */
package com.daltedex.network;

import com.daltedex.network.FrequencyExpression.Compiled;
import com.daltedex.network.FrequencyExpression.Segment;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Trie of receiver addresses keyed by segment alias, with per-actor placements for removal. */
final class ReceiverAddressIndex<T> {
    private final Node<T> root = new Node<>();
    /**
     * Keyed by identity, so actors are tracked by reference; repeated add calls for one actor
     * extend the same placement.
     */
    private final IdentityHashMap<T, Placement<T>> placements = new IdentityHashMap<>();

    /**
     * A null actor or a null or empty segment list is ignored, so no actor is ever a receiver at
     * the root.
     */
    void add(T actor, List<Segment> segments, boolean crossLayer) {
        if (actor == null || segments == null || segments.isEmpty()) {
            return;
        }
        Placement<T> placement = placements.computeIfAbsent(actor, ignored -> new Placement<>());
        ArrayList<Node<T>> path = new ArrayList<>();
        path.add(root);
        addAddress(root, segments, 0, actor, crossLayer, path, placement);
    }

    private void addAddress(
            Node<T> node,
            List<Segment> segments,
            int depth,
            T actor,
            boolean crossLayer,
            ArrayList<Node<T>> path,
            Placement<T> placement
    ) {
        // At full depth the actor becomes a receiver here; a cross-layer actor is also put into
        // the crossLayerSubtree of every node on the path from the root to this node, so a
        // selector ending at any of those ancestors finds it.
        if (depth == segments.size()) {
            if (node.receivers.add(actor)) {
                placement.terminals.add(node);
            }
            if (crossLayer) {
                for (Node<T> pathNode : path) {
                    if (pathNode.crossLayerSubtree.add(actor)) {
                        placement.crossLayerCoverage.add(pathNode);
                    }
                }
            }
            return;
        }

        // Each alias forks the path: segments [a|b, c] place the actor at both a/c and b/c. The
        // path list is pushed and popped around each recursion so it always holds the nodes from
        // the root to the current one.
        for (String alias : segments.get(depth).aliases()) {
            Node<T> child = node.children.computeIfAbsent(alias, ignored -> new Node<>(node, alias));
            path.add(child);
            addAddress(child, segments, depth + 1, actor, crossLayer, path, placement);
            path.removeLast();
        }
    }

    void remove(T actor) {
        Placement<T> placement = placements.remove(actor);
        if (placement == null) {
            return;
        }
        // All sets are emptied before pruning so pruneEmptyAncestors sees the emptied nodes;
        // pruning upward from the terminals also reaches every covered node, because each one lies
        // on some terminal's path to the root.
        for (Node<T> terminal : placement.terminals) {
            terminal.receivers.remove(actor);
        }
        for (Node<T> covered : placement.crossLayerCoverage) {
            covered.crossLayerSubtree.remove(actor);
        }
        for (Node<T> terminal : placement.terminals) {
            terminal.pruneEmptyAncestors();
        }
    }

    Set<T> candidates(Compiled selector) {
        Set<T> result = Collections.newSetFromMap(new IdentityHashMap<>());
        collectCandidates(selector, result);
        return result;
    }

    void collectCandidates(Compiled selector, Set<T> result) {
        if (selector == null || !selector.active()) {
            return;
        }
        List<Segment> segments = selector.segments();
        if (segments.isEmpty()) {
            return;
        }
        // Without patterns, only the first alias of each segment is followed along a single exact
        // path; a missing child means no candidates.
        if (!selector.selectorHasPattern()) {
            Node<T> node = root;
            for (Segment segment : segments) {
                node = node.children.get(segment.aliases().getFirst());
                if (node == null) {
                    return;
                }
            }
            node.collectCompletedSelector(result);
            return;
        }

        // Literal segments before the first glob are walked directly to find an anchor, so the
        // breadth-first search starts below that fixed prefix.
        Node<T> anchor = root;
        int patternIndex = 0;
        while (patternIndex < segments.size() && !segments.get(patternIndex).glob()) {
            anchor = anchor.children.get(segments.get(patternIndex).aliases().getFirst());
            if (anchor == null) {
                return;
            }
            patternIndex++;
        }
        collectPatterned(selector, anchor, patternIndex, result);
    }

    private void collectPatterned(Compiled selector, Node<T> anchor, int initialPatternIndex, Set<T> result) {
        int segmentCount = selector.segments().size();
        ArrayDeque<QueryState<T>> pending = new ArrayDeque<>();
        IdentityHashMap<Node<T>, BitSet> visited = new IdentityHashMap<>();
        Set<Node<T>> crossLayerCoveredRoots = Collections.newSetFromMap(new IdentityHashMap<>());
        enqueue(pending, visited, anchor, initialPatternIndex);

        while (!pending.isEmpty()) {
            QueryState<T> state = pending.removeFirst();
            Node<T> node = state.node;
            int patternIndex = state.patternIndex;
            // A patternIndex equal to the segment count means every selector segment has been
            // matched at this node.
            if (patternIndex == segmentCount) {
                node.collectCompletedSelector(result, crossLayerCoveredRoots);
                continue;
            }
            // A glob-star segment matches zero or more levels: it either moves on to the next
            // segment at the same node or stays on this segment while descending into every child.
            if (selector.selectorSegmentIsGlobStar(patternIndex)) {
                enqueue(pending, visited, node, patternIndex + 1);
                for (Node<T> child : node.children.values()) {
                    enqueue(pending, visited, child, patternIndex);
                }
            } else {
                Segment segment = selector.segments().get(patternIndex);
                if (!segment.glob()) {
                    Node<T> child = node.children.get(segment.aliases().getFirst());
                    if (child != null) {
                        enqueue(pending, visited, child, patternIndex + 1);
                    }
                } else {
                    // Other glob segments are tested against each child key by the compiled
                    // selector.
                    for (Map.Entry<String, Node<T>> child : node.children.entrySet()) {
                        if (selector.selectorSegmentMatches(patternIndex, child.getKey())) {
                            enqueue(pending, visited, child.getValue(), patternIndex + 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each node keeps a BitSet of the segment indexes already queued there, so each state is
     * processed at most once; this bounds the search even when glob-star steps reach a node again.
     */
    private static <T> void enqueue(
            ArrayDeque<QueryState<T>> pending,
            IdentityHashMap<Node<T>, BitSet> visited,
            Node<T> node,
            int patternIndex
    ) {
        BitSet states = visited.computeIfAbsent(node, ignored -> new BitSet());
        if (!states.get(patternIndex)) {
            states.set(patternIndex);
            pending.addLast(new QueryState<>(node, patternIndex));
        }
    }

    int nodeCount() {
        return root.nodeCount();
    }

    private static final class Node<T> {
        final Node<T> parent;
        final String parentKey;
        final Map<String, Node<T>> children = new HashMap<>();
        final Set<T> receivers = Collections.newSetFromMap(new IdentityHashMap<>());
        final Set<T> crossLayerSubtree = Collections.newSetFromMap(new IdentityHashMap<>());

        Node() {
            this(null, "");
        }

        Node(Node<T> parent, String parentKey) {
            this.parent = parent;
            this.parentKey = parentKey;
        }

        void collectCompletedSelector(Set<T> result) {
            result.addAll(receivers);
            result.addAll(crossLayerSubtree);
        }

        /**
         * Receivers are always added, but cross-layer actors are skipped if this node or an
         * ancestor has already contributed its crossLayerSubtree. An ancestor's set already holds
         * every cross-layer actor stored below it, since add puts each one on its whole path.
         */
        void collectCompletedSelector(Set<T> result, Set<Node<T>> crossLayerCoveredRoots) {
            result.addAll(receivers);
            for (Node<T> node = this; node != null; node = node.parent) {
                if (crossLayerCoveredRoots.contains(node)) {
                    return;
                }
            }
            result.addAll(crossLayerSubtree);
            crossLayerCoveredRoots.add(this);
        }

        /**
         * Climbs from this node, detaching each node left with no children, receivers or
         * cross-layer actors; the root is never removed, and the two-argument remove detaches the
         * child only if the parent still maps its key to this very node.
         */
        void pruneEmptyAncestors() {
            Node<T> node = this;
            while (node.parent != null
                    && node.children.isEmpty()
                    && node.receivers.isEmpty()
                    && node.crossLayerSubtree.isEmpty()) {
                Node<T> parentNode = node.parent;
                parentNode.children.remove(node.parentKey, node);
                node = parentNode;
            }
        }

        /**
         * Counts this node and all its descendants, so an empty index reports 1.
         */
        int nodeCount() {
            int count = 1;
            for (Node<T> child : children.values()) {
                count += child.nodeCount();
            }
            return count;
        }
    }

    /**
     * terminals holds the nodes where the actor is a receiver; crossLayerCoverage holds the nodes
     * whose crossLayerSubtree it was added to.
     */
    private static final class Placement<T> {
        final Set<Node<T>> terminals = Collections.newSetFromMap(new IdentityHashMap<>());
        final Set<Node<T>> crossLayerCoverage = Collections.newSetFromMap(new IdentityHashMap<>());
    }

    private record QueryState<T>(Node<T> node, int patternIndex) {
    }
}

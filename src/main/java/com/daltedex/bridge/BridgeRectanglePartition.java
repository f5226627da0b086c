/*
 * Splits a set of grid cells into non-overlapping rectangles of at most 16x16 that together cover
 * exactly those cells. partition first reuses earlier rectangles, clipping each to the cells still
 * unclaimed and cutting the clipped part into row-aligned strips. It then turns each leftover cell
 * into a 1x1 rectangle and merges edge-sharing rectangles of matching size until no pair can join.
 * The owners map built during merging becomes the Result's lookup for per-cell ownership and edge
 * queries.
 */
package com.daltedex.bridge;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Partition a set of unit bridge points into small complete rectangular components. */
public final class BridgeRectanglePartition {
    /** Largest accepted compact component dimension. */
    public static final int MAX_DIMENSION = 16;
    /** Defensive upper bound for one bridge network. */
    public static final int MAX_INPUT_CELLS = 4_096;

    private BridgeRectanglePartition() {
    }

    /** Integer grid coordinate inside a bridge component. */
    public record Point(int x, int y) implements Comparable<Point> {
        /**
         * Orders row-major, by y first and then by x, so (5,0) sorts before (0,1).
         */
        @Override
        public int compareTo(Point o) {
            int cmp = Integer.compare(y, o.y);
            return cmp != 0 ? cmp : Integer.compare(x, o.x);
        }
    }

    /** Axis-aligned rectangle of at most 16x16 cells. */
    public record Rectangle(int x, int y, int width, int height) {
        public Rectangle {
            // Both sides must lie in 1..16, and the long checks below keep maxX and maxY within
            // int range, so contains and the merge math never wrap.
            if (width < 1 || width > MAX_DIMENSION || height < 1 || height > MAX_DIMENSION)
                throw new IllegalArgumentException("rectangle exceeds 16x16: " + width + "x" + height);
            if ((long) x + width - 1 > Integer.MAX_VALUE || (long) y + height - 1 > Integer.MAX_VALUE)
                throw new IllegalArgumentException("rectangle coordinates overflow");
        }

        public int maxX() { return x + width - 1; }
        public int maxY() { return y + height - 1; }

        public boolean contains(Point point) {
            return point.x() >= x && point.x() <= maxX()
                    && point.y() >= y && point.y() <= maxY();
        }

        public boolean containsAll(Collection<Point> points) {
            for (Point point : points)
                if (!contains(point)) return false;
            return true;
        }

        /** Exact cells owned at their true coordinates. */
        public Set<Point> points() {
            Set<Point> result = new LinkedHashSet<>(width * height);
            for (int dy = 0; dy < height; dy++)
                for (int dx = 0; dx < width; dx++) result.add(new Point(x + dx, y + dy));
            return Set.copyOf(result);
        }
    }

    /** Sides of a cell that continue into the same rectangle. */
    public record Edges(boolean left, boolean right, boolean top, boolean bottom) {
        /**
         * Packs the sides as bits left=1, right=2, top=4, bottom=8; an interior cell gives 15 and
         * the cell of a 1x1 rectangle gives 0.
         */
        public int mask() {
            return (left ? 1 : 0)
                    | (right ? 2 : 0)
                    | (top ? 4 : 0)
                    | (bottom ? 8 : 0);
        }
    }

    /**
     * Immutable outcome of partition: the final rectangles plus a lookup from each covered cell to
     * the rectangle holding it.
     */
    public static final class Result {
        private final List<Rectangle> rectangles;
        private final Map<Point, Rectangle> owners;

        private Result(List<Rectangle> rectangles, Map<Point, Rectangle> owners) {
            this.rectangles = List.copyOf(rectangles);
            this.owners = Map.copyOf(owners);
        }

        public List<Rectangle> rectangles() { return rectangles; }

        public Rectangle rectangleAt(Point point) { return owners.get(point); }

        public Edges edgesAt(Point point) {
            Rectangle rectangle = rectangleAt(point);
            // A cell that no rectangle owns reports no continuing sides instead of failing.
            if (rectangle == null) return new Edges(false, false, false, false);
            return edgesFor(rectangle, point);
        }

        /** True when every rectangle cell owns exactly one input point and vice versa. */
        public boolean coversExactly(Collection<Point> occupied) {
            // Compares the cells as sets, so duplicates in occupied don't matter.
            Set<Point> expected = new HashSet<>(occupied);
            return expected.size() == owners.size() && expected.equals(owners.keySet());
        }
    }

    /** Deterministically seed and refine every orthogonal component. */
    public static Result partition(Collection<Point> occupied) {
        return partition(occupied, List.of());
    }

    /**
     * Seed rectangles from the previous ones clipped to the occupied cells, add every
     * remaining cell as a single cell, then greedily merge adjacent rectangles.
     */
    public static Result partition(Collection<Point> occupied, Collection<Rectangle> previous) {
        Objects.requireNonNull(occupied, "occupied");
        Objects.requireNonNull(previous, "previous");
        // remaining is the working set of unclaimed cells, and duplicate input cells collapse
        // here. Seeding removes cells from it, so a cell taken by one earlier rectangle can't be
        // taken again by a later one.
        Set<Point> remaining = new HashSet<>(occupied);
        if (remaining.contains(null)) throw new IllegalArgumentException("occupied contains null");
        if (remaining.size() > MAX_INPUT_CELLS)
            throw new IllegalArgumentException("too many bridge points: " + remaining.size());

        Set<Rectangle> rectangles = new HashSet<>();
        for (Rectangle rectangle : previous) if (rectangle != null) rectangles.add(rectangle);
        List<Rectangle> result = new ArrayList<>();
        List<Rectangle> ordered = new ArrayList<>(rectangles);
        // Earlier rectangles whose cells are all still occupied are seeded first so they survive
        // whole, and clipped ones follow. Ties break by position and then size, so the seeding
        // order doesn't depend on the input order.
        ordered.sort(Comparator
                .comparingInt((Rectangle rectangle) -> isComplete(rectangle, remaining) ? 0 : 1)
                .thenComparingInt(Rectangle::y)
                .thenComparingInt(Rectangle::x)
                .thenComparingInt(Rectangle::height)
                .thenComparingInt(Rectangle::width));
        for (Rectangle rectangle : ordered) seedOldRectangle(rectangle, remaining, result);

        // Every cell not covered by a seeded rectangle starts as a 1x1 rectangle.
        for (Point point : remaining.stream().sorted().toList())
            result.add(new Rectangle(point.x(), point.y(), 1, 1));
        result.sort(Comparator.comparingInt(Rectangle::y).thenComparingInt(Rectangle::x));

        Map<Point, Rectangle> owners = new HashMap<>();
        for (Rectangle rectangle : result)
            for (Point point : rectangle.points())
                if (owners.put(point, rectangle) != null)
                    throw new IllegalStateException("overlapping bridge rectangles at " + point);

        Set<Rectangle> active = new HashSet<>(result);
        // work holds the rectangles still to try; entries replaced by a merge stay in it but are
        // skipped through active.
        ArrayDeque<Rectangle> work = new ArrayDeque<>(result);
        while (!work.isEmpty()) {
            Rectangle rectangle = work.removeFirst();
            if (!active.contains(rectangle)) continue;
            Rectangle merged = null;
            Rectangle neighbour = null;
            // Sides 0..3 are left, right, top and bottom. join only accepts neighbours that share
            // the origin row or column, so any joinable neighbour owns the single probe cell next
            // to the origin corner. The first side that joins wins.
            for (int side = 0; side < 4; side++) {
                Point probe = neighbourProbe(rectangle, side);
                if (probe == null) continue;
                Rectangle candidate = owners.get(probe);
                if (candidate == null || candidate.equals(rectangle)) continue;
                Rectangle joined = join(rectangle, candidate);
                if (joined == null) continue;
                merged = joined;
                neighbour = candidate;
                break;
            }
            if (merged == null) continue;
            active.remove(rectangle);
            active.remove(neighbour);
            active.add(merged);
            for (Point point : merged.points()) owners.put(point, merged);
            // The merged rectangle goes to the front so it keeps growing first, and each merge
            // removes one active rectangle, so the loop ends. Example with 2x2 cells and no
            // earlier rectangles: (0,0) joins (1,0) into a 2x1, which can't join the 1x1 below it.
            // Then (0,1) joins (1,1), and that 2x1 probes up and joins into one 2x2.
            work.addFirst(merged);
        }
        result = new ArrayList<>(active);
        // Active rectangles don't overlap, so no two share an origin and this order is total.
        result.sort(Comparator.comparingInt(Rectangle::y).thenComparingInt(Rectangle::x));
        return new Result(result, owners);
    }

    /** Coordinate-true edge metadata for one point inside its owner rectangle. */
    public static Edges edgesFor(Rectangle rectangle, Point point) {
        Objects.requireNonNull(rectangle, "rectangle");
        Objects.requireNonNull(point, "point");
        if (!rectangle.contains(point))
            throw new IllegalArgumentException("point is outside rectangle: " + point);
        return new Edges(point.x() > rectangle.x(), point.x() < rectangle.maxX(),
                point.y() > rectangle.y(), point.y() < rectangle.maxY());
    }

    private record Span(int x, int width) {
    }

    /**
     * Claims the cells of old that are still in remaining. Each row splits into runs of unclaimed
     * cells; a run with the same start and width as one in the row above extends that rectangle
     * down, and any other run opens a new one-row rectangle. Example: a 3x2 at (0,0) with (1,1)
     * missing gives a 3x1 on row 0 and two 1x1s on row 1.
     */
    private static void seedOldRectangle(Rectangle old, Set<Point> remaining,
                                         List<Rectangle> output) {
        Map<Span, Rectangle> active = new HashMap<>();
        for (int dy = 0; dy < old.height(); dy++) {
            int y = old.y() + dy;
            Map<Span, Rectangle> next = new HashMap<>();
            int dx = 0;
            while (dx < old.width()) {
                int x = old.x() + dx;
                if (!remaining.contains(new Point(x, y))) {
                    dx++;
                    continue;
                }
                int start = dx++;
                while (dx < old.width() && remaining.contains(new Point(old.x() + dx, y))) dx++;
                Span span = new Span(old.x() + start, dx - start);
                Rectangle previous = active.remove(span);
                Rectangle rectangle = previous == null
                        ? new Rectangle(span.x(), y, span.width(), 1)
                        : new Rectangle(previous.x(), previous.y(), previous.width(),
                        previous.height() + 1);
                next.put(span, rectangle);
                for (int column = 0; column < span.width(); column++)
                    remaining.remove(new Point(span.x() + column, y));
            }
            // Runs from the row above that found no match on this row are finished and emitted.
            output.addAll(active.values());
            active = next;
        }
        output.addAll(active.values());
    }

    /**
     * Returns the cell just outside the origin corner on the given side. The long math keeps a
     * rectangle at the int boundary from wrapping, and null is returned in that case.
     */
    private static Point neighbourProbe(Rectangle rectangle, int side) {
        long x = rectangle.x();
        long y = rectangle.y();
        switch (side) {
            case 0 -> x--;
            case 1 -> x += rectangle.width();
            case 2 -> y--;
            case 3 -> y += rectangle.height();
            default -> throw new IllegalArgumentException("unknown rectangle side");
        }
        return x < Integer.MIN_VALUE || x > Integer.MAX_VALUE || y < Integer.MIN_VALUE
                || y > Integer.MAX_VALUE ? null : new Point((int) x, (int) y);
    }

    /**
     * Joins only when the two share a full edge, with equal height when side by side or equal
     * width when stacked, and the joined side stays within 16; otherwise returns null.
     */
    private static Rectangle join(Rectangle first, Rectangle second) {
        if (first.y() == second.y() && first.height() == second.height()
                && first.width() + second.width() <= MAX_DIMENSION
                && (first.maxX() + 1L == second.x() || second.maxX() + 1L == first.x()))
            return new Rectangle(Math.min(first.x(), second.x()), first.y(),
                    first.width() + second.width(), first.height());
        if (first.x() == second.x() && first.width() == second.width()
                && first.height() + second.height() <= MAX_DIMENSION
                && (first.maxY() + 1L == second.y() || second.maxY() + 1L == first.y()))
            return new Rectangle(first.x(), Math.min(first.y(), second.y()), first.width(),
                    first.height() + second.height());
        return null;
    }

    private static boolean isComplete(Rectangle rectangle, Set<Point> occupied) {
        for (int dy = 0; dy < rectangle.height(); dy++)
            for (int dx = 0; dx < rectangle.width(); dx++)
                if (!occupied.contains(new Point(rectangle.x() + dx, rectangle.y() + dy)))
                    return false;
        return true;
    }
}

/*
 * Picks up to limit non-null items, in their given order, that pass the predicate, and returns
 * them as an unmodifiable list.
 */
package com.daltedex.remote;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

final class AFNRemoteWakePlanner {
    private AFNRemoteWakePlanner() {
    }

    static <T> List<T> firstEligible(List<T> ordered, int limit, Predicate<? super T> eligible) {
        // Null or empty input, a null predicate or a limit of zero or less yields an empty list
        // instead of throwing.
        if (ordered == null || ordered.isEmpty() || limit <= 0 || eligible == null) {
            return List.of();
        }
        var selected = new ArrayList<T>(Math.min(limit, ordered.size()));
        for (T candidate : ordered) {
            // Nulls must be skipped here because List.copyOf rejects null elements.
            if (candidate == null || !eligible.test(candidate)) {
                continue;
            }
            selected.add(candidate);
            // Scanning stops as soon as the limit is reached, so later candidates are never
            // tested.
            if (selected.size() == limit) {
                break;
            }
        }
        return List.copyOf(selected);
    }
}

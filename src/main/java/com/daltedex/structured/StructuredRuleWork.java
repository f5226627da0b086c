/*
 * Contract the scheduler relies on: a validity check and a bounded evaluation returning the rules
 * and node visits spent plus whether work remains.
 */
package com.daltedex.structured;

/** Rule work that the scheduler evaluates in bounded batches. */
public interface StructuredRuleWork {
    boolean afn$isStructuredRuleWorkValid();

    Batch afn$evaluateStructuredRules(int maxRules, int maxNodeVisits);

    record Batch(int rules, int nodeVisits, boolean hasMore) {
        public Batch {
            // Negative charges are rejected, so the scheduler's budgets can only decrease.
            if (rules < 0 || nodeVisits < 0) throw new IllegalArgumentException("Structured work charges cannot be negative");
        }
        public static final Batch EMPTY = new Batch(0, 0, false);
    }
}

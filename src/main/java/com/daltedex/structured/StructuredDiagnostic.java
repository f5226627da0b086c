/*
 * Outcome codes for structured rules: NONE marks a valid rule, and each other value names a
 * failure that is reported as an error.
 */
package com.daltedex.structured;

/** Diagnostic codes for structured rules. */
public enum StructuredDiagnostic {
    NONE,
    INVALID_EXPRESSION,
    INVALID_JSON,
    ABSENT_SOURCE,
    MISSING_PATH,
    TYPE_MISMATCH,
    EMPTY_COLLECTION,
    NON_FINITE_NUMBER,
    NUMBER_OUT_OF_RANGE,
    BUDGET_EXCEEDED,
    OUTPUT_TOO_LARGE,
    CYCLIC_REFERENCE,
    OSCILLATION_GUARD,
    DIVISION_BY_ZERO
}

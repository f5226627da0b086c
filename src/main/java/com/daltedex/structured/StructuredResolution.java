/*
 * Records whether a structured lookup produced a value, found no source, found no path or failed,
 * with a diagnostic and detail for each case. The compact constructor enforces that only VALUE
 * carries a value and that the nativeScalar flag appears only on a one-number array; the static
 * factories build each state with a fixed diagnostic and message.
 */
package com.daltedex.structured;

import java.util.Objects;

/** Explicitly distinguishes a present JSON value from source or path absence. */
public record StructuredResolution(State state, StructuredValue value, StructuredDiagnostic diagnostic,
                                   String detail, boolean nativeScalar) {
    public enum State { VALUE, ABSENT, MISSING, ERROR }

    /**
     * All state/value combinations are checked here, so the factories and the four-argument
     * constructor cannot bypass these invariants.
     */
    public StructuredResolution {
        Objects.requireNonNull(state, "resolution state");
        diagnostic = diagnostic == null ? StructuredDiagnostic.NONE : diagnostic;
        detail = detail == null ? "" : detail;
        if ((state == State.VALUE) && value == null) throw new IllegalArgumentException("VALUE resolution requires a value");
        if (state != State.VALUE && value != null) throw new IllegalArgumentException("Only VALUE resolution may carry a value");
        // Example: nativeScalar with ArrayValue [3] is accepted, while [3, 4], ["x"] or a bare
        // NumberValue throws.
        if (nativeScalar && (state != State.VALUE || !(value instanceof StructuredValue.ArrayValue array)
                || array.values().size() != 1 || !(array.values().getFirst() instanceof StructuredValue.NumberValue))) {
            throw new IllegalArgumentException("A native scalar view requires one numeric component");
        }
    }

    public StructuredResolution(State state, StructuredValue value, StructuredDiagnostic diagnostic, String detail) {
        this(state, value, diagnostic, detail, false);
    }

    public static StructuredResolution value(StructuredValue value) {
        // A null argument fails with NullPointerException from requireNonNull before the
        // constructor's IllegalArgumentException check runs.
        return new StructuredResolution(State.VALUE, Objects.requireNonNull(value), StructuredDiagnostic.NONE, "");
    }


    /** A one-component numeric array viewed as a native scalar. */
    static StructuredResolution nativeScalar(StructuredValue.ArrayValue value) {
        // Package-private, and still validated by the compact constructor, so a non-conforming
        // array throws.
        return new StructuredResolution(State.VALUE, value, StructuredDiagnostic.NONE, "", true);
    }

    public static StructuredResolution absent() {
        return new StructuredResolution(State.ABSENT, null, StructuredDiagnostic.ABSENT_SOURCE, "source is absent");
    }

    public static StructuredResolution missing() {
        return new StructuredResolution(State.MISSING, null, StructuredDiagnostic.MISSING_PATH, "path is missing");
    }

    public static StructuredResolution error(StructuredDiagnostic diagnostic, String detail) {
        // Rejecting null and NONE guarantees every ERROR resolution carries a meaningful
        // diagnostic.
        if (diagnostic == null || diagnostic == StructuredDiagnostic.NONE) throw new IllegalArgumentException("An error resolution requires a diagnostic");
        return new StructuredResolution(State.ERROR, null, diagnostic, detail);
    }

    public boolean hasValue() { return state == State.VALUE; }
}

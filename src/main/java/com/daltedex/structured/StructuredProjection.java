/*
 * Converts a StructuredResolution into either an AFNWirelessValue or an InformationValue, wrapping
 * the outcome in a result record that holds an optional value, a diagnostic and a detail text.
 * Both public entry points first turn a null or valueless resolution into an empty result, then
 * switch over the StructuredValue variants. Numbers and booleans map directly and strings must
 * pass validateTextOutput. Arrays become a multi-component REAL only when non-empty, within
 * maxRealComponents and all numeric; other arrays and objects fall back to stable JSON from
 * StructuredValueCodec. An IllegalArgumentException from finiteDouble or a value constructor is
 * caught and reported as a diagnostic.
 */
package com.daltedex.structured;

import com.daltedex.bridge.model.InformationValue;
import com.daltedex.network.AFNWirelessValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Optional;

/**
 * Projects resolved structured values to AFN's wireless and information value domains.
 *
 * <p>Numbers become finite REALs, booleans become BOOLEAN, strings become TEXT after boundary
 * validation, numeric arrays become multi-component REALs and other values become stable JSON TEXT.</p>
 */
public final class StructuredProjection {
    private StructuredProjection() {}

    /** Result of projecting a structured value to a wireless value. */
    public record Result(Optional<AFNWirelessValue> value, StructuredDiagnostic diagnostic, String detail) {
        /**
         * Normalises nulls so consumers can read value, diagnostic and detail without checks; new
         * Result(null, null, null) becomes an empty Optional, NONE and "".
         */
        public Result {
            value = value == null ? Optional.empty() : value;
            diagnostic = diagnostic == null ? StructuredDiagnostic.NONE : diagnostic;
            detail = detail == null ? "" : detail;
        }
        /**
         * An empty result can still carry diagnostic NONE (a JSON null projection), so absence of
         * a value alone does not mean an error occurred.
         */
        public boolean present() { return value.isPresent(); }
    }

    /** Result of projecting a structured value to an information value. */
    public record InformationResult(Optional<InformationValue> value, StructuredDiagnostic diagnostic, String detail) {
        /**
         * Applies the same null normalisation as Result.
         */
        public InformationResult {
            value = value == null ? Optional.empty() : value;
            diagnostic = diagnostic == null ? StructuredDiagnostic.NONE : diagnostic;
            detail = detail == null ? "" : detail;
        }
        public boolean present() { return value.isPresent(); }
    }

    /** Projects a resolved structured value to AFN's wireless domain. */
    public static Result toWireless(StructuredResolution resolution, StructuredLimits limits) {
        // A null resolution is reported as ABSENT_SOURCE.
        if (resolution == null) return unavailable(StructuredDiagnostic.ABSENT_SOURCE, "null resolution");
        // ABSENT, MISSING and ERROR resolutions keep their own diagnostic and detail, so the
        // caller sees why no value exists.
        if (!resolution.hasValue()) return unavailable(resolution.diagnostic(), resolution.detail());
        StructuredValue value = resolution.value();
        // This catch also receives finiteDouble failures from projectWirelessArray's element loop,
        // which sits outside that helper's own try, so one out-of-range element makes the whole
        // value NUMBER_OUT_OF_RANGE.
        try {
            // The switch has no default branch, so it compiles only because these six cases cover
            // every StructuredValue variant; adding a variant requires a new case here and in
            // toInformation.
            return switch (value) {
                case StructuredValue.NumberValue number -> success(new AFNWirelessValue.Real(finiteDouble(number.value())));
                case StructuredValue.BooleanValue bool -> success(new AFNWirelessValue.Bool(bool.value()));
                case StructuredValue.StringValue string -> wirelessText(string.value(), limits);
                case StructuredValue.ArrayValue array -> projectWirelessArray(array, limits);
                case StructuredValue.ObjectValue object -> textJson(value, limits);
                // JSON null produces an empty result with diagnostic NONE, distinguishing it from
                // an absent source or missing path.
                case StructuredValue.NullValue ignored -> unavailable(StructuredDiagnostic.NONE, "null has no wireless projection");
            };
        } catch (IllegalArgumentException ex) {
            return unavailable(StructuredDiagnostic.NUMBER_OUT_OF_RANGE, ex.getMessage());
        }
    }

    /**
     * Example with maxRealComponents 4: [1, 2.5] becomes Real [1.0, 2.5]; [1, "a"] and a
     * five-number array become JSON TEXT; an empty array goes straight to JSON TEXT.
     */
    private static StructuredProjection.Result projectWirelessArray(StructuredValue.ArrayValue array, StructuredLimits limits) {
        if (array.values().isEmpty()) return textJson(array, limits);
        if (array.values().size() <= limits.maxRealComponents()) {
            ArrayList<Double> numbers = new ArrayList<>(array.values().size());
            boolean allNumbers = true;
            for (StructuredValue item : array.values()) {
                if (!(item instanceof StructuredValue.NumberValue number)) {
                    allNumbers = false;
                    break;
                }
                // Elements are converted in order, so [1e400, "a"] throws on the first element
                // before the string is seen and ends as NUMBER_OUT_OF_RANGE rather than JSON TEXT.
                numbers.add(finiteDouble(number.value()));
            }
            if (allNumbers) {
                // Only the Real construction is guarded here; a rejection from it maps to
                // NUMBER_OUT_OF_RANGE.
                try { return success(new AFNWirelessValue.Real(numbers)); }
                catch (IllegalArgumentException ex) { return unavailable(StructuredDiagnostic.NUMBER_OUT_OF_RANGE, ex.getMessage()); }
            }
        }
        return textJson(array, limits);
    }

    /**
     * An encoding failure forwards the codec's own diagnostic and detail; a rejection by the Text
     * constructor is reported as OUTPUT_TOO_LARGE.
     */
    private static StructuredProjection.Result textJson(StructuredValue value, StructuredLimits limits) {
        StructuredValueCodec.Encoding encoded = StructuredValueCodec.stableJson(value, limits, false);
        if (!encoded.valid()) return unavailable(encoded.diagnostic(), encoded.detail());
        try { return success(new AFNWirelessValue.Text(encoded.text())); }
        catch (IllegalArgumentException ex) { return unavailable(StructuredDiagnostic.OUTPUT_TOO_LARGE, ex.getMessage()); }
    }


    /** Passes a string through as TEXT after boundary validation. */
    private static StructuredProjection.Result wirelessText(String value, StructuredLimits limits) {
        // The detail message is chosen from the diagnostic: INVALID_JSON means the string failed
        // the codec's safety check, anything else means a size limit was exceeded.
        StructuredDiagnostic invalid = validateTextOutput(value, limits);
        if (invalid != StructuredDiagnostic.NONE) {
            return unavailable(invalid, invalid == StructuredDiagnostic.INVALID_JSON
                    ? "text output contains unsafe Unicode" : "text output exceeds the configured boundary");
        }
        // The Text constructor may still reject a string that passed validation; that case is
        // reported as OUTPUT_TOO_LARGE.
        try {
            return success(new AFNWirelessValue.Text(value));
        } catch (IllegalArgumentException ex) {
            return unavailable(StructuredDiagnostic.OUTPUT_TOO_LARGE, ex.getMessage());
        }
    }

    /** Projects a resolved structured value to AFN's information domain. */
    public static InformationResult toInformation(StructuredResolution resolution, StructuredLimits limits) {
        // Handles null and valueless resolutions in one branch, with the same diagnostics as
        // toWireless.
        if (resolution == null || !resolution.hasValue()) {
            return new InformationResult(Optional.empty(),
                    resolution == null ? StructuredDiagnostic.ABSENT_SOURCE : resolution.diagnostic(),
                    resolution == null ? "null resolution" : resolution.detail());
        }
        StructuredValue value = resolution.value();
        // Unlike the text helpers, number conversion and array element conversion have no local
        // try, so their failures land in this catch as NUMBER_OUT_OF_RANGE.
        try {
            return switch (value) {
                case StructuredValue.NumberValue number -> info(new InformationValue.RealValue(finiteDouble(number.value())));
                case StructuredValue.BooleanValue bool -> info(new InformationValue.BooleanValue(bool.value()));
                case StructuredValue.StringValue string -> informationText(string.value(), limits);
                case StructuredValue.ArrayValue array -> projectInformationArray(array, limits);
                case StructuredValue.ObjectValue object -> infoText(value, limits);
                case StructuredValue.NullValue ignored -> unavailableInfo(StructuredDiagnostic.NONE, "null has no information projection");
            };
        } catch (IllegalArgumentException ex) { return unavailableInfo(StructuredDiagnostic.NUMBER_OUT_OF_RANGE, ex.getMessage()); }
    }

    /**
     * Applies the same array rules as projectWirelessArray but uses early returns. Here the
     * RealValue construction is also unguarded, so both element and list rejections reach
     * toInformation's catch.
     */
    private static InformationResult projectInformationArray(StructuredValue.ArrayValue array, StructuredLimits limits) {
        if (array.values().isEmpty() || array.values().size() > limits.maxRealComponents()) return infoText(array, limits);
        ArrayList<Double> numbers = new ArrayList<>(array.values().size());
        for (StructuredValue value : array.values()) {
            // The first non-number abandons the numeric list, even if earlier elements were
            // already converted.
            if (!(value instanceof StructuredValue.NumberValue number)) return infoText(array, limits);
            numbers.add(finiteDouble(number.value()));
        }
        return info(new InformationValue.RealValue(numbers));
    }

    private static StructuredProjection.Result success(AFNWirelessValue value) { return new StructuredProjection.Result(Optional.of(value), StructuredDiagnostic.NONE, ""); }

    /**
     * Example: 1e400 converts to Infinity and is rejected. 1e-400 converts to 0.0 while signum is
     * 1, so it is rejected as underflow, and -1e-400 gives -0.0, which also equals 0.0. A true
     * zero such as 0.000 has signum 0 and is accepted.
     */
    private static double finiteDouble(BigDecimal value) {
        double converted = value.doubleValue();
        if (!Double.isFinite(converted)) throw new IllegalArgumentException("number cannot be represented as a finite REAL");
        if (converted == 0.0D && value.signum() != 0) throw new IllegalArgumentException("non-zero number underflows the REAL range");
        return converted;
    }
    /**
     * Coerces a null diagnostic to NONE so a codec encoding without a diagnostic still yields a
     * well-formed empty result.
     */
    private static StructuredProjection.Result unavailable(StructuredDiagnostic diagnostic, String detail) { return new StructuredProjection.Result(Optional.empty(), diagnostic == null ? StructuredDiagnostic.NONE : diagnostic, detail); }
    private static InformationResult info(InformationValue value) { return new InformationResult(Optional.of(value), StructuredDiagnostic.NONE, ""); }
    /**
     * Information-domain counterpart of textJson, with the same diagnostic mapping.
     */
    private static InformationResult infoText(StructuredValue value, StructuredLimits limits) {
        StructuredValueCodec.Encoding encoded = StructuredValueCodec.stableJson(value, limits, false);
        if (!encoded.valid()) return unavailableInfo(encoded.diagnostic(), encoded.detail());
        try { return info(new InformationValue.TextValue(encoded.text())); }
        catch (IllegalArgumentException ex) { return unavailableInfo(StructuredDiagnostic.OUTPUT_TOO_LARGE, ex.getMessage()); }
    }
    /**
     * Information-domain counterpart of wirelessText, with the same messages and diagnostics.
     */
    private static InformationResult informationText(String value, StructuredLimits limits) {
        StructuredDiagnostic invalid = validateTextOutput(value, limits);
        if (invalid != StructuredDiagnostic.NONE) {
            return unavailableInfo(invalid, invalid == StructuredDiagnostic.INVALID_JSON
                    ? "text output contains unsafe Unicode" : "text output exceeds the configured boundary");
        }
        try {
            return info(new InformationValue.TextValue(value));
        } catch (IllegalArgumentException ex) {
            return unavailableInfo(StructuredDiagnostic.OUTPUT_TOO_LARGE, ex.getMessage());
        }
    }

    /**
     * The safety check runs first, so a string that is both unsafe and oversized reports
     * INVALID_JSON. Either size limit alone rejects. The code point count treats a surrogate pair
     * as one, so an emoji counts 1 here though it occupies two chars.
     */
    private static StructuredDiagnostic validateTextOutput(String value, StructuredLimits limits) {
        if (!StructuredValueCodec.safeString(value)) return StructuredDiagnostic.INVALID_JSON;
        if (StructuredValueCodec.utf8Length(value) > limits.maxOutputUtf8Bytes()
                || value.codePointCount(0, value.length()) > limits.maxOutputCodePoints()) {
            return StructuredDiagnostic.OUTPUT_TOO_LARGE;
        }
        return StructuredDiagnostic.NONE;
    }

    /**
     * Like unavailable, maps a null diagnostic to NONE.
     */
    private static InformationResult unavailableInfo(StructuredDiagnostic diagnostic, String detail) { return new InformationResult(Optional.empty(), diagnostic == null ? StructuredDiagnostic.NONE : diagnostic, detail); }
}

/*
 * Immutable set of integer bounds on rule source, parsing, evaluation and output, all checked when
 * the record is constructed. The canonical constructor takes 26 bounds. The shorter 24-argument
 * form copies the source byte and code-point bounds into maxInputUtf8Bytes and maxInputCodePoints.
 * DEFAULTS uses the shorter form. It sets, for example, 1024 accesses per evaluation, 256
 * intermediate nodes, 34 significant digits and 3 round digits. Every bound must be at least 1
 * except maxRoundDigits, which may be 0.
 */
package com.daltedex.structured;

/**
 * Bounds for structured-rule input and operations.
 */
public record StructuredLimits(int maxSourceUtf8Bytes, int maxSourceCodePoints, int maxDeviceSourceUtf8Bytes,
                               int maxAstNodes, int maxJsonDepth, int maxJsonNodes, int maxArrayLength,
                               int maxObjectMembers, int maxPathDepth, int maxCallDepth, int maxReferences,
                               int maxFunctionArguments, int maxStringLiteralUtf8Bytes, int maxJoinSeparatorUtf8Bytes,
                               int maxAccessesPerEvaluation, int maxIntermediateUtf8Bytes, int maxIntermediateNodes,
                               int maxNumberTokenUtf8Bytes, int maxNumberSignificantDigits, int maxAbsoluteExponent,
                               int maxOutputUtf8Bytes, int maxOutputCodePoints, int maxRealComponents, int maxRoundDigits,
                               int maxInputUtf8Bytes, int maxInputCodePoints) {

    /** Uses the source bounds as the text-input bounds. */
    public StructuredLimits(
        int maxSourceUtf8Bytes, int maxSourceCodePoints, int maxDeviceSourceUtf8Bytes,
        int maxAstNodes, int maxJsonDepth, int maxJsonNodes, int maxArrayLength,
        int maxObjectMembers, int maxPathDepth, int maxCallDepth, int maxReferences,
        int maxFunctionArguments, int maxStringLiteralUtf8Bytes, int maxJoinSeparatorUtf8Bytes,
        int maxAccessesPerEvaluation, int maxIntermediateUtf8Bytes, int maxIntermediateNodes,
        int maxNumberTokenUtf8Bytes, int maxNumberSignificantDigits, int maxAbsoluteExponent,
        int maxOutputUtf8Bytes, int maxOutputCodePoints, int maxRealComponents, int maxRoundDigits) {
        // The source bounds are passed twice. With DEFAULTS, this makes maxInputUtf8Bytes 4096 and
        // maxInputCodePoints 1024.
        this(maxSourceUtf8Bytes, maxSourceCodePoints, maxDeviceSourceUtf8Bytes, maxAstNodes, maxJsonDepth,
            maxJsonNodes, maxArrayLength, maxObjectMembers, maxPathDepth, maxCallDepth, maxReferences,
            maxFunctionArguments, maxStringLiteralUtf8Bytes, maxJoinSeparatorUtf8Bytes, maxAccessesPerEvaluation,
            maxIntermediateUtf8Bytes, maxIntermediateNodes, maxNumberTokenUtf8Bytes, maxNumberSignificantDigits,
            maxAbsoluteExponent, maxOutputUtf8Bytes, maxOutputCodePoints, maxRealComponents, maxRoundDigits,
            maxSourceUtf8Bytes, maxSourceCodePoints);
    }

    /** Default budgets. */
    public static final StructuredLimits DEFAULTS = new StructuredLimits(
        4096, 1024, 16384, 128, 8, 256, 128, 64, 8, 8, 16, 8,
        1024, 64, 1024, 4096, 256, 64, 34, 308, 4096, 1024, 128, 3);

    /**
     * The checks run in this order, and the first non-positive value throws, so the exception
     * names only one component even when several are bad.
     */
    public StructuredLimits {
        // Input bounds are checked first. A zero maxSourceUtf8Bytes given to the short constructor
        // is therefore reported as maxInputUtf8Bytes, because that copy fails first.
        requirePositive(maxInputUtf8Bytes, "maxInputUtf8Bytes");
        requirePositive(maxInputCodePoints, "maxInputCodePoints");
        requirePositive(maxSourceUtf8Bytes, "maxSourceUtf8Bytes");
        requirePositive(maxSourceCodePoints, "maxSourceCodePoints");
        requirePositive(maxDeviceSourceUtf8Bytes, "maxDeviceSourceUtf8Bytes");
        requirePositive(maxAstNodes, "maxAstNodes");
        requirePositive(maxJsonDepth, "maxJsonDepth");
        requirePositive(maxJsonNodes, "maxJsonNodes");
        requirePositive(maxArrayLength, "maxArrayLength");
        requirePositive(maxObjectMembers, "maxObjectMembers");
        requirePositive(maxPathDepth, "maxPathDepth");
        requirePositive(maxCallDepth, "maxCallDepth");
        requirePositive(maxReferences, "maxReferences");
        requirePositive(maxFunctionArguments, "maxFunctionArguments");
        requirePositive(maxStringLiteralUtf8Bytes, "maxStringLiteralUtf8Bytes");
        requirePositive(maxJoinSeparatorUtf8Bytes, "maxJoinSeparatorUtf8Bytes");
        requirePositive(maxAccessesPerEvaluation, "maxAccessesPerEvaluation");
        requirePositive(maxIntermediateUtf8Bytes, "maxIntermediateUtf8Bytes");
        requirePositive(maxIntermediateNodes, "maxIntermediateNodes");
        requirePositive(maxNumberTokenUtf8Bytes, "maxNumberTokenUtf8Bytes");
        requirePositive(maxNumberSignificantDigits, "maxNumberSignificantDigits");
        requirePositive(maxAbsoluteExponent, "maxAbsoluteExponent");
        requirePositive(maxOutputUtf8Bytes, "maxOutputUtf8Bytes");
        requirePositive(maxOutputCodePoints, "maxOutputCodePoints");
        requirePositive(maxRealComponents, "maxRealComponents");
        // Zero is allowed here; only negative values are rejected.
        if (maxRoundDigits < 0) throw new IllegalArgumentException("maxRoundDigits must not be negative");
    }

    /**
     * Rejects zero and negatives, and the message names the offending component.
     */
    private static void requirePositive(int value, String name) {
        if (value < 1) throw new IllegalArgumentException(name + " must be positive");
    }
}

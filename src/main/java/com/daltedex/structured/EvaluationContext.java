/*
 * Tracks the work of one evaluation against StructuredLimits. Each access() call counts toward
 * maxAccessesPerEvaluation. Structure charging also counts nodes toward maxIntermediateNodes, and
 * each charged node is an access too. When a budget is exceeded, the error is stored and false is
 * returned so the caller can stop. CompiledRule reads failed(), failure() and accesses()
 * afterward. The counters never reset, so one context serves a single evaluation.
 */
package com.daltedex.structured;

import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Objects;

/** Measured evaluation state. */
final class EvaluationContext {
    private final StructuredRootProvider provider;
    private final StructuredLimits limits;
    private int accesses;
    private int structuredNodes;
    private StructuredResolution failure;
    private MathContext arithmeticMathContext;

    EvaluationContext(StructuredRootProvider provider, StructuredLimits limits) {
        this.provider = Objects.requireNonNull(provider, "structured root provider");
        this.limits = Objects.requireNonNull(limits, "structured limits");
    }

    StructuredRootProvider provider() { return provider; }
    StructuredLimits limits() { return limits; }

    /** Bounded precision shared by decimal arithmetic. */
    MathContext arithmeticMathContext() {
        // Built on first use and reused afterward. Precision is maxNumberSignificantDigits, which
        // is 34 in DEFAULTS, with half-even rounding.
        if (arithmeticMathContext == null) {
            arithmeticMathContext = new MathContext(limits.maxNumberSignificantDigits(), RoundingMode.HALF_EVEN);
        }
        return arithmeticMathContext;
    }

    boolean access() {
        // The count increments before the check: with a limit of 1024, call 1024 passes and call
        // 1025 fails. Later calls keep counting and overwrite failure.
        if (++accesses > limits.maxAccessesPerEvaluation()) {
            failure = StructuredResolution.error(StructuredDiagnostic.BUDGET_EXCEEDED, "rule node access budget exceeded");
            return false;
        }
        return true;
    }

    /** Charges every node of a structure; a wrapped scalar costs one extra node. */
    boolean chargeStructure(StructuredValue value, boolean wrapScalar) {
        Objects.requireNonNull(value, "structured value");
        // A scalar with wrapScalar set costs two nodes and two accesses. An array or object is
        // never charged the extra node.
        if (wrapScalar && !(value instanceof StructuredValue.ArrayValue)
            && !(value instanceof StructuredValue.ObjectValue) && !chargeStructureNode()) return false;
        return chargeStructure(value);
    }

    /**
     * Depth-first: charges the value itself, then each child, and stops at the first refusal. An
     * array of two scalars costs 3 nodes.
     */
    private boolean chargeStructure(StructuredValue value) {
        if (!chargeStructureNode()) return false;
        if (value instanceof StructuredValue.ArrayValue array) {
            for (StructuredValue child : array.values()) if (!chargeStructure(child)) return false;
        } else if (value instanceof StructuredValue.ObjectValue object) {
            for (StructuredValue child : object.values().values()) if (!chargeStructure(child)) return false;
        }
        return true;
    }

    private boolean chargeStructureNode() {
        // The node budget is checked first, and when it fails, access() is not called. Otherwise
        // the node also counts as an access, so either budget can stop the walk.
        if (++structuredNodes > limits.maxIntermediateNodes()) {
            failure = StructuredResolution.error(StructuredDiagnostic.BUDGET_EXCEEDED,
                "structured serialization node budget exceeded");
            return false;
        }
        return access();
    }

    boolean failed() { return failure != null; }
    int accesses() { return accesses; }
    StructuredResolution failure() {
        // Gives a generic budget error when none was recorded; CompiledRule calls this only after
        // failed() is true.
        return failure == null
            ? StructuredResolution.error(StructuredDiagnostic.BUDGET_EXCEEDED, "rule evaluation failed")
            : failure;
    }
}

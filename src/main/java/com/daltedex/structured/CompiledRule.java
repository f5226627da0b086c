/*
 * Holds one compiled rule: either an expression tree ready to run, or a failure diagnostic with
 * detail text, together with the roots the rule reads. The package-private factories build each
 * form: invalid leaves the expression null, while valid copies the compiler's root set and
 * RootFlags into immutable lists. evaluateMeasured runs the expression against a provider inside a
 * fresh EvaluationContext that counts accesses and records budget failures. The wireless and
 * information variants pass the plain resolution to StructuredProjection with the same limits. An
 * invalid rule returns an error resolution with zero visits and never uses the provider.
 */
package com.daltedex.structured;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/**
 * Immutable compiled structured-rule program.
 */
public final class CompiledRule {
    private final String source;
    private final StructuredLimits limits;
    private final StructuredRuleCompiler.RootMode rootMode;
    /**
     * Null for a rule built by invalid(); valid() and every evaluation path check this before use.
     */
    private final Expression expression;
    private final StructuredDiagnostic diagnostic;
    private final String detail;
    /**
     * Kept in the insertion order of the compiler's LinkedHashSet, so the first reference to a
     * root fixes its position.
     */
    private final List<String> referencedRoots;
    private final List<RootReference> rootReferences;
    private final boolean bareRoot;
    private final List<String> referencedStrengthRoots;
    private final boolean rootStrength;

    /**
     * A zero-length span is accepted, because only a negative start or an end before the start is
     * rejected.
     */
    public record RootReference(String name, int sourceStart, int sourceEnd, boolean explicitDollarRoot) {
        public RootReference {
            Objects.requireNonNull(name, "structured root reference name");
            if (sourceStart < 0 || sourceEnd < sourceStart) {
                throw new IllegalArgumentException("invalid structured root source span");
            }
        }
    }

    /** Value and measured evaluation work. */
    public record Evaluation(StructuredResolution resolution, int nodeVisits) {
        /**
         * nodeVisits carries EvaluationContext.accesses(), so it counts structure charges as well
         * as plain accesses.
         */
        public Evaluation {
            Objects.requireNonNull(resolution, "structured evaluation resolution");
            if (nodeVisits < 0) throw new IllegalArgumentException("nodeVisits must not be negative");
        }
    }

    /**
     * nodeCount reports nodes(), and valid() takes the set and RootFlags that collectRoots fills.
     */
    interface Expression {
        StructuredResolution evaluate(EvaluationContext context);
        int nodes();
        void collectRoots(LinkedHashSet<String> roots, RootFlags flags);
        boolean containsJsonCall();
    }

    /**
     * Mutable accumulator written during root collection; valid() copies its three fields into the
     * immutable rule.
     */
    static final class RootFlags {
        boolean bareRoot;
        boolean rootStrength;
        final LinkedHashSet<String> strengthRoots = new LinkedHashSet<>();
    }

    /**
     * Leaves strength roots empty and rootStrength false, which is the form invalid() needs.
     */
    CompiledRule(String source, StructuredLimits limits, StructuredRuleCompiler.RootMode rootMode, Expression expression,
                 StructuredDiagnostic diagnostic, String detail, List<String> referencedRoots,
                 List<RootReference> rootReferences, boolean bareRoot) {
        this(source, limits, rootMode, expression, diagnostic, detail, referencedRoots, rootReferences, bareRoot,
            List.of(), false);
    }

    /**
     * Null inputs are normalized: source and detail become empty, diagnostic becomes NONE, and a
     * null root list becomes empty. List.copyOf gives lists the caller cannot change, and it
     * rejects null elements. referencedStrengthRoots has no null fallback, and both callers pass a
     * non-null list.
     */
    private CompiledRule(String source, StructuredLimits limits, StructuredRuleCompiler.RootMode rootMode, Expression expression,
                         StructuredDiagnostic diagnostic, String detail, List<String> referencedRoots,
                         List<RootReference> rootReferences, boolean bareRoot, List<String> referencedStrengthRoots,
                         boolean rootStrength) {
        this.source = source == null ? "" : source;
        this.limits = Objects.requireNonNull(limits, "structured limits");
        this.rootMode = Objects.requireNonNull(rootMode, "root mode");
        this.expression = expression;
        this.diagnostic = diagnostic == null ? StructuredDiagnostic.NONE : diagnostic;
        this.detail = detail == null ? "" : detail;
        this.referencedRoots = List.copyOf(referencedRoots == null ? List.of() : referencedRoots);
        this.rootReferences = List.copyOf(rootReferences == null ? List.of() : rootReferences);
        this.bareRoot = bareRoot;
        this.referencedStrengthRoots = List.copyOf(referencedStrengthRoots);
        this.rootStrength = rootStrength;
    }

    public String source() { return source; }
    public StructuredDiagnostic diagnostic() { return diagnostic; }
    public String detail() { return detail; }
    /**
     * Both conditions are required, so invalid() called with NONE still yields an invalid rule,
     * because its expression is null.
     */
    public boolean valid() { return expression != null && diagnostic == StructuredDiagnostic.NONE; }
    public boolean active() { return valid(); }
    /**
     * An invalid rule reports 0 nodes, because it has no tree.
     */
    public int nodeCount() { return expression == null ? 0 : expression.nodes(); }
    public List<String> referencedRoots() { return referencedRoots; }
    /** Alias for {@link #referencedRoots()}. */
    public List<String> rootNames() { return referencedRoots; }
    /** Roots whose strength is referenced by the rule. */
    public List<String> referencedStrengthRoots() { return referencedStrengthRoots; }
    public boolean usesRootStrength() { return rootStrength; }
    public List<RootReference> rootReferences() { return rootReferences; }
    public boolean hasBareRoot() { return bareRoot; }
    public StructuredRuleCompiler.RootMode rootMode() { return rootMode; }

    /** Evaluates the rule; invalid programs return their diagnostic as an error value. */
    public StructuredResolution evaluate(StructuredRootProvider provider) {
        return evaluateMeasured(provider).resolution();
    }

    /** Evaluates and reports the number of charged accesses. */
    public Evaluation evaluateMeasured(StructuredRootProvider provider) {
        // This runs before the provider null check, so an invalid rule returns its error even for
        // a null provider. A rule with no expression but diagnostic NONE reports
        // INVALID_EXPRESSION rather than a NONE error.
        if (!valid()) {
            return new Evaluation(StructuredResolution.error(diagnostic == StructuredDiagnostic.NONE
                ? StructuredDiagnostic.INVALID_EXPRESSION : diagnostic, detail), 0);
        }
        Objects.requireNonNull(provider, "structured root provider");
        // A new context for each call starts the access count, node count and failure at zero.
        EvaluationContext context = new EvaluationContext(provider, limits);
        StructuredResolution result = expression.evaluate(context);
        // A failure recorded in the context overrides a non-error result, so an exceeded budget is
        // not returned as a value. An ERROR from the expression is kept as it is.
        if (context.failed() && result.state() != StructuredResolution.State.ERROR) result = context.failure();
        // The count can exceed the budget by one: with maxAccessesPerEvaluation 1024, the refused
        // call leaves accesses at 1025.
        return new Evaluation(result, context.accesses());
    }

    /**
     * The measured visit count is dropped here; only the resolution is projected.
     */
    public StructuredProjection.Result evaluateWireless(StructuredRootProvider provider) {
        return StructuredProjection.toWireless(evaluate(provider), limits);
    }

    public StructuredProjection.InformationResult evaluateInformation(StructuredRootProvider provider) {
        return StructuredProjection.toInformation(evaluate(provider), limits);
    }

    /**
     * A null root gives false instead of reaching the list lookup.
     */
    public boolean references(String root) { return root != null && referencedRoots.contains(root); }

    static CompiledRule invalid(String source, StructuredLimits limits, StructuredRuleCompiler.RootMode mode,
                                StructuredDiagnostic diagnostic, String detail) {
        return new CompiledRule(source, limits, mode, null, diagnostic, detail, List.of(), List.of(), false);
    }

    static CompiledRule valid(String source, StructuredLimits limits, StructuredRuleCompiler.RootMode mode,
                              Expression expression, LinkedHashSet<String> roots,
                              List<RootReference> rootReferences, RootFlags flags) {
        // Copies the roots in set order and the strength roots from flags. The constructor then
        // copies every list again into immutable form.
        return new CompiledRule(source, limits, mode, expression, StructuredDiagnostic.NONE, "", new ArrayList<>(roots),
            rootReferences, flags.bareRoot, new ArrayList<>(flags.strengthRoots), flags.rootStrength);
    }
}

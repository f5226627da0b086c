/*
 * Keeps the condition and strength results current by queueing itself on StructuredRuleScheduler
 * whenever the input, the strength or the rules configuration changes. inputChanged(),
 * strengthChanged() and maintain() only set dirty flags and enqueue; the scheduler then calls
 * afn$evaluateStructuredRules with budgets for rules and node visits. A batch recompiles both
 * rules when the configuration revision moves, evaluates the condition before the strength, and
 * reports unfinished work so that it is called again. Once no rule is dirty, it passes the pending
 * pulse to the change callback and clears it.
 */
package com.daltedex.mailbox;

import com.daltedex.structured.CompiledRule;
import com.daltedex.structured.StructuredLimits;
import com.daltedex.structured.StructuredResolution;
import com.daltedex.structured.StructuredRootProvider;
import com.daltedex.structured.StructuredRuleCompiler;
import com.daltedex.structured.StructuredRuleScheduler;
import com.daltedex.structured.StructuredRuleWork;
import com.daltedex.structured.StructuredRulesConfig;
import com.daltedex.structured.StructuredValue;

import java.math.BigDecimal;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;

/**
 * Evaluates optional condition and strength rules for signal activation.
 *
 * <p>A condition decides whether the signal is active and a strength rule gives its power.
 * {@code pendingEdit} is a one-shot pulse edge passed to the change callback once all dirty rules
 * have been evaluated.</p>
 */
public final class SignalActivationRuntime implements StructuredRuleWork {
    private final ServerLevel level;
    private final SignalActivationSettings settings;
    private final BooleanSupplier valid;
    private final Function<StructuredLimits, StructuredRootProvider> input;
    private final Consumer<Boolean> changed;

    private CompiledRule conditionRule;
    private CompiledRule strengthRule;
    private StructuredLimits limits;
    private long limitsRevision = Long.MIN_VALUE;
    private boolean conditionDirty;
    private boolean strengthDirty;
    private boolean conditionAllowed;
    private boolean pendingEdit;
    private boolean conditionActive;
    private int strength;

    public SignalActivationRuntime(ServerLevel level, SignalActivationSettings settings,
                                   BooleanSupplier valid, Function<StructuredLimits, StructuredRootProvider> input,
                                   Consumer<Boolean> changed) {
        this.level = level;
        this.settings = settings;
        this.valid = valid;
        this.input = input;
        this.changed = changed;
        // With no strength rule the signal has full strength 15; with one it starts at 0 until its
        // first evaluation.
        this.strength = settings.strength().isEmpty() ? 15 : 0;
    }

    public boolean conditionActive() { return conditionActive; }
    public int strength() { return strength; }

    /** Marks the configured rules dirty and schedules their evaluation. */
    public void inputChanged(boolean local, boolean valueChanged) {
        // Non-local input makes the next condition evaluation false whatever the rule returns.
        conditionAllowed = local;
        conditionDirty = !settings.condition().isEmpty();
        strengthDirty = !settings.strength().isEmpty();
        // A pulse stays latched over further local inputs until the callback gets it. Any
        // non-local input cancels it.
        pendingEdit = local && (pendingEdit || valueChanged && settings.activateOnChange());
        // Enqueued even with no rules, so a batch still runs and delivers the callback.
        StructuredRuleScheduler.enqueue(level, this);
    }

    public void strengthChanged() {
        strengthDirty = !settings.strength().isEmpty();
        if (strengthDirty) StructuredRuleScheduler.enqueue(level, this);
    }

    public void maintain() {
        // A changed revision makes the next batch recompile and re-evaluate both rules under the
        // new limits.
        if (limitsRevision != StructuredRulesConfig.configurationRevision()) {
            conditionDirty = !settings.condition().isEmpty();
            strengthDirty = !settings.strength().isEmpty();
            StructuredRuleScheduler.enqueue(level, this);
        }
    }

    public void close() {
        StructuredRuleScheduler.remove(level, this);
        conditionActive = false;
        pendingEdit = false;
    }

    @Override public boolean afn$isStructuredRuleWorkValid() { return valid.getAsBoolean(); }

    @Override
    public StructuredRuleWork.Batch afn$evaluateStructuredRules(int maxRules, int maxNodeVisits) {
        int perRule = Math.max(1, StructuredRulesConfig.maxNodeVisitsPerRule());
        // A budget too small for one rule does no work but reports more, so the scheduler comes
        // back later.
        if (maxRules < 1 || maxNodeVisits < perRule) {
            return new StructuredRuleWork.Batch(0, 0, true);
        }
        long revision = StructuredRulesConfig.configurationRevision();
        // limits is null before the first batch, so the rules are always compiled once.
        if (limits == null || limitsRevision != revision) {
            limits = StructuredRulesConfig.snapshotLimits();
            limitsRevision = revision;
            conditionRule = settings.condition().isEmpty() ? null
                : StructuredRuleCompiler.compileSingleCondition(settings.condition(), limits);
            strengthRule = settings.strength().isEmpty() ? null
                : StructuredRuleCompiler.compileSingleSignalStrength(settings.strength(), limits);
        }

        int rules = 0;
        int visits = 0;
        if (conditionDirty) {
            conditionDirty = false;
            CompiledRule.Evaluation result = evaluate(conditionRule);
            // The condition is active only if allowed and the result is a BooleanValue holding
            // true; absent or non-boolean results give false.
            boolean next = conditionAllowed && result.resolution().hasValue()
                && result.resolution().value() instanceof StructuredValue.BooleanValue bool
                && bool.value();
            conditionActive = next;
            visits += result.nodeVisits();
            rules++;
        }
        // The strength waits while the rule or visit budget is spent. For example, with maxRules 1
        // and a dirty condition it stays dirty and more is true.
        if (strengthDirty && rules < maxRules && maxNodeVisits - visits >= perRule) {
            strengthDirty = false;
            CompiledRule.Evaluation result = evaluate(strengthRule);
            strength = numericStrength(result.resolution());
            visits += result.nodeVisits();
            rules++;
        }
        boolean more = conditionDirty || strengthDirty;
        // The callback fires only after both rules are up to date, so listeners never see a new
        // condition paired with an old strength.
        if (!more) {
            boolean pulse = pendingEdit;
            pendingEdit = false;
            changed.accept(pulse);
        }
        return new StructuredRuleWork.Batch(rules, visits, more);
    }

    private CompiledRule.Evaluation evaluate(CompiledRule rule) {
        // A disabled system or a missing or invalid rule gives an absent result with 0 visits, so
        // the condition is false and the strength is 0.
        if (!StructuredRulesConfig.enabled() || rule == null || !rule.valid()) {
            return new CompiledRule.Evaluation(StructuredResolution.absent(), 0);
        }
        try {
            return rule.evaluateMeasured(input.apply(limits));
        } catch (RuntimeException | LinkageError ignored) {
            return new CompiledRule.Evaluation(StructuredResolution.absent(), 0);
        }
    }

    /**
     * Unwraps a one-element array, then clamps to 0..15 and truncates fractions: 7.9 gives 7, [20]
     * gives 15, -3 gives 0 and a boolean gives 0.
     */
    public static int numericStrength(StructuredResolution result) {
        if (!result.hasValue()) return 0;
        StructuredValue value = result.value();
        if (value instanceof StructuredValue.ArrayValue array && array.values().size() == 1) {
            value = array.values().getFirst();
        }
        if (value instanceof StructuredValue.NumberValue number) {
            if (number.value().signum() <= 0) return 0;
            return number.value().compareTo(BigDecimal.valueOf(15L)) >= 0 ? 15 : number.value().intValue();
        }
        return 0;
    }
}

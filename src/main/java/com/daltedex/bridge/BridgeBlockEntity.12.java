package com.daltedex.bridge;

import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeState;
import com.daltedex.network.AFNKey;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.AuthBoardSecurityAccess;
import com.daltedex.security.AuthBoardVisualAccess;
import com.daltedex.structured.CompiledRule;
import com.daltedex.structured.StructuredDiagnostic;
import com.daltedex.structured.StructuredLimits;
import com.daltedex.structured.StructuredRuleCompiler;
import com.daltedex.structured.StructuredRuleWork;
import com.daltedex.structured.StructuredRulesConfig;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.createmod.catnip.data.Couple;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BridgeBlockEntity extends BlockEntity
        implements AuthBoardVisualAccess, AuthBoardSecurityAccess, BridgeComputerAccess,
        AFNRemoteWakeService.RemoteWakeTarget, StructuredRuleWork {
    private BridgeState state = new BridgeState();
    private Map<UUID, BridgeRuleRuntime> structuredRules;
    private Map<UUID, BridgeRuleRuntime> activationConditions;
    private Map<UUID, BridgeRuleRuntime> outputStrengthRules;
    private Map<UUID, List<StrengthRuleTarget>> structuredStrengthDependents;
    private Map<UUID, Integer> structuredObservedStrengths;

    private record StructuredPlan(Map<UUID, BridgeRuleRuntime> runtimes,
            Map<UUID, List<UUID>> dependents, Set<UUID> referenced) { }

    private record ConditionPlan(Map<UUID, BridgeRuleRuntime> runtimes,
            Map<UUID, List<UUID>> dependents) { }

    private enum StrengthRuleKind {
        OUTPUT,
        CONDITION,
        SIGNAL_STRENGTH
    }

    private record StrengthRuleTarget(StrengthRuleKind kind, UUID channelId) { }

    /**
     * Result of preparing a candidate state: valid only with a state and plan and an empty error
     * key; a null key is normalised to empty.
     */
    private record CandidatePreparation(BridgeState state, StructuredPlan plan, String errorKey) {
        private CandidatePreparation {
            errorKey = errorKey == null ? "" : errorKey;
        }

        private static CandidatePreparation error(String errorKey) {
            return new CandidatePreparation(null, null, errorKey);
        }

        private boolean valid() {
            return state != null && plan != null && errorKey.isEmpty();
        }
    }

    /**
     * Validates a candidate bridge state and builds its output-rule plan; when rewriteRenames is
     * set, rule sources are rewritten so references to renamed channels follow the new names.
     * Returns an error key instead of partial results on any failure.
     */
    private CandidatePreparation prepareStructuredCandidate(BridgeState candidate, boolean rewriteRenames) {
        if (candidate == null) return CandidatePreparation.error("message.create_afn.bridge.invalid_channel");
        // With no rules of any kind there is nothing to compile, so an empty plan is returned.
        if (!hasStructuredRules(candidate))
            return new CandidatePreparation(candidate, new StructuredPlan(Map.of(), Map.of(), Set.of()), "");
        StructuredLimits limits = StructuredRulesConfig.snapshotLimits();

        if (rewriteRenames) {
            boolean renamed = false;
            // Renames are detected by matching channel ids between the current and the candidate
            // state; rewriting only runs if at least one name changed.
            for (BridgeChannel current : state.channels()) {
                BridgeChannel replacement = candidate.find(current.id()).orElse(null);
                if (replacement != null && !current.name().equals(replacement.name())) {
                    renamed = true;
                    break;
                }
            }
            if (renamed) {
                // Iterates a copy because candidate.replace mutates the channel list during the
                // loop.
                for (BridgeChannel target : List.copyOf(candidate.channels())) {
                    if (!target.hasOutputRule()) continue;
                    CompiledRule original = StructuredRuleCompiler.compileNamed(
                            target.outputRuleSource(), limits);
                    if (!original.valid()) {
                        return CandidatePreparation.error(
                                "message.create_afn.structured_rule.invalid_source");
                    }
                    Map<String, String> rootRenames = new LinkedHashMap<>();
                    for (String rootName : original.referencedRoots()) {
                        // Old names are resolved against the current state, then followed by id
                        // into the candidate; a referenced channel that was removed makes the rule
                        // invalid.
                        BridgeChannel oldDependency = state.find(rootName).orElse(null);
                        BridgeChannel newDependency = oldDependency == null
                                ? null
                                : candidate.find(oldDependency.id()).orElse(null);
                        if (oldDependency != null && newDependency == null) {
                            return CandidatePreparation.error(
                                    "message.create_afn.structured_rule.invalid_source");
                        }
                        if (newDependency != null
                                && !rootName.equals(newDependency.name())) {
                            rootRenames.put(rootName, newDependency.name());
                        }
                    }
                    if (rootRenames.isEmpty()) continue;
                    StructuredRuleCompiler.RewriteResult rewrite =
                            StructuredRuleCompiler.renameNamedRoots(
                                    target.outputRuleSource(), rootRenames, limits);
                    if (!rewrite.valid()) {
                        return CandidatePreparation.error(
                                "message.create_afn.structured_rule.invalid_source");
                    }
                    if (rewrite.changed() && candidate.replace(target.withOutputRuleSource(
                            rewrite.source())) != BridgeState.MutationResult.OK) {
                        return CandidatePreparation.error(
                                "message.create_afn.bridge.invalid_channel");
                    }
                }
                // Second pass: activation conditions (false) then output signal strengths (true),
                // each with its own compiler and rename function.
                for (boolean strength : new boolean[] { false, true }) {
                    for (BridgeChannel target : List.copyOf(candidate.channels())) {
                        String source = strength ? target.outputSignalStrength()
                                : target.activationCondition();
                        if (source.isEmpty()) continue;
                        CompiledRule original = strength
                                ? StructuredRuleCompiler.compileBridgeSignalStrength(source, limits)
                                : StructuredRuleCompiler.compileBridgeCondition(source, limits);
                        if (!original.valid()) {
                            return CandidatePreparation.error(
                                    "message.create_afn.structured_rule.invalid_source");
                        }
                        Map<String, String> rootRenames = new LinkedHashMap<>();
                        for (String rootName : original.referencedRoots()) {
                            BridgeChannel oldDependency = state.find(rootName).orElse(null);
                            BridgeChannel newDependency = oldDependency == null
                                    ? null
                                    : candidate.find(oldDependency.id()).orElse(null);
                            if (oldDependency != null && newDependency == null) {
                                return CandidatePreparation.error(
                                        "message.create_afn.structured_rule.invalid_source");
                            }
                            if (newDependency != null && !rootName.equals(newDependency.name())) {
                                rootRenames.put(rootName, newDependency.name());
                            }
                        }
                        if (rootRenames.isEmpty()) continue;
                        StructuredRuleCompiler.RewriteResult rewrite = strength
                                ? StructuredRuleCompiler.renameBridgeSignalStrengthRoots(
                                        source, rootRenames, limits)
                                : StructuredRuleCompiler.renameBridgeConditionRoots(
                                        source, rootRenames, limits);
                        BridgeChannel rewritten = strength
                                ? target.toBuilder().outputSignalStrength(rewrite.source()).build()
                                : target.toBuilder().activationCondition(rewrite.source()).build();
                        // Rewritten is built before the validity check, but is only stored when
                        // the rewrite was valid and changed.
                        if (!rewrite.valid() || rewrite.changed()
                                && candidate.replace(rewritten) != BridgeState.MutationResult.OK) {
                            return CandidatePreparation.error(
                                    "message.create_afn.structured_rule.invalid_source");
                        }
                    }
                }
            }
        }

        // Output rules are compiled first because the condition and strength plans check wireless
        // separation against them.
        StructuredPlan plan = compileStructuredPlan(candidate, limits, null, true);
        for (BridgeRuleRuntime runtime : plan.runtimes().values()) {
            if (runtime.structuralBlocked) {
                return CandidatePreparation.error(
                        "message.create_afn.structured_rule.invalid_source");
            }
        }
        ConditionPlan conditionPlan =
                compileConditionPlan(candidate, limits, plan.runtimes());
        ConditionPlan strengthPlan =
                compileOutputStrengthPlan(candidate, limits, plan.runtimes());
        // The strength feedback check can block rules in any group, so all three groups are
        // checked again afterwards.
        validateStructuredStrengthFeedback(
                plan.runtimes(), conditionPlan.runtimes(), strengthPlan.runtimes());
        for (BridgeRuleRuntime output : plan.runtimes().values()) {
            if (output.structuralBlocked) {
                return CandidatePreparation.error(
                        "message.create_afn.structured_rule.invalid_source");
            }
        }
        for (BridgeRuleRuntime condition : conditionPlan.runtimes().values()) {
            if (condition.structuralBlocked) {
                return CandidatePreparation.error(
                        "message.create_afn.structured_rule.invalid_source");
            }
        }
        for (BridgeRuleRuntime strength : strengthPlan.runtimes().values()) {
            if (strength.structuralBlocked) {
                return CandidatePreparation.error(
                        "message.create_afn.structured_rule.invalid_source");
            }
        }
        return new CandidatePreparation(candidate, plan, "");
    }

    /**
     * Marks every output rule on a dependency cycle as statically failed; colors and path are
     * shared across roots so each node is finished once.
     */
    private void markStructuredCycles(Map<UUID, BridgeRuleRuntime> runtimes) {
        Map<UUID, Integer> colors = new HashMap<>();
        ArrayDeque<UUID> path = new ArrayDeque<>();
        for (UUID id : runtimes.keySet()) markStructuredCycles(id, runtimes, colors, path);
    }

    // Depth-first search: 1 marks a node on the current path, 2 a finished node.
    private void markStructuredCycles(UUID id, Map<UUID, BridgeRuleRuntime> runtimes,
            Map<UUID, Integer> colors, ArrayDeque<UUID> path) {
        // Already finished (2): every path below it was searched, so it is not revisited; this
        // keeps the search linear in the number of edges.
        if (colors.getOrDefault(id, 0) == 2) return;
        // Reaching a node still on the current path (1) closes a cycle: every node from its first
        // occurrence in the path to the end is part of the loop and is failed statically.
        if (colors.getOrDefault(id, 0) == 1) {
            boolean inCycle = false;
            for (UUID candidate : path) {
                if (candidate.equals(id)) inCycle = true;
                if (inCycle) {
                    BridgeRuleRuntime runtime = runtimes.get(candidate);
                    if (runtime != null) {
                        runtime.failStatic(StructuredDiagnostic.CYCLIC_REFERENCE,
                                "bridge output rules form a local cycle", true);
                    }
                }
            }
            BridgeRuleRuntime runtime = runtimes.get(id);
            if (runtime != null) {
                runtime.failStatic(StructuredDiagnostic.CYCLIC_REFERENCE,
                        "bridge output rules form a local cycle", true);
            }
            return;
        }
        colors.put(id, 1);
        path.addLast(id);
        BridgeRuleRuntime runtime = runtimes.get(id);
        if (runtime != null) {
            // Only dependencies that have their own runtime are followed; plain channels without
            // an output rule cannot continue a cycle.
            for (UUID dependency : runtime.dependencies) {
                if (runtimes.containsKey(dependency)) {
                    markStructuredCycles(dependency, runtimes, colors, path);
                }
            }
        }
        // Unwind the path before marking finished so sibling branches see an accurate current
        // path.
        path.removeLast();
        colors.put(id, 2);
    }

    private void validateStructuredWirelessSeparation(BridgeState candidate,
            Map<UUID, BridgeRuleRuntime> runtimes) {
        validateStructuredWirelessSeparation(candidate, runtimes, runtimes);
    }

    private void validateStructuredWirelessSeparation(BridgeState candidate,
            Map<UUID, BridgeRuleRuntime> runtimes,
            Map<UUID, BridgeRuleRuntime> outputRuntimes) {
        validateStructuredWirelessSeparation(candidate, runtimes, outputRuntimes, channel -> {
            Couple<RedstoneLinkNetworkHandler.Frequency> key = transmitterKey(channel);
            return key == null ? null : AFNKey.compile(key);
        });
    }

    private static void validateStructuredWirelessSeparation(BridgeState candidate,
            Map<UUID, BridgeRuleRuntime> runtimes,
            Map<UUID, BridgeRuleRuntime> outputRuntimes,
            Function<BridgeChannel, AFNKey> frequencyKey) {
        for (Map.Entry<UUID, BridgeRuleRuntime> entry : runtimes.entrySet()) {
            BridgeRuleRuntime runtime = entry.getValue();
            if (runtime.staticBlocked) continue;
            BridgeChannel target = candidate.find(entry.getKey()).orElse(null);
            AFNKey output;
            try {
                output = target == null ? null : frequencyKey.apply(target);
            } catch (RuntimeException | LinkageError ignored) {
                runtime.failStatic(StructuredDiagnostic.INVALID_EXPRESSION,
                        "derived output frequency is invalid", true);
                continue;
            }
            if (output == null) continue;
            // The check covers direct dependencies plus everything they reach through other output
            // rules, so an indirect loop through the radio network is caught too.
            Set<UUID> closure = new LinkedHashSet<>(runtime.dependencies);
            for (UUID dependencyId : runtime.dependencies) {
                collectStructuredDependencyClosure(dependencyId, outputRuntimes, closure);
            }
            for (UUID dependencyId : closure) {
                BridgeChannel dependency = candidate.find(dependencyId).orElse(null);
                // Dependencies that do not receive can never hear this output, so their frequency
                // does not matter.
                if (dependency == null || !dependency.receiveEnabled()) continue;
                try {
                    AFNKey input = frequencyKey.apply(dependency);
                    // A rule whose transmitted key is accepted by a receiving dependency would
                    // feed its own output back into its inputs over the air, forming a loop.
                    if (input != null && input.accepts(output)) {
                        runtime.failStatic(StructuredDiagnostic.CYCLIC_REFERENCE,
                                "derived wireless output overlaps a dependency receive frequency",
                                true);
                        break;
                    }
                } catch (RuntimeException | LinkageError ignored) {
                    runtime.failStatic(StructuredDiagnostic.INVALID_EXPRESSION,
                            "dependency frequency cannot be proven separate", true);
                    break;
                }
            }
        }
    }

    private static void collectStructuredDependencyClosure(UUID id,
            Map<UUID, BridgeRuleRuntime> runtimes, Set<UUID> result) {
        BridgeRuleRuntime runtime = runtimes.get(id);
        if (runtime == null) return;
        for (UUID dependency : runtime.dependencies) {
            // Set.add returning false stops recursion on revisits, so shared or cyclic
            // dependencies terminate.
            if (result.add(dependency)) collectStructuredDependencyClosure(dependency, runtimes, result);
        }
    }

    private String runtimeFingerprint(BridgeChannel channel, CompiledRule compiled) {
        // Fields are joined with NUL separators so adjacent values cannot run together into the
        // same string; any change in source, frequencies, receive flag, roots, auth data or boards
        // yields a different fingerprint.
        String material = channel.outputRuleSource() + "\0"
                + channel.primaryFrequency() + "\0"
                + channel.secondaryMode() + "\0"
                + channel.secondaryFrequency() + "\0"
                + channel.receiveEnabled() + "\0"
                + compiled.referencedRoots() + "\0"
                + authData() + "\0"
                + (channel.frequencyBoards() == null ? "legacy" : channel.frequencyBoards().toTag());
        // Name-based (version 3) UUID: a deterministic hash of the material, so equal inputs
        // always give an equal fingerprint.
        return UUID.nameUUIDFromBytes(material.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static boolean hasStructuredRules(BridgeState source) {
        if (source == null) return false;
        for (BridgeChannel channel : source.channels()) {
            if (channel.hasOutputRule() || channel.hasActivationCondition()
                    || channel.hasOutputSignalStrength()) return true;
        }
        return false;
    }

    private static int structuredSourceBytes(BridgeState source) {
        int total = 0;
        for (BridgeChannel channel : source.channels()) {
            total += channel.outputRuleSource().getBytes(StandardCharsets.UTF_8).length;
            total += channel.activationCondition().getBytes(StandardCharsets.UTF_8).length;
            total += channel.outputSignalStrength().getBytes(StandardCharsets.UTF_8).length;
        }
        return total;
    }

    private ConditionPlan compileConditionPlan(BridgeState candidate, StructuredLimits limits,
            Map<UUID, BridgeRuleRuntime> outputRuntimes) {
        return compileActivationProjectionPlan(candidate, limits, outputRuntimes, false);
    }

    private ConditionPlan compileOutputStrengthPlan(BridgeState candidate, StructuredLimits limits,
            Map<UUID, BridgeRuleRuntime> outputRuntimes) {
        return compileActivationProjectionPlan(candidate, limits, outputRuntimes, true);
    }

    private ConditionPlan compileActivationProjectionPlan(BridgeState candidate,
            StructuredLimits limits, Map<UUID, BridgeRuleRuntime> outputRuntimes,
            boolean strength) {
        Map<UUID, BridgeRuleRuntime> runtimes = new LinkedHashMap<>();
        Map<UUID, List<UUID>> dependents = new HashMap<>();
        // The byte budget is summed over all three rule sources of every channel, not per rule;
        // one oversized channel blocks every rule on the device.
        int sourceBytes = structuredSourceBytes(candidate);
        for (BridgeChannel channel : candidate.channels()) {
            String source = strength ? channel.outputSignalStrength() : channel.activationCondition();
            if (source.isEmpty()) continue;
            CompiledRule compiled = strength
                    ? StructuredRuleCompiler.compileBridgeSignalStrength(source, limits)
                    : StructuredRuleCompiler.compileBridgeCondition(source, limits);
            BridgeRuleRuntime runtime = new BridgeRuleRuntime(channel.id(), compiled, limits, 0L);
            if (sourceBytes > limits.maxDeviceSourceUtf8Bytes()) {
                runtime.failStatic(StructuredDiagnostic.BUDGET_EXCEEDED,
                        "device rule sources exceed the configured limit", true);
            } else if (!compiled.valid()) {
                runtime.failStatic(compiled.diagnostic(), compiled.detail(), false);
            } else {
                for (String name : compiled.referencedRoots()) {
                    BridgeChannel dependency = candidate.find(name).orElse(null);
                    if (dependency == null) {
                        runtime.failStatic(StructuredDiagnostic.MISSING_PATH,
                                "referenced channel does not exist: " + name, true);
                        continue;
                    }
                    // A strength reference records an extra strength edge; reading one's own
                    // strength is rejected, but a raw self reference (below) is allowed.
                    if (compiled.referencedStrengthRoots().contains(name)) {
                        runtime.strengthDependencies.add(dependency.id());
                        if (dependency.id().equals(channel.id())) {
                            runtime.failStatic(StructuredDiagnostic.CYCLIC_REFERENCE,
                                    "activation/strength rules cannot reference their own signal strength",
                                    true);
                        }
                    }
                    // Raw self references are kept out of dependencies so they are not treated as
                    // a cycle.
                    if (dependency.id().equals(channel.id())) runtime.referencesRawSelf = true;
                    else runtime.dependencies.add(dependency.id());
                    // Dependents include self references, so a channel's own change still
                    // re-evaluates its rule.
                    dependents.computeIfAbsent(dependency.id(), ignored -> new ArrayList<>())
                            .add(channel.id());
                }
            }
            runtimes.put(channel.id(), runtime);
        }
        // Wireless separation is checked against the output-rule graph, since radio feedback can
        // route through output rules.
        validateStructuredWirelessSeparation(candidate, runtimes, outputRuntimes);
        return new ConditionPlan(runtimes, dependents);
    }

    @SafeVarargs
    private static void validateStructuredStrengthFeedback(
            Map<UUID, BridgeRuleRuntime>... groups) {
        // The graph is only built if some rule reads a signal strength; without strength edges no
        // feedback loop of this kind is possible.
        Map<UUID, Set<UUID>> graph = null;
        for (Map<UUID, BridgeRuleRuntime> group : groups) {
            if (group == null) continue;
            for (BridgeRuleRuntime runtime : group.values()) {
                if (!runtime.strengthDependencies.isEmpty()) {
                    graph = new HashMap<>();
                    break;
                }
            }
            if (graph != null) break;
        }
        if (graph == null) return;

        for (Map<UUID, BridgeRuleRuntime> group : groups) {
            if (group == null) continue;
            for (BridgeRuleRuntime runtime : group.values()) {
                // Graph nodes are target channels; edges from all groups are merged, so a channel
                // with both an output rule and a condition contributes both rules' dependencies.
                graph.computeIfAbsent(runtime.targetId,
                        ignored -> new HashSet<>()).addAll(runtime.dependencies);
            }
        }
        for (Map<UUID, BridgeRuleRuntime> group : groups) {
            if (group == null) continue;
            for (BridgeRuleRuntime runtime : group.values()) {
                if (runtime.staticBlocked) continue;
                for (UUID source : runtime.strengthDependencies) {
                    boolean feedback;
                    // Reading one's own strength is only feedback if some dependency leads back to
                    // the target; the direct self edge alone is not counted here.
                    if (source.equals(runtime.targetId)) {
                        feedback = false;
                        for (UUID dependency : graph.getOrDefault(source, Set.of())) {
                            if (structuredDependencyReaches(
                                    dependency, runtime.targetId, graph, new HashSet<>())) {
                                feedback = true;
                                break;
                            }
                        }
                    } else {
                        feedback = structuredDependencyReaches(
                                source, runtime.targetId, graph, new HashSet<>());
                    }
                    if (feedback) {
                        runtime.failStatic(StructuredDiagnostic.CYCLIC_REFERENCE,
                                "signal-strength dependencies form a local activation/output feedback loop",
                                true);
                        // One feedback path is enough to block the rule.
                        break;
                    }
                }
            }
        }
    }

    private static boolean structuredDependencyReaches(UUID source, UUID target,
            Map<UUID, Set<UUID>> graph, Set<UUID> visited) {
        if (source.equals(target)) return true;
        // Visited nodes are not re-walked, which bounds the search and stops it on cycles.
        if (!visited.add(source)) return false;
        for (UUID dependency : graph.getOrDefault(source, Set.of())) {
            if (structuredDependencyReaches(dependency, target, graph, visited)) return true;
        }
        return false;
    }

    private void rebuildStructuredStrengthDependencies() {
        // Both indexes are reset first; they stay null when no non-blocked rule reads a strength.
        structuredStrengthDependents = null;
        structuredObservedStrengths = null;
        indexStructuredStrengthDependencies(structuredRules, StrengthRuleKind.OUTPUT);
        indexStructuredStrengthDependencies(
                activationConditions, StrengthRuleKind.CONDITION);
        indexStructuredStrengthDependencies(
                outputStrengthRules, StrengthRuleKind.SIGNAL_STRENGTH);
        if (structuredStrengthDependents != null) {
            // Observed strengths are only tracked when at least one rule depends on them.
            structuredObservedStrengths = new HashMap<>();
        }
    }

    private void indexStructuredStrengthDependencies(
            Map<UUID, BridgeRuleRuntime> runtimes, StrengthRuleKind kind) {
        if (runtimes == null) return;
        for (BridgeRuleRuntime runtime : runtimes.values()) {
            // Blocked rules are left out of the index, so they are never re-evaluated on strength
            // changes.
            if (runtime.staticBlocked || runtime.strengthDependencies.isEmpty()) continue;
            if (structuredStrengthDependents == null) {
                structuredStrengthDependents = new HashMap<>();
            }
            StrengthRuleTarget target =
                    new StrengthRuleTarget(kind, runtime.targetId);
            for (UUID source : runtime.strengthDependencies) {
                structuredStrengthDependents
                        .computeIfAbsent(source, ignored -> new ArrayList<>())
                        .add(target);
            }
        }
    }

}

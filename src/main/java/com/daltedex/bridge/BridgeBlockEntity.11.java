package com.daltedex.bridge;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeState;
import com.daltedex.bridge.model.PortPosition;
import com.daltedex.bridge.model.SynaxisFormat;
import com.daltedex.network.bridge.BridgeSnapshotPayload;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.AuthBoardSecurityAccess;
import com.daltedex.security.AuthBoardVisualAccess;
import com.daltedex.structured.CompiledRule;
import com.daltedex.structured.StructuredDiagnostic;
import com.daltedex.structured.StructuredLimits;
import com.daltedex.structured.StructuredRuleCompiler;
import com.daltedex.structured.StructuredRuleScheduler;
import com.daltedex.structured.StructuredRuleWork;
import com.daltedex.structured.StructuredRulesConfig;
import com.daltedex.structured.StructuredValueCodec;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BridgeBlockEntity extends BlockEntity implements AuthBoardVisualAccess, AuthBoardSecurityAccess, BridgeComputerAccess, AFNRemoteWakeService.RemoteWakeTarget, StructuredRuleWork {

	private BridgeState state = new BridgeState();

	/** Compiled output-rule runtimes by channel. */
	private Map<UUID, BridgeRuleRuntime> structuredRules;
	/** Configured producer to downstream dependents. */
	private Map<UUID, List<UUID>> structuredDependents;
	/** Channels referenced by any output rule. */
	private Set<UUID> structuredReferencedChannels;
	/** Revision and presence of every source last observed by a rule. */
	private Map<UUID, SourceStamp> structuredObservedSources;
	private Map<UUID, StructuredValueCodec.LazyView> structuredViewCache;
	private ArrayDeque<UUID> structuredDirtyQueue;
	private Set<UUID> structuredDirtyMembership;
	private Map<UUID, BridgeRuleRuntime> activationConditions;
	private Map<UUID, List<UUID>> conditionDependents;
	private ArrayDeque<UUID> conditionDirtyQueue;
	private Set<UUID> conditionDirtyMembership;
	/** Output strength rule runtimes by channel. */
	private Map<UUID, BridgeRuleRuntime> outputStrengthRules;
	private Map<UUID, List<UUID>> outputStrengthDependents;
	private ArrayDeque<UUID> outputStrengthDirtyQueue;
	private Set<UUID> outputStrengthDirtyMembership;
	/** Persisted result revision baseline by channel. */
	private Map<UUID, Long> structuredResultRevisions;
	/** Manually resettable oscillation latches by channel. */
	private Map<UUID, String> structuredOscillationLatches;
	private boolean structuredRulesConfigured;
	private boolean structuredRuntimeConfigEnabled;
	private StructuredLimits structuredRuntimeLimits;
	private long structuredRuntimeConfigRevision = Long.MIN_VALUE;

	private record StructuredPlan(Map<UUID, BridgeRuleRuntime> runtimes, Map<UUID, List<UUID>> dependents,
			Set<UUID> referenced) {}

	private record ConditionPlan(Map<UUID, BridgeRuleRuntime> runtimes, Map<UUID, List<UUID>> dependents) {}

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

	private static BridgeSnapshotPayload.ChannelKind kindOf(BridgeChannel channel) {
		if (!channel.hasInformationValue())
			return BridgeSnapshotPayload.ChannelKind.FREQUENCY;
		return switch (channel.informationSubtype()) {
			case REAL -> BridgeSnapshotPayload.ChannelKind.REAL;
			case TEXT -> BridgeSnapshotPayload.ChannelKind.TEXT;
			case BOOLEAN -> BridgeSnapshotPayload.ChannelKind.BOOLEAN;
			case COORDINATE -> BridgeSnapshotPayload.ChannelKind.COORDINATE;
			case PLAYER -> BridgeSnapshotPayload.ChannelKind.PLAYER;
		};
	}

	private static BridgeSnapshotPayload.PortView portView(boolean enabled, SynaxisFormat format, PortPosition position) {
		return new BridgeSnapshotPayload.PortView(enabled, fromSynaxisFormat(format),
				position.x(), position.y());
	}

	private static SynaxisFormat toSynaxisFormat(BridgeSnapshotPayload.SignalKind kind) {
		return switch (kind == null ? BridgeSnapshotPayload.SignalKind.REAL : kind) {
			case REAL -> SynaxisFormat.REAL;
			case BOOLEAN -> SynaxisFormat.BOOLEAN;
			case VEC3 -> SynaxisFormat.VEC3;
			case QUATERNION -> SynaxisFormat.QUATERNION;
			case POSE -> SynaxisFormat.POSE;
			case TWIST -> SynaxisFormat.TWIST;
		};
	}

	private static BridgeSnapshotPayload.SignalKind fromSynaxisFormat(SynaxisFormat format) {
		return switch (format == null ? SynaxisFormat.REAL : format) {
			case REAL -> BridgeSnapshotPayload.SignalKind.REAL;
			case BOOLEAN -> BridgeSnapshotPayload.SignalKind.BOOLEAN;
			case VEC3 -> BridgeSnapshotPayload.SignalKind.VEC3;
			case QUATERNION -> BridgeSnapshotPayload.SignalKind.QUATERNION;
			case POSE -> BridgeSnapshotPayload.SignalKind.POSE;
			case TWIST -> BridgeSnapshotPayload.SignalKind.TWIST;
		};
	}

	/** Install one structured output rule on a channel, validated on a detached copy of the state. */
	public RuleApplication applyOutputRule(ServerPlayer player, UUID channelId, long expectedRuleRevision, String source) {
		if (player == null || !player.mayBuild())
			return RuleApplication.rejected("message.create_afn.no_write_permission");
		BridgeChannel existing = state.find(channelId).orElse(null);
		if (existing == null)
			return RuleApplication.rejected("message.create_afn.invalid_target");
		// Negative expected revisions are treated as 0, so a client with no known revision only
		// matches a channel whose rule revision is still 0.
		if (existing.outputRuleRevision() != Math.max(0L, expectedRuleRevision))
			return ruleApplication(existing, false, "message.create_afn.bridge.revision_conflict");

		String next = source == null ? "" : source;
		try {
			// Limits are checked on the raw text before any copy or compile: more than 4096 UTF-8
			// bytes or more than 1024 code points is rejected, so 1024 four-byte characters (4096
			// bytes) still pass.
			if (next.getBytes(StandardCharsets.UTF_8).length > 4096
					|| next.codePointCount(0, next.length()) > 1024)
				return ruleApplication(existing, false, "message.create_afn.structured_rule.too_large");
			// The candidate is a round trip through the tag form, so edits and validation below
			// never touch the live state until it is swapped in.
			BridgeState candidate = BridgeState.fromTag(state.toTag(), bridgeFront());
			BridgeChannel candidateChannel = candidate.find(channelId).orElse(null);
			if (candidateChannel == null)
				return ruleApplication(existing, false, "message.create_afn.invalid_target");
			BridgeChannel replacement = candidateChannel.withOutputRuleSource(next);
			// Clearing an existing rule to blank text means the channel stops being rule-driven,
			// which later needs the wireless output envelope reset.
			boolean wasDerivedRelease = candidateChannel.hasOutputRule() && next.isBlank();
			// Identity comparison relies on withOutputRuleSource returning the same instance when
			// nothing changes; only a real replacement is written into the candidate.
			if (replacement != candidateChannel && candidate.replace(replacement) != BridgeState.MutationResult.OK) {
				return ruleApplication(existing, false, "message.create_afn.invalid_target");
			}
			CandidatePreparation prepared = prepareStructuredCandidate(candidate, false);
			if (!prepared.valid())
				return ruleApplication(existing, false, prepared.errorKey());
			boolean unchangedSource = next.equals(existing.outputRuleSource());
			BridgeRuleRuntime reaffirmed = structuredRules == null ? null : structuredRules.get(channelId);
			// Resubmitting the identical source is how a latched oscillation guard is reset by
			// hand; the persisted latch is dropped only when the guard agrees to reset.
			if (unchangedSource && reaffirmed != null && reaffirmed.guard.latched()
					&& reaffirmed.guard.resetExplicit(gameTime(), reaffirmed.configFingerprint,
							StructuredRulesConfig.oscillationResetStableTicks())
					&& structuredOscillationLatches != null) {
				structuredOscillationLatches.remove(channelId);
				// The latch map is nulled when empty so persistence and other null checks treat it
				// as absent.
				if (structuredOscillationLatches.isEmpty())
					structuredOscillationLatches = null;
			}
			// The prepared state is installed before the rebuild, because the rebuild compiles
			// from the live state.
			state = prepared.state();
			rebuildStructuredRules(true);
			if (wasDerivedRelease)
				resetWirelessOutputEnvelope(channelId);
			refreshTransmitters();
			changedAndSync();
			// The reported channel is re-read after the rebuild so revision and diagnostics
			// reflect the committed state; replacement is only a fallback.
			return ruleApplication(state.find(channelId).orElse(replacement), true, "");
		} catch (IllegalArgumentException invalid) {
			return ruleApplication(existing, false, "message.create_afn.structured_rule.invalid_source");
		}
	}

	public String outputRuleSource(UUID channelId) {
		BridgeChannel channel = state.find(channelId).orElse(null);
		return channel == null ? "" : channel.outputRuleSource();
	}

	public StructuredDiagnostic outputRuleDiagnostic(UUID channelId) {
		BridgeChannel channel = state.find(channelId).orElse(null);
		if (channel == null || !channel.hasOutputRule())
			return StructuredDiagnostic.NONE;
		BridgeRuleRuntime runtime = structuredRules == null ? null : structuredRules.get(channelId);
		if (runtime != null)
			return runtime.diagnostic;
		// With rules configured but disabled in config, a missing runtime is expected and not
		// shown as an error; otherwise it means compilation left no runtime.
		return structuredRulesConfigured && !structuredRuntimeConfigEnabled
				? StructuredDiagnostic.NONE
				: StructuredDiagnostic.INVALID_EXPRESSION;
	}

	public String outputRuleDetail(UUID channelId) {
		BridgeRuleRuntime runtime = structuredRules == null ? null : structuredRules.get(channelId);
		if (runtime != null)
			return runtime.detail;
		BridgeChannel channel = state.find(channelId).orElse(null);
		return channel != null && channel.hasOutputRule()
				&& structuredRulesConfigured && !structuredRuntimeConfigEnabled
				? "structured rules are disabled"
				: "";
	}

	public String outputRulePreviewText(UUID channelId) {
		BridgeRuleRuntime runtime = structuredRules == null ? null : structuredRules.get(channelId);
		return runtime == null || runtime.result == null
				? ""
				: publicInformationValue(runtime.result);
	}

	private RuleApplication ruleApplication(BridgeChannel channel, boolean committed,
			String errorKey) {
		// A null channel yields an empty, revision 0, invalid-expression result rather than a null
		// record.
		return new RuleApplication(committed, channel == null ? "" : channel.outputRuleSource(),
				channel == null ? 0 : channel.outputRuleRevision(),
				channel == null ? StructuredDiagnostic.INVALID_EXPRESSION : outputRuleDiagnostic(channel.id()),
				channel == null ? "" : outputRuleDetail(channel.id()),
				channel == null ? "" : outputRulePreviewText(channel.id()), errorKey);
	}

	public record RuleApplication(boolean committed, String source, long revision,
			StructuredDiagnostic diagnostic, String detail, String preview, String errorKey) {
		public RuleApplication {
			source = source == null ? "" : source;
			diagnostic = diagnostic == null ? StructuredDiagnostic.NONE : diagnostic;
			detail = detail == null ? "" : detail;
			preview = preview == null ? "" : preview;
			errorKey = errorKey == null ? "" : errorKey;
		}

		/**
		 * Rejections made before a channel is resolved carry no source or revision so they leak
		 * nothing about the target.
		 */
		private static RuleApplication rejected(String errorKey) {
			return new RuleApplication(false, "", 0, StructuredDiagnostic.INVALID_EXPRESSION,
					"", "", errorKey);
		}
	}

	/** Rebuild the structured rule, condition and strength runtimes from the current state. */
	private boolean rebuildStructuredRules(boolean closeScreenSessions) {
		// Screen edit sessions are closed only for edits that change rules; other rebuilds keep
		// them open.
		if (closeScreenSessions)
			clearScreenEditActivations();
		// Condition and strength runtimes are cleared on every path, so their withdrawal flags are
		// folded into every return value.
		boolean conditionsWithdrawn = clearConditionActivations();
		boolean strengthWithdrawn = clearOutputStrengthRuntime();
		structuredRulesConfigured = hasStructuredRules(state);
		boolean outputsWithdrawn = false;
		// Off the server, or with no rules, everything is torn down and the config revision is
		// reset to the sentinel so the next server rebuild always counts as a change.
		if (!(level instanceof ServerLevel serverLevel) || !structuredRulesConfigured) {
			outputsWithdrawn = withdrawStructuredResults();
			clearStructuredRuntime();
			structuredRuntimeConfigEnabled = false;
			structuredRuntimeLimits = null;
			structuredRuntimeConfigRevision = Long.MIN_VALUE;
			pruneStructuredPersistence();
			return outputsWithdrawn | conditionsWithdrawn | strengthWithdrawn;
		}
		long configurationRevision = StructuredRulesConfig.configurationRevision();
		boolean runtimeEnabled = StructuredRulesConfig.enabled();
		// Disabled rules still record the config revision, so only a later config change triggers
		// another rebuild attempt.
		if (!runtimeEnabled) {
			outputsWithdrawn = withdrawStructuredResults();
			clearStructuredRuntime();
			structuredRuntimeConfigEnabled = false;
			structuredRuntimeLimits = null;
			structuredRuntimeConfigRevision = configurationRevision;
			pruneStructuredPersistence();
			return outputsWithdrawn | conditionsWithdrawn | strengthWithdrawn;
		}

		StructuredLimits limits = StructuredRulesConfig.snapshotLimits();
		// The old runtimes are captured before compiling so oscillation guards can be carried over
		// per channel.
		Map<UUID, BridgeRuleRuntime> previousRuntime = structuredRules;
		// Results are withdrawn before recompiling, so every output is recomputed from scratch by
		// the queued work below.
		outputsWithdrawn = withdrawStructuredResults();
		StructuredPlan compiled = compileStructuredPlan(state, limits, previousRuntime, closeScreenSessions);
		structuredRules = compiled.runtimes();
		structuredDependents = compiled.dependents();
		structuredReferencedChannels = compiled.referenced();
		structuredObservedSources = new HashMap<>();
		structuredViewCache = new HashMap<>();
		structuredDirtyQueue = new ArrayDeque<>();
		structuredDirtyMembership = new HashSet<>();
		ConditionPlan conditions = compileConditionPlan(state, limits, compiled.runtimes());
		// Condition and strength structures are null when no rules of that kind exist; the dirty
		// queues and dependents follow that same null.
		activationConditions = conditions.runtimes().isEmpty() ? null : conditions.runtimes();
		conditionDependents = activationConditions == null ? null : conditions.dependents();
		conditionDirtyQueue = activationConditions == null ? null : new ArrayDeque<>();
		conditionDirtyMembership = activationConditions == null ? null : new HashSet<>();
		ConditionPlan strengths = compileOutputStrengthPlan(state, limits, compiled.runtimes());
		outputStrengthRules = strengths.runtimes().isEmpty() ? null : strengths.runtimes();
		outputStrengthDependents = outputStrengthRules == null ? null : strengths.dependents();
		outputStrengthDirtyQueue = outputStrengthRules == null ? null : new ArrayDeque<>();
		outputStrengthDirtyMembership = outputStrengthRules == null ? null : new HashSet<>();
		// Feedback between outputs, conditions and strengths is checked only after all three plans
		// exist.
		validateStructuredStrengthFeedback(compiled.runtimes(), conditions.runtimes(), strengths.runtimes());
		rebuildStructuredStrengthDependencies();
		structuredRuntimeConfigEnabled = true;
		structuredRuntimeLimits = limits;
		structuredRuntimeConfigRevision = configurationRevision;
		for (Map.Entry<UUID, BridgeRuleRuntime> entry : structuredRules.entrySet()) {
			BridgeRuleRuntime runtime = entry.getValue();
			// Statically blocked or latched rules are not queued; a latched rule waits for an
			// explicit reset.
			if (!runtime.staticBlocked && !runtime.guard.latched())
				enqueueStructuredRule(entry.getKey());
		}
		if (activationConditions != null) for (Map.Entry<UUID, BridgeRuleRuntime> entry : activationConditions.entrySet()) {
			if (!entry.getValue().staticBlocked)
				enqueueCondition(entry.getKey());
		}
		if (outputStrengthRules != null) for (Map.Entry<UUID, BridgeRuleRuntime> entry : outputStrengthRules.entrySet()) {
			if (!entry.getValue().staticBlocked)
				enqueueOutputStrength(entry.getKey());
		}
		// The scheduler is only told about this block when some queue actually holds work.
		if (hasPendingStructuredWork())
			StructuredRuleScheduler.enqueue(serverLevel, this);
		pruneStructuredPersistence();
		return outputsWithdrawn | conditionsWithdrawn | strengthWithdrawn;
	}

	private StructuredPlan compileStructuredPlan(BridgeState source, StructuredLimits limits,
			Map<UUID, BridgeRuleRuntime> previousRuntime, boolean resetOscillation) {
		// Only channels with a rule get a runtime; compiled keeps their channel order, and the
		// cycle pass and enqueue loops iterate in that order.
		List<BridgeChannel> configured = source.channels().stream()
				.filter(BridgeChannel::hasOutputRule).toList();
		int totalSourceBytes = structuredSourceBytes(source);
		Map<UUID, BridgeRuleRuntime> compiled = new LinkedHashMap<>();
		Map<UUID, List<UUID>> reverse = new HashMap<>();
		Set<UUID> referenced = new LinkedHashSet<>();
		long now = gameTime();
		for (BridgeChannel channel : configured) {
			CompiledRule rule = StructuredRuleCompiler.compileNamed(channel.outputRuleSource(), limits);
			// The starting revision is the higher of the channel revision and the persisted result
			// baseline, so result revisions never go backwards across reloads.
			long observed = structuredResultRevisions == null ? 0
					: structuredResultRevisions.getOrDefault(channel.id(), 0L);
			BridgeRuleRuntime runtime = new BridgeRuleRuntime(channel.id(), rule, limits,
					Math.max(channel.informationRevision(), observed));
			runtime.configFingerprint = runtimeFingerprint(channel, rule);
			BridgeRuleRuntime previous = previousRuntime == null ? null : previousRuntime.get(channel.id());
			if (previous != null) {
				// The guard object is shared with the previous runtime; a new fingerprint or an
				// explicit reset restarts its stable-tick tracking.
				runtime.guard = previous.guard;
				if (resetOscillation || !runtime.configFingerprint.equals(previous.configFingerprint))
					runtime.guard.configurationChanged(runtime.configFingerprint, now);
			} else {
				String persisted = structuredOscillationLatches == null
						? null : structuredOscillationLatches.get(channel.id());
				// A fresh runtime restores a persisted latch as latched, so an oscillation lock
				// survives reload until reset.
				if (persisted != null && !persisted.isBlank())
					runtime.guard.restore(true, persisted, now);
				else
					runtime.guard.configurationChanged(runtime.configFingerprint, now);
			}
			// The byte budget covers all rule sources of the device together, so one large rule
			// can block every rule on the bridge.
			if (totalSourceBytes > limits.maxDeviceSourceUtf8Bytes()) {
				runtime.failStatic(StructuredDiagnostic.BUDGET_EXCEEDED,
						"device rule sources exceed the configured limit", true);
			} else if (!rule.valid()) {
				runtime.failStatic(rule.diagnostic(), rule.detail(), false);
			} else {
				for (String name : rule.referencedRoots()) {
					BridgeChannel dependency = source.find(name).orElse(null);
					if (dependency == null) {
						runtime.failStatic(StructuredDiagnostic.MISSING_PATH,
								"referenced channel does not exist: " + name, true);
						// A missing reference marks the rule failed but the loop continues, so any
						// remaining valid names are still recorded.
						continue;
					}
					referenced.add(dependency.id());
					// Strength dependencies are tracked even for self references, since they are
					// recorded before the self check.
					if (rule.referencedStrengthRoots().contains(name))
						runtime.strengthDependencies.add(dependency.id());
					if (dependency.id().equals(channel.id())) {
						// A rule reading its own channel is flagged instead of
						// being recorded as a dependency.
						runtime.referencesRawSelf = true;
						continue;
					}
					// Dependencies and reverse edges are deduplicated, so a name referenced twice
					// yields one edge.
					if (!runtime.dependencies.contains(dependency.id()))
						runtime.dependencies.add(dependency.id());
					List<UUID> downstream = reverse
							.computeIfAbsent(dependency.id(), ignored -> new ArrayList<>());
					if (!downstream.contains(channel.id()))
						downstream.add(channel.id());
				}
			}
			compiled.put(channel.id(), runtime);
		}
		// Cycle marking runs once every runtime exists, since edges may point to channels compiled
		// later.
		markStructuredCycles(compiled);
		validateStructuredWirelessSeparation(source, compiled);
		for (BridgeRuleRuntime runtime : compiled.values()) {
			// Latched guards override the diagnostic only when no static failure was recorded, so
			// compile errors take precedence.
			if (!runtime.staticBlocked && runtime.guard.latched()) {
				runtime.diagnostic = StructuredDiagnostic.OSCILLATION_GUARD;
				runtime.detail = "oscillation guard is latched";
			}
		}
		return new StructuredPlan(compiled, reverse, referenced);
	}

}

/*
 * Applies a device's text command to the block directly in front of the device. writeScoped opens
 * source scopes in the radar, cannon mount and propulsion integrations when each one is available,
 * runs writeInternal, then closes those scopes in a finally block. writeInternal resolves the
 * target and refuses forbidden or unsupported blocks. It picks a block-entity adapter, or a block
 * adapter when there is none. It then parses the command after unwrapping a pager envelope,
 * validates it, applies it, and calls afterWrite only for an accepted write. Inside writeInternal,
 * every refusal and runtime exception comes back as a rejected WriteOutcome rather than a thrown
 * error.
 */
package com.daltedex.machineconfig;

import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.compat.bigcannons.BigCannonsCompat;
import com.daltedex.compat.bigcannons.CannonMountControlService;
import com.daltedex.compat.propulsion.PropulsionConfigAdapters;
import com.daltedex.compat.propulsion.PropulsionThrottle;
import com.daltedex.compat.radar.RadarCompat;
import com.daltedex.compat.radar.machineconfig.RadarControlService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

public final class MachineConfigService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * These are the only keys an envelope may contain. Any other key leaves the text untouched.
     */
    private static final Set<String> PAGER_ENVELOPE_KEYS = Set.of("avatar", "name", "message");

    private MachineConfigService() {}

    /**
     * Every outcome built in this file leaves targetBlockName empty.
     */
    public record WriteOutcome(MachineConfigResult result, String targetBlockId, String targetBlockName) {}

    /**
     * Unwraps a pager JSON envelope {@code {"avatar":…,"name":…,"message":"…"}}. Returns the inner
     * {@code message} only when the object has no keys besides the envelope keys and the message is a
     * non-blank string; anything else passes through unchanged.
     */
    static String unwrapPagerEnvelope(String rawText) {
        if (rawText == null) {
            return null;
        }
        String trimmed = rawText.strip();
        // A cheap shape check skips JSON parsing for plain commands: "speed 5" or a lone "{" is
        // returned as is.
        if (trimmed.length() < 2 || !trimmed.startsWith("{") || !trimmed.endsWith("}")) {
            return rawText;
        }
        try {
            JsonElement parsed = JsonParser.parseString(trimmed);
            if (!parsed.isJsonObject()) {
                return rawText;
            }
            JsonObject object = parsed.getAsJsonObject();
            // An empty object passes this loop, but with no message it falls through and returns
            // the raw text.
            for (String key : object.keySet()) {
                if (!PAGER_ENVELOPE_KEYS.contains(key)) {
                    return rawText;
                }
            }
            JsonElement message = object.get("message");
            if (message != null && message.isJsonPrimitive() && message.getAsJsonPrimitive().isString()) {
                String inner = message.getAsString();
                // A blank message returns the original text rather than an empty command.
                return inner.isBlank() ? rawText : inner;
            }
            return rawText;
        } catch (RuntimeException ignored) {
            return rawText;
        }
    }

    /**
     * The public entry assumes the activity pulse succeeded and that there is no source frequency.
     */
    public static WriteOutcome write(ServerLevel level, BlockPos devicePos, Direction direction, String rawText) {
        return write(level, devicePos, direction, rawText, true);
    }

    static WriteOutcome write(ServerLevel level, BlockPos devicePos, Direction direction, String rawText,
            boolean activityPulseSucceeded) {
        return write(level, devicePos, direction, rawText, activityPulseSucceeded, ChannelFrequencyPair.empty());
    }

    static WriteOutcome write(ServerLevel level, BlockPos devicePos, Direction direction, String rawText,
            boolean activityPulseSucceeded, ChannelFrequencyPair sourceFrequency) {
        return writeScoped(level, devicePos, direction, rawText, false, activityPulseSucceeded, sourceFrequency);
    }

    /**
     * This path differs from write only in the restore flag. With the flag set, writeInternal
     * keeps just the continuous-control fields.
     */
    static WriteOutcome restoreContinuousControl(ServerLevel level, BlockPos devicePos, Direction direction,
            String rawText, boolean activityPulseSucceeded, ChannelFrequencyPair sourceFrequency) {
        return writeScoped(level, devicePos, direction, rawText, true, activityPulseSucceeded, sourceFrequency);
    }

    private static WriteOutcome writeScoped(ServerLevel level, BlockPos devicePos, Direction direction, String rawText,
            boolean restoreContinuousControl, boolean activityPulseSucceeded,
            ChannelFrequencyPair sourceFrequency) {
        // Each flag records whether its scope was opened, so the finally block closes exactly
        // those scopes and no others.
        boolean radarSourceActive = level != null && devicePos != null && direction != null
                && RadarCompat.isAvailable();
        boolean bigCannonsSourceActive = level != null && devicePos != null && direction != null
                && BigCannonsCompat.isAvailable();
        boolean propulsionSourceActive = level != null && devicePos != null && direction != null
                && PropulsionThrottle.isAvailable();
        if (radarSourceActive) {
            RadarControlService.beginSource(level, devicePos, direction);
        }
        if (bigCannonsSourceActive) {
            CannonMountControlService.beginSource(level, devicePos, direction);
        }
        if (propulsionSourceActive) {
            PropulsionThrottle.begin(level, devicePos, direction, activityPulseSucceeded);
        }
        try {
            return writeInternal(level, devicePos, direction, rawText, restoreContinuousControl, sourceFrequency);
        } finally {
            if (propulsionSourceActive) {
                PropulsionThrottle.end();
            }
            if (bigCannonsSourceActive) {
                CannonMountControlService.endSource();
            }
            if (radarSourceActive) {
                RadarControlService.endSource();
            }
        }
    }

    private static WriteOutcome writeInternal(ServerLevel level, BlockPos devicePos, Direction direction, String rawText,
                                              boolean restoreContinuousControl,
                                              ChannelFrequencyPair sourceFrequency) {
        // Declared outside the try block so the catch can log it. It stays empty when the failure
        // happens before the target is read.
        String targetBlockId = "";
        try {
            if (level == null || devicePos == null || direction == null) {
                return new WriteOutcome(MachineConfigResult.rejected(MachineConfigResult.Reason.TARGET_NOT_FOUND,
                        "missing_context"), "", "");
            }
            // The id of the facing block is recorded before resolving, so a TARGET_NOT_FOUND
            // detail still names whatever block sits there.
            BlockPos attemptedTargetPos = devicePos.relative(direction);
            targetBlockId = attemptedTargetPos == null ? "" : MachineConfigTarget.blockId(level, attemptedTargetPos);
            MachineConfigTarget.Resolved target = MachineConfigTarget.resolve(level, devicePos, direction);
            if (target == null) {
                return new WriteOutcome(MachineConfigResult.rejected(MachineConfigResult.Reason.TARGET_NOT_FOUND,
                        targetBlockId), targetBlockId, "");
            }
            if (MachineConfigTarget.isForbidden(target)) {
                return new WriteOutcome(MachineConfigResult.rejected(MachineConfigResult.Reason.FORBIDDEN_TARGET,
                        target.blockId()), target.blockId(), "");
            }

            // A block-entity adapter takes priority. Block adapters are only looked up when no
            // block-entity adapter matches.
            MachineConfigAdapter adapter = target.blockEntity() == null ? null
                    : MachineConfigRegistry.find(target.blockEntity());
            MachineConfigBlockAdapter blockAdapter = adapter != null ? null
                    : MachineConfigRegistry.findBlock(level, target.pos());
            MachineConfigFieldHost host = adapter != null ? adapter : blockAdapter;
            if (host == null) {
                return new WriteOutcome(MachineConfigResult.rejected(MachineConfigResult.Reason.UNSUPPORTED_TARGET,
                        target.blockId()), target.blockId(), "");
            }
            boolean propulsionRestore = PropulsionConfigAdapters.isThruster(host.id());
            // Restoring continuous control only applies to thrusters and cannon mounts.
            if (restoreContinuousControl && !propulsionRestore
                    && !host.id().equals("createbigcannons.cannon_mount")) {
                return new WriteOutcome(MachineConfigResult.unchanged(host.id()), target.blockId(), "");
            }
            // Only block-entity adapters check the source frequency. Block adapters have no owner
            // check.
            if (adapter != null && !adapter.permitsSource(target.blockEntity(), sourceFrequency)) {
                return new WriteOutcome(MachineConfigResult.rejected(host.id(),
                        MachineConfigResult.Reason.FORBIDDEN_TARGET, "source_owner_mismatch"),
                        targetBlockId, "");
            }

            // Each host parses the command itself, so field names and types follow that adapter.
            MachineConfigParser.Parsed parsed = host.parseCommand(unwrapPagerEnvelope(rawText));
            if (!parsed.ok()) {
                return new WriteOutcome(parsed.rejection().withAdapter(host.id()), target.blockId(), "");
            }
            MachineConfigCommand command = parsed.command();
            if (restoreContinuousControl) {
                // The fields are copied so the parsed command stays untouched. LinkedHashMap keeps
                // the parsed field order. For a thruster, fields {throttle, power} shrink to
                // {throttle}. For a cannon mount, only fire_count is dropped.
                LinkedHashMap<String, MachineConfigValue> retained = new LinkedHashMap<>(command.fields());
                if (propulsionRestore) {
                    retained.keySet().retainAll(Set.of("throttle"));
                } else {
                    retained.remove("fire_count");
                }
                // When a restore leaves no fields, nothing is written and the result is UNCHANGED.
                if (retained.isEmpty()) {
                    return new WriteOutcome(MachineConfigResult.unchanged(host.id()), target.blockId(), "");
                }
                command = new MachineConfigCommand(command.rawText(), command.targetAdapterId(), retained);
            }
            // A command that names a different adapter is refused. A null target means any host is
            // allowed.
            if (command.targetAdapterId() != null && !command.targetAdapterId().equals(host.id())) {
                return new WriteOutcome(MachineConfigResult.rejected(host.id(), MachineConfigResult.Reason.AMBIGUOUS_TARGET,
                        "target " + command.targetAdapterId() + " != " + host.id()), target.blockId(), "");
            }

            if (adapter != null) {
                MachineConfigResult validation = adapter.validate(level, target.blockEntity(), command);
                // Anything other than ACCEPTED stops here, so an UNCHANGED validation is returned
                // without calling apply.
                if (!validation.isAccepted()) {
                    return new WriteOutcome(validation.withAdapter(host.id()), target.blockId(), "");
                }

                MachineConfigResult applied = adapter.apply(level, target.blockEntity(), command);
                // afterWrite runs only for ACCEPTED. An UNCHANGED apply skips it.
                if (applied.isWrite()) adapter.afterWrite(level, target.blockEntity());
                return new WriteOutcome(applied.withAdapter(host.id()), target.blockId(), "");
            }

            // The state is read just before validate and apply. afterWrite receives a fresh read,
            // because apply may have changed the block.
            BlockState currentState = level.getBlockState(target.pos());
            MachineConfigResult validation = blockAdapter.validate(level, target.pos(), currentState, command);
            if (!validation.isAccepted()) {
                return new WriteOutcome(validation.withAdapter(host.id()), target.blockId(), "");
            }
            MachineConfigResult applied = blockAdapter.apply(level, target.pos(), currentState, command);
            if (applied.isWrite()) {
                blockAdapter.afterWrite(level, target.pos(), level.getBlockState(target.pos()));
            }
            return new WriteOutcome(applied.withAdapter(host.id()), target.blockId(), "");
        } catch (RuntimeException exception) {
            // Logged at debug level. The caller still gets an INTERNAL_ERROR result carrying the
            // exception's class name.
            LOGGER.debug("Machine config write failed for {}: {}", targetBlockId, exception.toString());
            return new WriteOutcome(MachineConfigResult.rejected(MachineConfigResult.Reason.INTERNAL_ERROR,
                    exception.getClass().getSimpleName()), targetBlockId, "");
        }
    }

    public static MachineConfigAdapter adapterFor(BlockEntity blockEntity) {
        return MachineConfigRegistry.find(blockEntity);
    }

    public static String boundCommand(ServerLevel level, BlockPos target, String text, int defaultLimit) {
        // Checking the char length first is cheap because the code-point count never exceeds it.
        // For example, "ab😀c" is 5 chars but only 4 code points.
        if (text.length() <= defaultLimit
                || text.codePointCount(0, text.length()) <= defaultLimit) return text;
        MachineConfigFieldHost host = fieldHostFor(level, target);
        // A host with a larger limit than the default receives the text uncut.
        if (host != null && host.maxCommandCodePoints() > defaultLimit) return text;
        // Cuts by code points so a surrogate pair is never split. With a limit of 4, "ab😀cd"
        // becomes "ab😀c".
        return text.substring(0, text.offsetByCodePoints(0, defaultLimit));
    }

    /**
     * Uses the same preference as writeInternal: a live block entity's adapter first, then the
     * block adapters. An unloaded position yields null without reading the chunk.
     */
    public static MachineConfigFieldHost fieldHostFor(Level level, BlockPos pos) {
        if (level == null || pos == null || !level.isLoaded(pos)) return null;
        BlockEntity entity = level.getBlockEntity(pos);
        if (entity != null && !entity.isRemoved()) {
            MachineConfigAdapter adapter = MachineConfigRegistry.find(entity);
            if (adapter != null) return adapter;
        }
        return MachineConfigRegistry.findBlock(level, pos);
    }
}

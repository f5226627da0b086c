/*
 * Registers machine-configuration adapters for several Create block entities and defines how each
 * one validates, writes and reports its settings. Five of them extend ScrollAdapter, which checks
 * a single number or enum field from a command and stores it in the block entity's scroll-value
 * behaviour, reading it back to see whether the value was adjusted. The mechanical arm adapter
 * also takes lists of take and deposit targets. prepareTargets merges those lists with the arm's
 * pending or live interaction points into a new NBT list, checking each target through
 * inspectTarget. apply then installs that list at once or stores it as pending. afterWrite marks
 * the block entity changed and sends its data, and snapshot reports current values under the same
 * field ids.
 */
package com.daltedex.compat.create.machineconfig;

import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigRegistry;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;
import com.daltedex.machineconfig.MechanicalArmPositionCoordinates;
import com.daltedex.mixin.CreateMechanicalArmAccessor;
import com.simibubi.create.content.contraptions.bearing.ClockworkBearingBlockEntity;
import com.simibubi.create.content.kinetics.crank.ValveHandleBlockEntity;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmBlockEntity;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmInteractionPoint;
import com.simibubi.create.content.kinetics.steamEngine.SteamEngineBlockEntity;
import com.simibubi.create.content.logistics.tunnel.BrassTunnelBlockEntity;
import com.simibubi.create.content.redstone.diodes.BrassDiodeBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds only static members and nested adapters; register is the single entry point that exposes
 * them to MachineConfigRegistry.
 */
public final class CreateConfigAdaptersC {
    /**
     * No instances are ever needed.
     */
    private CreateConfigAdaptersC() {
    }

    /**
     * Registers six adapters, one per supported block-entity type, each with its own fixed id such
     * as create.brass_diode.
     */
    public static void register() {
        MachineConfigRegistry.register(new BrassDiodeConfigAdapter());
        MachineConfigRegistry.register(new ValveHandleConfigAdapter());
        MachineConfigRegistry.register(new BrassTunnelConfigAdapter());
        MachineConfigRegistry.register(new SteamEngineConfigAdapter());
        MachineConfigRegistry.register(new MechanicalArmConfigAdapter());
        MachineConfigRegistry.register(new ClockworkBearingConfigAdapter());
    }

    /**
     * Shared base for adapters whose whole configuration is one field backed by the block entity's
     * ScrollValueBehaviour. Subclasses supply only the id, the field and matches.
     */
    private abstract static class ScrollAdapter implements MachineConfigAdapter {
        private final String id;
        private final MachineConfigField field;
        /**
         * A one-element immutable list built once in the constructor, so fields() returns the same
         * list on every call.
         */
        private final List<MachineConfigField> fields;

        ScrollAdapter(String id, MachineConfigField field) {
            this.id = id;
            this.field = field;
            this.fields = List.of(field);
        }

        @Override
        public final String id() {
            return id;
        }

        @Override
        public final List<MachineConfigField> fields() {
            return fields;
        }

        @Override
        public MachineConfigResult apply(ServerLevel level, BlockEntity blockEntity, MachineConfigCommand command) {
            // guard returns null when the level and block entity are usable; any non-null result
            // is returned unchanged, so this path touches no state.
            MachineConfigResult guard = guard(id, level, blockEntity);
            if (guard != null) return guard;
            // The command is looked up by the field's id, so the key a caller must send is exactly
            // that id (for example "delay" or "mode").
            MachineConfigValue value = command.get(field.id());
            if (value == null)
                return MachineConfigResult.rejected(id, MachineConfigResult.Reason.MISSING_VALUE, field.id() + " is required");
            int requested;
            if (field.isNumber()) {
                if (!(value instanceof MachineConfigValue.NumberValue number))
                    return MachineConfigResult.rejected(id, MachineConfigResult.Reason.BAD_TYPE, field.id() + " expects a number");
                long numeric = number.value();
                // Bounds are inclusive. For the brass diode, delay=100 passes, while delay=1 is
                // rejected with the text "delay=1 outside [2,72000]".
                if (numeric < field.min() || numeric > field.max())
                    return MachineConfigResult.rejected(id, MachineConfigResult.Reason.OUT_OF_RANGE,
                            field.id() + "=" + numeric + " outside [" + field.min() + "," + field.max() + "]");
                // The narrowing cast cannot lose data for the fields declared here, because their
                // ranges (2..72000 and -180..180) already fit in an int.
                requested = (int) numeric;
            } else {
                if (!(value instanceof MachineConfigValue.EnumValue enumeration))
                    return MachineConfigResult.rejected(id, MachineConfigResult.Reason.BAD_TYPE, field.id() + " expects an enum");
                // Enum values travel as ordinals into the field's name list. For the brass tunnel,
                // round_robin is ordinal 2 and the valid range is 0..6 for its seven names.
                requested = enumeration.ordinal();
                if (requested < 0 || requested >= field.enumNames().size())
                    return MachineConfigResult.rejected(id, MachineConfigResult.Reason.OUT_OF_RANGE,
                            field.id() + "=" + requested + " outside 0.." + (field.enumNames().size() - 1));
            }
            // Looked up only after the input is validated, so a bad value is reported as such even
            // on a block entity without the behaviour.
            ScrollValueBehaviour behaviour = scroll(blockEntity);
            if (behaviour == null)
                return MachineConfigResult.rejected(id, MachineConfigResult.Reason.UNSUPPORTED_TARGET, "scroll_behaviour_missing");
            int current = behaviour.getValue();
            // An equal value returns unchanged without calling setValue, so re-sending the current
            // setting performs no write.
            if (current == requested) return MachineConfigResult.unchanged(id);
            behaviour.setValue(requested);
            // The behaviour may adjust what it is given. Reading it back catches that, and the
            // request is rejected with the stored value in the detail, for example
            // clamped_delay=... The adjusted value remains in the behaviour, because nothing here
            // restores the old one.
            int written = behaviour.getValue();
            if (written != requested)
                return MachineConfigResult.rejected(id, MachineConfigResult.Reason.OUT_OF_RANGE,
                        "clamped_" + field.id() + "=" + written);
            // The accepted message names the option for enums, so a tunnel set to ordinal 2
            // reports mode=round_robin; numbers are reported as the integer itself.
            return MachineConfigResult.accepted(id, field.id() + "=" + (field.isEnum() ? field.enumName(requested) : requested));
        }

        @Override
        public void afterWrite(ServerLevel level, BlockEntity blockEntity) {
            // setChanged flags the block entity as modified in its level. For Create's
            // SmartBlockEntity, sendData then pushes the new state out, and other block entities
            // only get the first step.
            blockEntity.setChanged();
            if (blockEntity instanceof SmartBlockEntity smart) smart.sendData();
        }

        @Override
        public Map<String, MachineConfigValue> snapshot(ServerLevel level, BlockEntity blockEntity) {
            // An empty map is returned for non-matching or behaviour-less targets, so callers
            // cannot tell those cases apart from the snapshot alone.
            if (!matches(blockEntity)) return Map.of();
            ScrollValueBehaviour behaviour = scroll(blockEntity);
            if (behaviour == null) return Map.of();
            int current = behaviour.getValue();
            // The value is wrapped in the same kind apply accepts, EnumValue or NumberValue, so a
            // snapshot entry can be fed back as a command unchanged.
            if (field.isEnum()) return Map.of(field.id(), new MachineConfigValue.EnumValue(current));
            return Map.of(field.id(), new MachineConfigValue.NumberValue(current));
        }

        /**
         * Returns null when the block entity has no scroll-value behaviour, which both apply and
         * snapshot check before use.
         */
        private static ScrollValueBehaviour scroll(BlockEntity blockEntity) {
            return BlockEntityBehaviour.get(blockEntity, ScrollValueBehaviour.TYPE);
        }
    }

    /**
     * Shared precondition check for every adapter here. It returns null when the target is usable.
     * A null level, a null block entity or one already removed gives TARGET_NOT_FOUND. A block
     * entity whose own level is not the one passed in (as judged by MachineConfigTarget.sameLevel)
     * gives UNSUPPORTED_TARGET with detail physical_structure.
     */
    private static MachineConfigResult guard(String adapterId, ServerLevel level, BlockEntity blockEntity) {
        if (level == null || blockEntity == null || blockEntity.isRemoved())
            return MachineConfigResult.rejected(adapterId, MachineConfigResult.Reason.TARGET_NOT_FOUND, "missing_target");
        if (!MachineConfigTarget.sameLevel(level, blockEntity.getLevel()))
            return MachineConfigResult.rejected(adapterId, MachineConfigResult.Reason.UNSUPPORTED_TARGET, "physical_structure");
        return null;
    }

    private static final class BrassDiodeConfigAdapter extends ScrollAdapter {
        /**
         * Delay accepts 2 through 72000 inclusive.
         */
        private static final MachineConfigField DELAY =
                MachineConfigField.primaryNumber("delay", 2, 72000);

        BrassDiodeConfigAdapter() {
            super("create.brass_diode", DELAY);
        }

        @Override
        public boolean matches(BlockEntity blockEntity) {
            return blockEntity instanceof BrassDiodeBlockEntity;
        }
    }

    private static final class ValveHandleConfigAdapter extends ScrollAdapter {
        /**
         * Angle accepts -180 through 180 inclusive; negative values pass the range check like any
         * other.
         */
        private static final MachineConfigField ANGLE =
                MachineConfigField.primaryNumber("angle", -180, 180);

        ValveHandleConfigAdapter() {
            super("create.valve_handle", ANGLE);
        }

        @Override
        public boolean matches(BlockEntity blockEntity) {
            return blockEntity instanceof ValveHandleBlockEntity;
        }
    }

    private static final class BrassTunnelConfigAdapter extends ScrollAdapter {
        /**
         * The order of these names fixes each option's ordinal, and that ordinal is the number
         * written into the scroll behaviour. Reordering would change which stored values mean
         * which mode.
         */
        private static final List<String> NAMES = List.of(
                "split", "forced_split", "round_robin", "forced_round_robin",
                "prefer_nearest", "randomize", "synchronize");
        /**
         * The second argument gives, per option, a group of names whose first entry matches the
         * corresponding canonical name.
         */
        private static final MachineConfigField MODE =
                MachineConfigField.primaryEnum("mode", NAMES, List.of(
                        List.of("split", "均分"),
                        List.of("forced_split", "强制均分"),
                        List.of("round_robin", "轮询"),
                        List.of("forced_round_robin", "强制轮询"),
                        List.of("prefer_nearest", "就近"),
                        List.of("randomize", "随机"),
                        List.of("synchronize", "同步")
                ));

        BrassTunnelConfigAdapter() {
            super("create.brass_tunnel", MODE);
        }

        @Override
        public boolean matches(BlockEntity blockEntity) {
            return blockEntity instanceof BrassTunnelBlockEntity;
        }
    }

    private static final class SteamEngineConfigAdapter extends ScrollAdapter {
        /**
         * Two options: clockwise is ordinal 0 and counter_clockwise is ordinal 1. Each group also
         * lists extra names for the same option.
         */
        private static final MachineConfigField DIRECTION =
                MachineConfigField.primaryEnum("direction", List.of("clockwise", "counter_clockwise"), List.of(
                        List.of("clockwise", "cw", "顺时针"),
                        List.of("counter_clockwise", "counterclockwise", "ccw", "逆时针")
                ));

        SteamEngineConfigAdapter() {
            super("create.steam_engine", DIRECTION);
        }

        @Override
        public boolean matches(BlockEntity blockEntity) {
            return blockEntity instanceof SteamEngineBlockEntity;
        }
    }

    private static final class ClockworkBearingConfigAdapter extends ScrollAdapter {
        /**
         * Three options with ordinals 0 to 2, in the order listed.
         */
        private static final MachineConfigField MODE =
                MachineConfigField.primaryEnum("mode", List.of("hour_first", "minute_first", "hour_first_24"), List.of(
                        List.of("hour_first", "时针优先"),
                        List.of("minute_first", "分针优先"),
                        List.of("hour_first_24", "24小时制时针")
                ));

        ClockworkBearingConfigAdapter() {
            super("create.clockwork_bearing", MODE);
        }

        @Override
        public boolean matches(BlockEntity blockEntity) {
            return blockEntity instanceof ClockworkBearingBlockEntity;
        }
    }

    /**
     * Configures a mechanical arm through two independent parts of one command: the selection
     * mode, stored in the arm's scroll behaviour, and the take and deposit interaction points,
     * stored as NBT. Any subset of fields may be sent.
     */
    private static final class MechanicalArmConfigAdapter implements MachineConfigAdapter {
        /**
         * Ordinals 0 to 2 follow this list order, and validate checks a requested ordinal against
         * its size.
         */
        private static final MachineConfigField MODE = MachineConfigField.primaryEnum("mode",
                List.of("round_robin", "forced_round_robin", "prefer_first"),
                List.of(
                        List.of("round_robin", "轮询"),
                        List.of("forced_round_robin", "强制轮询"),
                        List.of("prefer_first", "优先第一个")
                ));
        /**
         * Relative position lists are offsets from the arm. The _ABSOLUTE variants hold world
         * coordinates, and both are converted by MechanicalArmPositionCoordinates.toWorld.
         */
        private static final MachineConfigField TAKE_POSITIONS =
                MachineConfigField.positions("take_positions");
        private static final MachineConfigField TAKE_POSITIONS_ABSOLUTE =
                MachineConfigField.positions("take_positions_absolute");
        private static final MachineConfigField DEPOSIT_POSITIONS =
                MachineConfigField.positions("deposit_positions");
        private static final MachineConfigField DEPOSIT_POSITIONS_ABSOLUTE =
                MachineConfigField.positions("deposit_positions_absolute");
        /**
         * The order here is also the order the fields are reported by fields().
         */
        private static final List<MachineConfigField> FIELDS = List.of(
                MODE, TAKE_POSITIONS, TAKE_POSITIONS_ABSOLUTE,
                DEPOSIT_POSITIONS, DEPOSIT_POSITIONS_ABSOLUTE);

        @Override public String id() { return "create.mechanical_arm"; }
        @Override public List<MachineConfigField> fields() { return FIELDS; }
        @Override public boolean matches(BlockEntity blockEntity) {
            return blockEntity instanceof ArmBlockEntity;
        }

        /**
         * Performs every check apply makes except writing. prepareTargets builds the merged list
         * from copies and a freshly written tag, so a passing validate leaves the arm untouched.
         */
        @Override
        public MachineConfigResult validate(ServerLevel level, BlockEntity blockEntity, MachineConfigCommand command) {
            MachineConfigResult guard = guard(id(), level, blockEntity);
            if (guard != null) return guard;
            if (!(blockEntity instanceof ArmBlockEntity arm))
                return MachineConfigResult.rejected(id(), MachineConfigResult.Reason.UNSUPPORTED_TARGET, "mechanical_arm_required");
            MachineConfigValue mode = command.get(MODE.id());
            // The mode is optional. When present it must be an EnumValue with an ordinal from 0 to
            // 2, otherwise the result is OUT_OF_RANGE.
            if (mode != null && (!(mode instanceof MachineConfigValue.EnumValue enumeration)
                    || enumeration.ordinal() < 0 || enumeration.ordinal() >= MODE.enumNames().size()))
                return MachineConfigResult.rejected(id(), MachineConfigResult.Reason.OUT_OF_RANGE, "invalid_selection_mode");
            // Runs the full target check, including world lookups, so a command rejected here
            // would fail the same way in apply at that moment.
            PreparedTargets prepared = prepareTargets(level, arm, command);
            if (prepared.failure() != null) return prepared.failure();
            return MachineConfigResult.accepted(id());
        }

        @Override
        public MachineConfigResult apply(ServerLevel level, BlockEntity blockEntity, MachineConfigCommand command) {
            MachineConfigResult guard = guard(id(), level, blockEntity);
            if (guard != null) return guard;
            if (!(blockEntity instanceof ArmBlockEntity arm))
                return MachineConfigResult.rejected(id(), MachineConfigResult.Reason.UNSUPPORTED_TARGET, "mechanical_arm_required");
            // Targets are prepared before anything is written. A target failure therefore returns
            // before either the mode or the points change.
            PreparedTargets prepared = prepareTargets(level, arm, command);
            if (prepared.failure() != null) return prepared.failure();

            ScrollValueBehaviour behaviour = BlockEntityBehaviour.get(arm, ScrollValueBehaviour.TYPE);
            MachineConfigValue modeValue = command.get(MODE.id());
            // When no mode enum is supplied, nextMode falls back to the current value, or -1
            // without a behaviour. That fallback is only compared, never written, because the
            // write below needs modeValue to be non-null.
            int nextMode = modeValue instanceof MachineConfigValue.EnumValue enumeration
                    ? enumeration.ordinal()
                    : behaviour == null ? -1 : behaviour.getValue();
            // A mode was requested but there is nowhere to store it. This is rejected before any
            // write, so the prepared targets are not applied either.
            if (modeValue != null && behaviour == null)
                return MachineConfigResult.rejected(id(), MachineConfigResult.Reason.UNSUPPORTED_TARGET, "selection_mode_missing");
            // Writing only when the value differs avoids a needless setValue. As in ScrollAdapter,
            // a read-back mismatch returns a rejection, and the prepared targets are then not
            // applied.
            if (modeValue != null && nextMode != behaviour.getValue()) {
                behaviour.setValue(nextMode);
                if (behaviour.getValue() != nextMode)
                    return MachineConfigResult.rejected(id(), MachineConfigResult.Reason.OUT_OF_RANGE, "selection_mode_clamped");
            }
            if (prepared.tag() != null) {
                CreateMechanicalArmAccessor accessor = (CreateMechanicalArmAccessor) arm;
                // Targets are swapped only while the arm is idle and empty-handed; otherwise they are queued.
                boolean safe = accessor.dalteDex$getPhase() == ArmBlockEntity.Phase.SEARCH_INPUTS
                        && accessor.dalteDex$getHeldItem().isEmpty();
                // In the ready case the new list replaces the live interaction-point tag. Any
                // earlier pending list is cleared first so it cannot override this one later.
                // Flagging an update and resetting the chased index to 0 makes the arm reload its
                // points starting from the first.
                if (safe) {
                    ((CreateMechanicalArmPendingTargets) arm).dalteDex$clearPendingInteractionPoints();
                    accessor.dalteDex$setInteractionPointTag(prepared.tag());
                    accessor.dalteDex$setUpdateInteractionPoints(true);
                    accessor.dalteDex$setChasedPointIndex(0);
                } else {
                    ((CreateMechanicalArmPendingTargets) arm).dalteDex$setPendingInteractionPoints(prepared.tag());
                }
            }
            // Only a command with neither a mode nor targets reports unchanged. A mode equal to
            // the current one still falls through and reports accepted.
            if (modeValue == null && prepared.tag() == null) return MachineConfigResult.unchanged(id());
            if (prepared.tag() != null) {
                CreateMechanicalArmAccessor accessor = (CreateMechanicalArmAccessor) arm;
                // The readiness test is repeated to choose the message. When the list was stored
                // as pending, the caller is told it is queued rather than active.
                boolean safe = accessor.dalteDex$getPhase() == ArmBlockEntity.Phase.SEARCH_INPUTS
                        && accessor.dalteDex$getHeldItem().isEmpty();
                if (!safe)
                    return MachineConfigResult.accepted(id(), "targets_queued_until_arm_is_ready");
            }
            return MachineConfigResult.accepted(id());
        }

        @Override
        public void afterWrite(ServerLevel level, BlockEntity blockEntity) {
            blockEntity.setChanged();
            if (blockEntity instanceof SmartBlockEntity smart) smart.sendData();
        }

        /**
         * Reports the mode plus the relative take and deposit positions. The absolute fields are
         * always empty lists, because stored points only keep offsets from the arm.
         */
        @Override
        public Map<String, MachineConfigValue> snapshot(ServerLevel level, BlockEntity blockEntity) {
            if (!(blockEntity instanceof ArmBlockEntity arm)) return Map.of();
            ScrollValueBehaviour behaviour = BlockEntityBehaviour.get(arm, ScrollValueBehaviour.TYPE);
            if (behaviour == null) return Map.of();
            Map<String, MachineConfigValue> values = new LinkedHashMap<>();
            values.put(MODE.id(), new MachineConfigValue.EnumValue(behaviour.getValue()));
            CreateMechanicalArmPendingTargets pending = (CreateMechanicalArmPendingTargets) arm;
            ListTag points;
            // A pending list takes precedence over the live one, so the snapshot shows the targets
            // the arm will use once it is ready, not the ones it is using now.
            if (pending.dalteDex$hasPendingInteractionPoints()) {
                points = pending.dalteDex$getPendingInteractionPoints();
            } else {
                CompoundTag snapshot = new CompoundTag();
                arm.writeInteractionPoints(snapshot);
                // writeInteractionPoints is used only as a reader here: it fills a throwaway tag,
                // from which the InteractionPoints list of compounds is taken.
                points = snapshot.getList("InteractionPoints", Tag.TAG_COMPOUND);
            }
            values.put(TAKE_POSITIONS.id(), positions(points, ArmInteractionPoint.Mode.TAKE));
            values.put(TAKE_POSITIONS_ABSOLUTE.id(), new MachineConfigValue.PositionsValue(List.of()));
            values.put(DEPOSIT_POSITIONS.id(), positions(points, ArmInteractionPoint.Mode.DEPOSIT));
            values.put(DEPOSIT_POSITIONS_ABSOLUTE.id(), new MachineConfigValue.PositionsValue(List.of()));
            // LinkedHashMap keeps insertion order, but Map.copyOf returns an immutable map without
            // any ordering guarantee.
            return Map.copyOf(values);
        }

        /**
         * Returns PreparedTargets(null, null) when the command touches no target field, a failure
         * when any check fails, or the complete new point list. Sending either take field replaces
         * all existing take points, and likewise for deposit; points of the other mode are kept.
         */
        private static PreparedTargets prepareTargets(ServerLevel level, ArmBlockEntity arm, MachineConfigCommand command) {
            boolean replacesTake = command.has(TAKE_POSITIONS.id()) || command.has(TAKE_POSITIONS_ABSOLUTE.id());
            boolean replacesDeposit = command.has(DEPOSIT_POSITIONS.id()) || command.has(DEPOSIT_POSITIONS_ABSOLUTE.id());
            // has() is used rather than get(), so a field that is present counts as a replacement
            // request. Sending an empty take list therefore removes every take point.
            if (!replacesTake && !replacesDeposit) return new PreparedTargets(null, null);

            MachineConfigValue takeValue = command.get(TAKE_POSITIONS.id());
            MachineConfigValue takeAbsoluteValue = command.get(TAKE_POSITIONS_ABSOLUTE.id());
            MachineConfigValue depositValue = command.get(DEPOSIT_POSITIONS.id());
            MachineConfigValue depositAbsoluteValue = command.get(DEPOSIT_POSITIONS_ABSOLUTE.id());
            // Each field may be absent, but a present one must be a PositionsValue, otherwise the
            // result is BAD_TYPE target_positions_expected.
            if (isInvalidPositionsValue(takeValue) || isInvalidPositionsValue(takeAbsoluteValue)
                    || isInvalidPositionsValue(depositValue) || isInvalidPositionsValue(depositAbsoluteValue)) {
                return PreparedTargets.failure(MachineConfigResult.Reason.BAD_TYPE, "target_positions_expected");
            }
            // Relative and absolute lists count together against one limit per mode. For example,
            // 3 relative plus 2 absolute take positions count as 5 against the take field's max().
            if (positions(takeValue).size() + positions(takeAbsoluteValue).size() > TAKE_POSITIONS.max()
                    || positions(depositValue).size() + positions(depositAbsoluteValue).size() > DEPOSIT_POSITIONS.max()) {
                return PreparedTargets.failure(MachineConfigResult.Reason.OUT_OF_RANGE, "too_many_targets_per_type");
            }

            BlockPos origin = arm.getBlockPos();
            CreateMechanicalArmPendingTargets pending = (CreateMechanicalArmPendingTargets) arm;
            ListTag current;
            // Merging starts from the pending list when one exists. A second command sent while
            // the arm is busy therefore builds on the first command's queued targets, not on the
            // arm's live points.
            if (pending.dalteDex$hasPendingInteractionPoints()) {
                current = pending.dalteDex$getPendingInteractionPoints();
            } else {
                CompoundTag snapshot = new CompoundTag();
                arm.writeInteractionPoints(snapshot);
                current = snapshot.getList("InteractionPoints", Tag.TAG_COMPOUND);
            }
            ListTag updated = new ListTag();
            Set<BlockPos> occupied = new HashSet<>();
            // Non-compound entries are dropped. An entry whose Mode cannot be read is neither TAKE
            // nor DEPOSIT, so it is never replaced and is carried over.
            for (Tag value : current) {
                if (value instanceof CompoundTag entry) {
                    ArmInteractionPoint.Mode mode = readMode(entry);
                    boolean replacing = mode == ArmInteractionPoint.Mode.TAKE && replacesTake
                            || mode == ArmInteractionPoint.Mode.DEPOSIT && replacesDeposit;
                    if (replacing) continue;
                    BlockPos relative = NbtUtils.readBlockPos(entry, "Pos").orElse(null);
                    // Kept points reserve their offsets in occupied, so a new target cannot reuse
                    // a position already held by a surviving point of the other mode.
                    if (relative != null) occupied.add(relative);
                    // Entries are copied so the new list shares no tags with the pending or live
                    // list it was read from.
                    updated.add(entry.copy());
                }
            }

            // Take targets are appended before deposit targets. The first failure stops the build
            // and discards the partial list.
            if (replacesTake) {
                MachineConfigResult failure = appendTargets(level, origin, takeValue, takeAbsoluteValue,
                        ArmInteractionPoint.Mode.TAKE, occupied, updated);
                if (failure != null) return new PreparedTargets(null, failure);
            }
            if (replacesDeposit) {
                MachineConfigResult failure = appendTargets(level, origin, depositValue, depositAbsoluteValue,
                        ArmInteractionPoint.Mode.DEPOSIT, occupied, updated);
                if (failure != null) return new PreparedTargets(null, failure);
            }
            return new PreparedTargets(updated, null);
        }

        private static boolean isInvalidPositionsValue(MachineConfigValue value) {
            return value != null && !(value instanceof MachineConfigValue.PositionsValue);
        }

        /**
         * Adds the relative list first, then the absolute list, into the same occupied set. A
         * position given once in each form is therefore caught as a duplicate.
         */
        private static MachineConfigResult appendTargets(ServerLevel level, BlockPos origin,
                                                         MachineConfigValue relativeValue,
                                                         MachineConfigValue absoluteValue,
                                                         ArmInteractionPoint.Mode requestedMode,
                                                         Set<BlockPos> occupied, ListTag destination) {
            MachineConfigResult relativeFailure = appendTargets(level, origin, positions(relativeValue), false,
                    requestedMode, occupied, destination);
            if (relativeFailure != null) return relativeFailure;
            return appendTargets(level, origin, positions(absoluteValue), true,
                    requestedMode, occupied, destination);
        }

        /**
         * Treats null or any non-list value as empty. The callers have already rejected wrong
         * types, so only null reaches the fallback.
         */
        private static List<MachineConfigValue.PositionValue> positions(MachineConfigValue value) {
            return value instanceof MachineConfigValue.PositionsValue positions
                    ? positions.positions()
                    : List.of();
        }

        /**
         * Converts, checks and serializes each position in order, stopping at the first failure.
         * occupied and destination are changed in place, so entries added before a failure stay in
         * them.
         */
        private static MachineConfigResult appendTargets(ServerLevel level, BlockPos origin,
                                                         List<MachineConfigValue.PositionValue> positions,
                                                         boolean absolute,
                                                         ArmInteractionPoint.Mode requestedMode,
                                                         Set<BlockPos> occupied,
                                                         ListTag destination) {
            for (MachineConfigValue.PositionValue position : positions) {
                BlockPos target = MechanicalArmPositionCoordinates.toWorld(origin, position, absolute);
                TargetCandidate candidate = inspectTarget(level, origin, target, requestedMode);
                if (!candidate.accepted()) return candidate.failure();
                // Duplicates are compared as offsets from the arm, the same form stored in each
                // entry's Pos. For example, with the arm at (10,64,10), absolute (12,64,10) and
                // relative (2,0,0) are both the offset (2,0,0), and the second one is rejected.
                BlockPos relative = candidate.target().subtract(origin);
                if (!occupied.add(relative)) {
                    return MachineConfigResult.rejected("create.mechanical_arm", MachineConfigResult.Reason.BAD_GEOMETRY,
                            "duplicate_target:" + relative);
                }
                ArmInteractionPoint point = candidate.point();
                // The point is serialized against the arm's position, so the stored tag holds the
                // relative offset and the mode the point has at this moment.
                destination.add(point.serialize(origin));
            }
            return null;
        }

        /**
         * Checks run from cheapest to most costly: build height, then distance from the arm, then
         * chunk loading, and only then the block-state lookup and point creation.
         */
        private static TargetCandidate inspectTarget(ServerLevel level, BlockPos origin, BlockPos target,
                                                     ArmInteractionPoint.Mode requestedMode) {
            // The lower bound is inclusive and the upper bound exclusive, matching the level's
            // build range.
            if (target.getY() < level.getMinBuildHeight() || target.getY() >= level.getMaxBuildHeight()) {
                return TargetCandidate.rejected(target, MachineConfigResult.rejected("create.mechanical_arm",
                        MachineConfigResult.Reason.OUT_OF_WORLD, "target_y:" + target.getY()));
            }
            // closerThan uses a strict distance comparison, so a target exactly at
            // ArmBlockEntity.getRange() from the arm is rejected.
            if (!origin.closerThan(target, ArmBlockEntity.getRange())) {
                return TargetCandidate.rejected(target, MachineConfigResult.rejected("create.mechanical_arm",
                        MachineConfigResult.Reason.OUT_OF_RANGE,
                        "target_outside_arm_range:" + target.subtract(origin)));
            }
            // The target is tested for loading first, so getBlockState and
            // ArmInteractionPoint.create are only reached for positions in loaded chunks.
            if (!level.isLoaded(target)) {
                return TargetCandidate.rejected(target, MachineConfigResult.rejected("create.mechanical_arm",
                        MachineConfigResult.Reason.TARGET_NOT_FOUND,
                        "target_chunk_not_loaded:" + target));
            }
            BlockState state = level.getBlockState(target);
            ArmInteractionPoint point = ArmInteractionPoint.create(level, target, state);
            // create returns null when the block at the target is not something an arm can
            // interact with, and that is reported as UNSUPPORTED_TARGET.
            if (point == null) {
                return TargetCandidate.rejected(target, MachineConfigResult.rejected("create.mechanical_arm",
                        MachineConfigResult.Reason.UNSUPPORTED_TARGET,
                        "unsupported_target:" + target));
            }
            if (requestedMode == ArmInteractionPoint.Mode.TAKE) {
                // A new point is cycled once and must then report TAKE. If it does not, the block
                // only supports depositing. Deposit requests keep the point's initial mode without
                // cycling.
                point.cycleMode();
                if (point.getMode() != ArmInteractionPoint.Mode.TAKE) {
                    return TargetCandidate.rejected(target, MachineConfigResult.rejected("create.mechanical_arm",
                            MachineConfigResult.Reason.UNSUPPORTED_TARGET,
                            "target_is_deposit_only:" + target));
                }
            }
            return TargetCandidate.accepted(target, point);
        }

        /**
         * A missing or unrecognised Mode string makes valueOf throw, and that becomes null instead
         * of an exception. Callers treat null as matching neither mode.
         */
        private static ArmInteractionPoint.Mode readMode(CompoundTag tag) {
            try { return ArmInteractionPoint.Mode.valueOf(tag.getString("Mode")); }
            catch (IllegalArgumentException ignored) { return null; }
        }

        /**
         * Collects the Pos offsets of entries whose mode matches, in list order. Entries without a
         * readable Pos are skipped.
         */
        private static MachineConfigValue.PositionsValue positions(ListTag points, ArmInteractionPoint.Mode mode) {
            List<MachineConfigValue.PositionValue> values = new ArrayList<>();
            for (Tag value : points) {
                if (value instanceof CompoundTag entry && readMode(entry) == mode) {
                    BlockPos relative = NbtUtils.readBlockPos(entry, "Pos").orElse(null);
                    if (relative != null)
                        values.add(new MachineConfigValue.PositionValue(
                                relative.getX(), relative.getY(), relative.getZ()));
                }
            }
            return new MachineConfigValue.PositionsValue(values);
        }

        /**
         * Exactly one of three shapes is produced: both fields null (no target change), tag set
         * (the full replacement list), or failure set.
         */
        private record PreparedTargets(ListTag tag, MachineConfigResult failure) {
            private static PreparedTargets failure(MachineConfigResult.Reason reason, String detail) {
                return new PreparedTargets(null,
                        MachineConfigResult.rejected("create.mechanical_arm", reason, detail));
            }
        }

        /**
         * Pairs a checked target with its created point or with the rejection explaining why it
         * failed. accepted() depends only on failure being null.
         */
        private record TargetCandidate(BlockPos target, ArmInteractionPoint point,
                                       MachineConfigResult failure) {
            private static TargetCandidate accepted(BlockPos target, ArmInteractionPoint point) {
                return new TargetCandidate(target, point, null);
            }

            private static TargetCandidate rejected(BlockPos target, MachineConfigResult failure) {
                return new TargetCandidate(target, null, failure);
            }

            private boolean accepted() { return failure == null; }
        }
    }
}

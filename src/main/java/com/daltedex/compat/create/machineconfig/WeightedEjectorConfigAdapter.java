/*
 * Lets the machine-config system retarget a Create weighted ejector, or change its stack-size
 * scroll value, on the server. apply runs guard first, then requires exactly one of the two fields
 * per command and branches to writeStackSize or to the retarget path. Retargeting checks the
 * target's geometry against the ejector's position. When the ejector is busy it queues the target
 * through the CreateWeightedEjectorTargets hooks; otherwise it writes distances, rotates the
 * block, re-reads to verify and calls restore on failure. applyPendingTarget later sends a queued
 * target back through apply once the ejector is charged and nothing is in flight.
 */
package com.daltedex.compat.create.machineconfig;

import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.logistics.depot.EjectorBlock;
import com.simibubi.create.content.logistics.depot.EjectorBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import com.simibubi.create.infrastructure.config.AllConfigs;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class WeightedEjectorConfigAdapter implements MachineConfigAdapter {
    public static final String ADAPTER_ID = "create.weighted_ejector";
    public static final String FIELD_TARGET_POS = "target_pos";
    public static final String FIELD_STACK_SIZE = "stack_size";
    /**
     * These bounds are declared on the number field and checked again in writeStackSize before the
     * scroll behaviour is touched.
     */
    private static final long MIN_STACK_SIZE = 0L;
    private static final long MAX_STACK_SIZE = 64L;

    private static final MachineConfigField TARGET_POS = MachineConfigField.primaryPosition(FIELD_TARGET_POS);
    private static final MachineConfigField STACK_SIZE = MachineConfigField.number(FIELD_STACK_SIZE, MIN_STACK_SIZE, MAX_STACK_SIZE);
    private static final List<MachineConfigField> FIELDS = List.of(TARGET_POS, STACK_SIZE);

    @Override
    public String id() {
        return ADAPTER_ID;
    }

    @Override
    public boolean matches(BlockEntity blockEntity) {
        return blockEntity instanceof EjectorBlockEntity;
    }

    @Override
    public List<MachineConfigField> fields() {
        return FIELDS;
    }

    @Override
    public MachineConfigResult apply(ServerLevel level, BlockEntity blockEntity, MachineConfigCommand command) {
        MachineConfigResult guard = guard(level, blockEntity);
        if (guard != null) {
            return guard;
        }
        MachineConfigValue targetValue = command.get(FIELD_TARGET_POS);
        MachineConfigValue stackValue = command.get(FIELD_STACK_SIZE);
        // A command must carry one of the two fields, and carrying both is rejected below, so each
        // call changes at most one setting.
        if (targetValue == null && stackValue == null) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.MISSING_VALUE, FIELD_TARGET_POS + " or " + FIELD_STACK_SIZE + " is required");
        }
        if (targetValue != null && stackValue != null) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.AMBIGUOUS_TARGET, "single_field_per_pulse");
        }
        // The stack-size path needs none of the geometry checks that follow.
        if (stackValue != null) {
            return writeStackSize(blockEntity, stackValue);
        }
        // From here targetValue is non-null, because the case where both values are null has
        // already returned.
        if (!(targetValue instanceof MachineConfigValue.PositionValue value)) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.BAD_TYPE, "target_pos expects a position");
        }
        if (!(blockEntity instanceof EjectorBlockEntity ejector)) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.CORRUPT_STATE, "not_a_weighted_ejector");
        }
        BlockPos currentPos = ejector.getBlockPos();
        BlockPos targetPos = new BlockPos(value.x(), value.y(), value.z());
        // Differences are taken in long. For example, an ejector at (10,64,10) with target
        // (13,66,10) gives dx=3, dz=0 and dy=2.
        long dx = (long) targetPos.getX() - (long) currentPos.getX();
        long dz = (long) targetPos.getZ() - (long) currentPos.getZ();
        long dy = (long) targetPos.getY() - (long) currentPos.getY();
        // The target must lie along exactly one horizontal axis: the same column (dx and dz both
        // zero) and diagonals (both non-zero) are rejected.
        if (dx == 0L && dz == 0L) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.BAD_GEOMETRY, "target_aligned_with_ejector");
        }
        if (dx != 0L && dz != 0L) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.BAD_GEOMETRY, "diagonal_target");
        }
        // With one axis zero, the sign of the other axis picks the facing; the example gives EAST.
        Direction targetFacing = dx > 0L ? Direction.EAST : dx < 0L ? Direction.WEST : (dz > 0L ? Direction.SOUTH : Direction.NORTH);
        // Only one term is non-zero, so this is the run along that axis: 3 in the example, with
        // vertical distance 2, which is negative for targets below the ejector.
        int horizontalDistance = (int) (Math.abs(dx) + Math.abs(dz));
        int verticalDistance = (int) dy;
        // Both distances are limited by Create's server config for maximum ejector distance; the
        // vertical check compares the absolute value, so targets below are limited too.
        int maxEjectorDistance = AllConfigs.server().kinetics.maxEjectorDistance.get();
        if (horizontalDistance > maxEjectorDistance) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.OUT_OF_RANGE, "horizontal_distance=" + horizontalDistance + ">max=" + maxEjectorDistance);
        }
        if (Math.abs(verticalDistance) > maxEjectorDistance) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.OUT_OF_RANGE, "vertical_distance=" + verticalDistance + ">max=" + maxEjectorDistance);
        }
        // Max build height is exclusive, so a target at exactly that Y is rejected.
        if (targetPos.getY() < level.getMinBuildHeight() || targetPos.getY() >= level.getMaxBuildHeight()) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.OUT_OF_WORLD, "target_outside_world_height");
        }
        if (!level.hasChunkAt(targetPos)) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.UNSUPPORTED_TARGET, "target_chunk_not_loaded");
        }
        BlockPos oldTarget = ejector.getTargetPosition();
        // access is null when the ejector does not implement CreateWeightedEjectorTargets; then
        // nothing can be queued and a busy ejector is rejected instead.
        CreateWeightedEjectorTargets access = ejector instanceof CreateWeightedEjectorTargets typedAccess ? typedAccess : null;
        // Re-sending the current target drops any different queued target, so the latest command
        // wins, and the result is reported as unchanged.
        if (oldTarget.equals(targetPos)) {
            if (access != null && access.dalteDex$getPendingTarget() != null) {
                access.dalteDex$setPendingTarget(null);
                ejector.setChanged();
            }
            return MachineConfigResult.unchanged(ADAPTER_ID, FIELD_TARGET_POS + " is unchanged");
        }
        // Busy means the ejector is not CHARGED or, when the hooks exist, items are still flying.
        boolean busy = ejector.getState() != EjectorBlockEntity.State.CHARGED || (access != null && access.dalteDex$hasFlyingItems());
        if (busy) {
            if (access == null) {
                return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.BUSY, "ejector_state=" + ejector.getState().name().toLowerCase(Locale.ROOT));
            }
            // Defer the retarget until the ejector is charged and nothing is in flight.
            access.dalteDex$setPendingTarget(targetPos);
            ejector.setChanged();
            return MachineConfigResult.accepted(ADAPTER_ID, FIELD_TARGET_POS + " queued until flight completes");
        }
        // The facing is read from the block state so that it can be rolled back if verification
        // fails.
        BlockState state = blockEntity.getBlockState();
        if (!(state.getBlock() instanceof EjectorBlock) || !state.hasProperty(EjectorBlock.HORIZONTAL_FACING)) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.CORRUPT_STATE, "ejector_state_missing_facing");
        }
        Direction originalFacing = state.getValue(EjectorBlock.HORIZONTAL_FACING);
        // The old distances are derived from the old target the same way as the new ones, so
        // restore can feed them straight back to setTarget.
        int originalHorizontal = Math.abs(oldTarget.getX() - currentPos.getX()) + Math.abs(oldTarget.getZ() - currentPos.getZ());
        int originalVertical = oldTarget.getY() - currentPos.getY();
        // A direct write replaces any queued target, and the trajectory-cache reset hook runs
        // before the new distances are written.
        if (access != null) {
            access.dalteDex$setPendingTarget(null);
            access.dalteDex$resetTrajectoryCache();
        }
        // setTarget takes only distances, so the direction must come from the block's facing,
        // which is switched next when it differs.
        ejector.setTarget(horizontalDistance, verticalDistance);
        if (targetFacing != originalFacing) {
            KineticBlockEntity.switchToBlockState(level, currentPos, state.setValue(EjectorBlock.HORIZONTAL_FACING, targetFacing));
        }
        // Rotating the block may replace the block entity, so re-read it before verifying.
        BlockEntity sameEjector = level.getBlockEntity(currentPos);
        // If no ejector is found at the position after the rotation, the old distances and facing
        // are put back before rejecting.
        if (!(sameEjector instanceof EjectorBlockEntity updatedEjector)) {
            restore(level, currentPos, originalHorizontal, originalVertical, originalFacing);
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.CORRUPT_STATE, "ejector_lost_after_rotation");
        }
        updatedEjector.setChanged();
        // The ejector must now report exactly the requested position; if distances and facing do
        // not combine to it, both are rolled back.
        if (!updatedEjector.getTargetPosition().equals(targetPos)) {
            restore(level, currentPos, originalHorizontal, originalVertical, originalFacing);
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.BUSY, "target_mismatch_after_write");
        }
        return MachineConfigResult.accepted(ADAPTER_ID, FIELD_TARGET_POS + "=" + targetPos.getX() + "," + targetPos.getY() + "," + targetPos.getZ());
    }

    /** Applies a queued target once the ejector is idle; returns null if nothing was applied. */
    public static MachineConfigResult applyPendingTarget(EjectorBlockEntity ejector) {
        // Without the hooks there is no pending target to read.
        if (!(ejector instanceof CreateWeightedEjectorTargets access)) {
            return null;
        }
        BlockPos pending = access.dalteDex$getPendingTarget();
        // Nothing is applied while the queue is empty, items are in flight, the ejector is not
        // CHARGED, or the level is not a server level.
        if (pending == null || access.dalteDex$hasFlyingItems() || ejector.getState() != EjectorBlockEntity.State.CHARGED || !(ejector.getLevel() instanceof ServerLevel level)) {
            return null;
        }
        // The pending target is cleared before apply runs, so a rejection from apply leaves
        // nothing queued.
        access.dalteDex$setPendingTarget(null);
        ejector.setChanged();
        // A command holding only target_pos sends the queued position through the same checks and
        // rollback as a live command.
        return new WeightedEjectorConfigAdapter().apply(level, ejector, new MachineConfigCommand("", null, Map.of(FIELD_TARGET_POS, new MachineConfigValue.PositionValue(pending.getX(), pending.getY(), pending.getZ()))));
    }

    /**
     * Checks the type and the 0..64 range, writes the ejector's ScrollValueBehaviour and reads it
     * back; a read-back different from the request is reported with the value actually stored.
     */
    private static MachineConfigResult writeStackSize(BlockEntity blockEntity, MachineConfigValue value) {
        if (!(value instanceof MachineConfigValue.NumberValue number)) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.BAD_TYPE, FIELD_STACK_SIZE + " expects a number");
        }
        long requested = number.value();
        if (requested < MIN_STACK_SIZE || requested > MAX_STACK_SIZE) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.OUT_OF_RANGE, FIELD_STACK_SIZE + "=" + requested + " outside [" + MIN_STACK_SIZE + "," + MAX_STACK_SIZE + "]");
        }
        ScrollValueBehaviour scroll = (ScrollValueBehaviour) (Object) BlockEntityBehaviour.get(blockEntity, ScrollValueBehaviour.TYPE);
        if (scroll == null) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.UNSUPPORTED_TARGET, "scroll_behaviour_missing");
        }
        int target = (int) requested;
        int before = scroll.getValue();
        // An equal value returns unchanged without writing or marking the block entity changed.
        if (before == target) {
            return MachineConfigResult.unchanged(ADAPTER_ID, FIELD_STACK_SIZE + " is unchanged");
        }
        scroll.setValue(target);
        int after = scroll.getValue();
        if (after != target) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.OUT_OF_RANGE, "clamped_" + FIELD_STACK_SIZE + "=" + after);
        }
        // The block entity is marked changed only after the read-back matches.
        blockEntity.setChanged();
        return MachineConfigResult.accepted(ADAPTER_ID, FIELD_STACK_SIZE + "=" + requested);
    }

    // Rolls back target distances and facing after a failed write.
    private static void restore(ServerLevel level, BlockPos currentPos, int originalHorizontal, int originalVertical, Direction originalFacing) {
        // The block entity and block state are fetched again because the rotation may have
        // replaced them.
        BlockEntity restoredBlockEntity = level.getBlockEntity(currentPos);
        if (restoredBlockEntity instanceof EjectorBlockEntity originalEjector) {
            originalEjector.setTarget(originalHorizontal, originalVertical);
        }
        BlockState restoredState = level.getBlockState(currentPos);
        // The facing is switched back only when it differs, so a failure before the rotation
        // causes no block-state switch.
        if (restoredState.getBlock() instanceof EjectorBlock && restoredState.hasProperty(EjectorBlock.HORIZONTAL_FACING) && restoredState.getValue(EjectorBlock.HORIZONTAL_FACING) != originalFacing) {
            KineticBlockEntity.switchToBlockState(level, currentPos, restoredState.setValue(EjectorBlock.HORIZONTAL_FACING, originalFacing));
        }
        BlockEntity finalEjector = level.getBlockEntity(currentPos);
        if (finalEjector != null) {
            finalEjector.setChanged();
        }
    }

    /**
     * Returns a rejection, or null when the write may proceed: the block entity must exist and not
     * be removed, the level must be server-side, and both must share the same level.
     */
    private static MachineConfigResult guard(ServerLevel level, BlockEntity blockEntity) {
        if (level == null || blockEntity == null || blockEntity.isRemoved()) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.TARGET_NOT_FOUND, "missing_target");
        }
        if (level.isClientSide) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.INTERNAL_ERROR, "client_side_write");
        }
        if (!MachineConfigTarget.sameLevel(level, blockEntity.getLevel())) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.UNSUPPORTED_TARGET, "physical_structure");
        }
        return null;
    }
}

package com.daltedex.compat.create.machineconfig;

import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.logistics.funnel.FunnelBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Edits the item-count filter of brass funnels: the stack amount and whether it means "at most" or
 * "exactly". `apply` guards the target and fetches its `FilteringBehaviour`. It starts from the
 * filter's current count and mode, overlays whichever of the two fields the command carries, and
 * validates each one. It writes both only when something differs. The writes themselves send no
 * update; `afterWrite` marks the entity changed and sends its data.
 */
public final class FunnelConfigAdapter implements MachineConfigAdapter {
    public static final String ADAPTER_ID = "create.funnel";
    public static final String FIELD_AMOUNT = "amount";
    public static final String FIELD_MODE = "mode";
    public static final String MODE_AT_MOST = "at_most";
    public static final String MODE_EXACT = "exact";
    /**
     * This is only the static upper bound; `apply` also enforces the filter's runtime
     * `getMaxStackSize`.
     */
    public static final int MAX_AMOUNT = 64;

    private static final MachineConfigField AMOUNT = MachineConfigField.primaryNumber(FIELD_AMOUNT, 1,
            MAX_AMOUNT);
    /**
     * The names are in ordinal order, so `at_most` is 0 and `exact` is 1, which `apply` maps to
     * `upTo` true and false. The alias lists follow the same order.
     */
    private static final MachineConfigField MODE = MachineConfigField.enumField(FIELD_MODE,
            List.of(MODE_AT_MOST, MODE_EXACT), List.of(
                    List.of("most", "up_to", "upto", "最多"),
                    List.of("equal", "equals", "等于")));
    private static final List<MachineConfigField> FIELDS = List.of(AMOUNT, MODE);

    @Override
    public String id() {
        return ADAPTER_ID;
    }

    @Override
    public boolean matches(BlockEntity blockEntity) {
        if (!(blockEntity instanceof FunnelBlockEntity)) {
            return false;
        }
        BlockState state = blockEntity.getBlockState();
        // Only the brass funnel and brass belt funnel match; other `FunnelBlockEntity` blocks are
        // not offered.
        return AllBlocks.BRASS_FUNNEL.has(state) || AllBlocks.BRASS_BELT_FUNNEL.has(state);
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
        // This check repeats `matches` to get a typed `funnel` for the behaviour lookup.
        if (!(blockEntity instanceof FunnelBlockEntity funnel)) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.CORRUPT_STATE,
                    "not_a_funnel");
        }

        // The lookup can yield null, which is reported as CORRUPT_STATE rather than throwing.
        FilteringBehaviour filtering = BlockEntityBehaviour.get(funnel, FilteringBehaviour.TYPE);
        if (filtering == null) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.CORRUPT_STATE,
                    "filter_behaviour_missing");
        }

        MachineConfigValue amountValue = command.get(FIELD_AMOUNT);
        MachineConfigValue modeValue = command.get(FIELD_MODE);
        // Either field alone is enough; only a command with neither is rejected.
        if (amountValue == null && modeValue == null) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.MISSING_VALUE,
                    "amount or mode is required");
        }

        // The values start from the current filter, so an omitted field keeps its value. For count
        // 16 with `upTo` true, a command with only mode=exact gives count 16 and `upTo` false.
        int requestedAmount = filtering.count;
        boolean requestedUpTo = filtering.upTo;
        boolean changes = false;
        if (amountValue != null) {
            if (!(amountValue instanceof MachineConfigValue.NumberValue amountNumber)) {
                return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.BAD_TYPE,
                        "amount expects a number");
            }
            long requestedAmountLong = amountNumber.value();
            // The range is checked on the long before the int cast, so a huge number such as
            // 10000000000 is rejected instead of wrapping.
            if (requestedAmountLong < 1 || requestedAmountLong > MAX_AMOUNT) {
                return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.OUT_OF_RANGE,
                        "amount=" + requestedAmountLong + " outside 1.." + MAX_AMOUNT);
            }
            // The runtime limit can be lower than 64. If `getMaxStackSize` returns 16, amount 32
            // is rejected with above_current_limit=16.
            int stackLimit = filtering.getMaxStackSize();
            if (requestedAmountLong > stackLimit) {
                return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.OUT_OF_RANGE,
                        "amount=" + requestedAmountLong + " above_current_limit=" + stackLimit);
            }
            requestedAmount = (int) requestedAmountLong;
            // `|=` keeps a change already found by an earlier field.
            changes |= requestedAmount != filtering.count;
        }

        if (modeValue != null) {
            if (!(modeValue instanceof MachineConfigValue.EnumValue modeEnum)) {
                return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.BAD_TYPE,
                        "mode expects an enum");
            }
            int requestedOrdinal = modeEnum.ordinal();
            // Only ordinals 0 and 1 are accepted; any other ordinal is reported as UNKNOWN_ENUM.
            if (requestedOrdinal < 0 || requestedOrdinal > 1) {
                return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.UNKNOWN_ENUM,
                        "mode=" + requestedOrdinal);
            }
            requestedUpTo = requestedOrdinal == 0;
            changes |= requestedUpTo != filtering.upTo;
        }
        // Every check above returns before any write, so a command is applied in full or not at
        // all.
        if (!changes) {
            return MachineConfigResult.unchanged(ADAPTER_ID, "filter count is unchanged");
        }

        filtering.count = requestedAmount;
        filtering.upTo = requestedUpTo;
        return MachineConfigResult.accepted(ADAPTER_ID,
                FIELD_AMOUNT + "=" + requestedAmount + " " + FIELD_MODE + "="
                        + (requestedUpTo ? MODE_AT_MOST : MODE_EXACT));
    }

    @Override
    public void afterWrite(ServerLevel level, BlockEntity blockEntity) {
        // Entities that are not a `SmartBlockEntity` get no save mark or client sync.
        if (blockEntity instanceof SmartBlockEntity smart) {
            smart.setChanged();
            smart.sendData();
        }
    }

    private static MachineConfigResult guard(ServerLevel level, BlockEntity blockEntity) {
        if (level == null || blockEntity == null || blockEntity.isRemoved()) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.TARGET_NOT_FOUND,
                    "missing_target");
        }
        if (level.isClientSide) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.INTERNAL_ERROR,
                    "client_side_write");
        }
        if (!MachineConfigTarget.sameLevel(level, blockEntity.getLevel())) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.UNSUPPORTED_TARGET,
                    "physical_structure");
        }
        return null;
    }
}

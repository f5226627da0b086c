/*
 * Validates a text address sent as a machine config command and writes it to a packager block
 * entity on the server. apply runs the shared target checks in guard first, then checks that the
 * command carries a text address that passes the frogport address validation. It then compares
 * that address with the stored one and reports either unchanged or accepted. apply only assigns
 * the field; afterWrite calls notifyUpdate on the packager as a separate step. Rejections from the
 * frogport validator are relabelled with this adapter's id, so callers see packager results only.
 */
package com.daltedex.compat.create.machineconfig;

import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Config adapter for the packager: exposes only the address it writes on the packages it sends,
 * capped at 25 code points like the frogport and postbox addresses.
 */
public final class PackagerConfigAdapter implements MachineConfigAdapter {
    public static final String ADAPTER_ID = "create.packager";
    public static final String FIELD_ADDRESS = "address";

    /**
     * The only field is the primary text field, and its length cap is taken from the frogport
     * adapter so both kinds of address share one limit.
     */
    private static final MachineConfigField ADDRESS = MachineConfigField.primaryText(FIELD_ADDRESS,
            FrogportConfigAdapter.MAX_ADDRESS_CODE_POINTS);
    private static final List<MachineConfigField> FIELDS = List.of(ADDRESS);

    @Override
    public String id() {
        return ADAPTER_ID;
    }

    @Override
    public boolean matches(BlockEntity blockEntity) {
        return blockEntity instanceof PackagerBlockEntity;
    }

    @Override
    public List<MachineConfigField> fields() {
        return FIELDS;
    }

    @Override
    public MachineConfigResult apply(ServerLevel level, BlockEntity blockEntity, MachineConfigCommand command) {
        // Target checks come before the command is read, so a removed or client-side target is
        // reported even when the address is also bad.
        MachineConfigResult guard = guard(level, blockEntity);
        if (guard != null) {
            return guard;
        }
        MachineConfigValue value = command.get(FIELD_ADDRESS);
        if (value == null) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.MISSING_VALUE,
                    "address is required");
        }
        // A value of any other type is rejected as BAD_TYPE instead of being converted to text.
        if (!(value instanceof MachineConfigValue.TextValue textValue)) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.BAD_TYPE,
                    "address expects text");
        }
        // validateAddress returns null for a valid address; a failure it returns is tagged with
        // this adapter's id through withAdapter.
        MachineConfigResult invalid = FrogportConfigAdapter.validateAddress(textValue.text());
        if (invalid != null) {
            return invalid.withAdapter(ADAPTER_ID);
        }
        // This type check comes after validation, so a bad address on a block entity that is not a
        // packager reports the address error.
        if (!(blockEntity instanceof PackagerBlockEntity packager)) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.CORRUPT_STATE,
                    "not_a_packager");
        }

        String address = textValue.text();
        // A null address counts as empty, so sending "" to a packager with no address reports
        // unchanged.
        String current = packager.signBasedAddress == null ? "" : packager.signBasedAddress;
        if (current.equals(address)) {
            return MachineConfigResult.unchanged(ADAPTER_ID, "address is unchanged");
        }
        // Only the field is assigned here; the update is sent by afterWrite.
        packager.signBasedAddress = address;
        return MachineConfigResult.accepted(ADAPTER_ID, FIELD_ADDRESS + '=' + address);
    }

    @Override
    public void afterWrite(ServerLevel level, BlockEntity blockEntity) {
        // Any block entity that is not a packager is skipped without a result.
        if (blockEntity instanceof PackagerBlockEntity packager) {
            packager.notifyUpdate();
        }
    }

    /**
     * Returns null when the target can be written, otherwise the first check that fails: a null
     * level, a null or removed block entity, a client-side level, or a block entity whose level
     * fails sameLevel against the given one.
     */
    private static MachineConfigResult guard(ServerLevel level, BlockEntity blockEntity) {
        if (level == null || blockEntity == null || blockEntity.isRemoved()) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.TARGET_NOT_FOUND,
                    "missing_target");
        }
        if (level.isClientSide) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.INTERNAL_ERROR,
                    "client_side_write");
        }
        // The mismatch is reported as UNSUPPORTED_TARGET with the detail physical_structure.
        if (!MachineConfigTarget.sameLevel(level, blockEntity.getLevel())) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.UNSUPPORTED_TARGET,
                    "physical_structure");
        }
        return null;
    }
}

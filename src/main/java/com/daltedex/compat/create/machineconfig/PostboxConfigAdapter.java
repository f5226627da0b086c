/*
 * Lets a machine-config command set the address filter of a Create postbox. apply guards the
 * target and requires a text address, which it checks with the frogport adapter's address rules.
 * It treats a null stored filter as empty and returns unchanged on an exact match. Otherwise it
 * writes the field, calls filterChanged, and copies the new address into the matching port entry
 * of the station the postbox tracks. afterWrite sends a block update for package ports.
 */
package com.daltedex.compat.create.machineconfig;

import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;
import com.simibubi.create.Create;
import com.simibubi.create.content.logistics.packagePort.PackagePortBlockEntity;
import com.simibubi.create.content.logistics.packagePort.postbox.PostboxBlockEntity;
import com.simibubi.create.content.trains.station.GlobalPackagePort;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class PostboxConfigAdapter implements MachineConfigAdapter {
    public static final String ADAPTER_ID = "create.postbox";
    public static final String FIELD_ADDRESS = "address";

    /**
     * The address is the primary text field, capped at 25 code points.
     */
    private static final MachineConfigField ADDRESS = MachineConfigField.primaryText(FIELD_ADDRESS, 25);
    private static final List<MachineConfigField> FIELDS = List.of(ADDRESS);

    @Override
    public String id() {
        return ADAPTER_ID;
    }

    @Override
    public boolean matches(BlockEntity blockEntity) {
        return blockEntity instanceof PostboxBlockEntity;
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
        MachineConfigValue value = command.get(FIELD_ADDRESS);
        if (value == null) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.MISSING_VALUE,
                    "address is required");
        }
        if (!(value instanceof MachineConfigValue.TextValue textValue)) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.BAD_TYPE,
                    "address expects text");
        }
        // Reuses the frogport address validation. A non-null rejection is re-tagged with this
        // adapter's id so callers see create.postbox.
        MachineConfigResult invalid = FrogportConfigAdapter.validateAddress(textValue.text());
        if (invalid != null) {
            return invalid.withAdapter(ADAPTER_ID);
        }
        // The pattern binding gives typed access; an entity that is not a postbox at this point is
        // reported as corrupt state.
        if (!(blockEntity instanceof PostboxBlockEntity postbox)) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.CORRUPT_STATE,
                    "not_a_postbox");
        }

        // The untrimmed text is stored and compared exactly, so "A " and "A" count as different
        // addresses.
        String address = textValue.text();
        String current = postbox.addressFilter == null ? "" : postbox.addressFilter;
        if (current.equals(address)) {
            return MachineConfigResult.unchanged(ADAPTER_ID, "address is unchanged");
        }
        postbox.addressFilter = address;
        // Called only after the field holds the new address.
        postbox.filterChanged();
        refreshStationCopy(postbox, address);
        return MachineConfigResult.accepted(ADAPTER_ID, FIELD_ADDRESS + '=' + address);
    }

    @Override
    public void afterWrite(ServerLevel level, BlockEntity blockEntity) {
        if (blockEntity instanceof PackagePortBlockEntity port) {
            port.notifyUpdate();
        }
    }

    /**
     * The tracked station keeps its own address copy, keyed by the postbox position. The method
     * returns quietly when there is no reference, the reference is empty, or there is no entry for
     * this position. It writes the copy and marks the tracks dirty only when the stored address
     * differs.
     */
    private static void refreshStationCopy(PostboxBlockEntity postbox, String address) {
        if (postbox.trackedGlobalStation == null) {
            return;
        }
        GlobalStation station = postbox.trackedGlobalStation.get();
        if (station == null) {
            return;
        }
        GlobalPackagePort globalPort = station.connectedPorts.get(postbox.getBlockPos());
        if (globalPort != null && !address.equals(globalPort.address)) {
            globalPort.address = address;
            Create.RAILWAYS.markTracksDirty();
        }
    }

    /**
     * Checks run in order: missing or removed target, a client-side level, then a level mismatch
     * per MachineConfigTarget.sameLevel.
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
        if (!MachineConfigTarget.sameLevel(level, blockEntity.getLevel())) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.UNSUPPORTED_TARGET,
                    "physical_structure");
        }
        return null;
    }
}

/*
 * Sets the text address filter of a frogport through the machine-config adapter interface. `apply`
 * first runs `guard` on the level and target, then reads the `address` value and checks its type.
 * `validateAddress` then checks its length and characters, and only after that does `apply` write
 * `addressFilter` and call `filterChanged`. `afterWrite` is a separate hook: it calls
 * `notifyUpdate` on any package port it is given.
 */
package com.daltedex.compat.create.machineconfig;

import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;
import com.simibubi.create.content.logistics.packagePort.PackagePortBlockEntity;
import com.simibubi.create.content.logistics.packagePort.frogport.FrogportBlockEntity;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class FrogportConfigAdapter implements MachineConfigAdapter {
    public static final String ADAPTER_ID = "create.frogport";
    public static final String FIELD_ADDRESS = "address";
    /**
     * The limit counts code points, not UTF-16 chars, so 25 emoji (50 chars) pass while 26 ASCII
     * letters are rejected.
     */
    public static final int MAX_ADDRESS_CODE_POINTS = 25;

    private static final MachineConfigField ADDRESS = MachineConfigField.primaryText(FIELD_ADDRESS,
            MAX_ADDRESS_CODE_POINTS);

    private static final List<MachineConfigField> FIELDS = List.of(ADDRESS);

    @Override
    public String id() {
        return ADAPTER_ID;
    }

    @Override
    public boolean matches(BlockEntity blockEntity) {
        return blockEntity instanceof FrogportBlockEntity;
    }

    @Override
    public List<MachineConfigField> fields() {
        return FIELDS;
    }

    @Override
    public MachineConfigResult apply(ServerLevel level,
                                     BlockEntity blockEntity,
                                     MachineConfigCommand command) {
        // The target is checked before the command is read, so a removed or foreign-level target
        // is reported as such even when the address is also missing.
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

        // Validation runs before the type check on the entity, so a bad address is rejected
        // whatever the target is.
        MachineConfigResult invalid = validateAddress(textValue.text());
        if (invalid != null) {
            return invalid;
        }
        // `matches` accepts only `FrogportBlockEntity`; this check exposes `addressFilter` and
        // `filterChanged`, and any other entity gets CORRUPT_STATE.
        if (!(blockEntity instanceof PackagePortBlockEntity port)) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.CORRUPT_STATE,
                    "not_a_package_port");
        }

        String address = textValue.text();
        // A null filter counts as empty, so sending "" to a port whose filter is null returns
        // unchanged and leaves the field null.
        String current = port.addressFilter == null ? "" : port.addressFilter;
        if (current.equals(address)) {
            return MachineConfigResult.unchanged(ADAPTER_ID, "address is unchanged");
        }
        port.addressFilter = address;
        // This is called after the assignment, so it sees the new address.
        port.filterChanged();
        return MachineConfigResult.accepted(ADAPTER_ID, FIELD_ADDRESS + "=" + address);
    }

    @Override
    public void afterWrite(ServerLevel level, BlockEntity blockEntity) {
        if (blockEntity instanceof PackagePortBlockEntity port) {
            port.notifyUpdate();
        }
    }

    /**
     * Returns null when the address passes, otherwise the rejection to hand back. An empty string
     * passes both checks.
     */
    static MachineConfigResult validateAddress(String address) {
        if (address.codePointCount(0, address.length()) > MAX_ADDRESS_CODE_POINTS) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.OUT_OF_RANGE,
                    FIELD_ADDRESS + "_too_long>" + MAX_ADDRESS_CODE_POINTS);
        }
        // The index advances by `charCount`, so a surrogate pair is read as one code point. For
        // "a\tb", the tab at index 1 is rejected as BAD_TYPE.
        for (int index = 0; index < address.length();) {
            int codePoint = address.codePointAt(index);
            if (Character.isISOControl(codePoint)) {
                return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.BAD_TYPE,
                        "address_contains_control_character");
            }
            index += Character.charCount(codePoint);
        }
        return null;
    }

    /**
     * The checks run in a fixed order: a null or removed target, then a client-side level, then
     * `sameLevel`. Null means the target may be written.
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

/*
 * Lets a machine-config command set a Create mechanical roller's mode and paving material. The
 * mode is the roller's scroll value, and the material is its filter item. apply first checks the
 * command and the target. It then validates both requested values and reads the current state, all
 * before writing anything, and returns unchanged when neither value differs. Writes happen with
 * the material first, then the mode. The mode is read back, and on a mismatch the previous
 * material is put back. The accepted detail lists only the fields that actually changed.
 */
package com.daltedex.compat.create.machineconfig;

import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;
import com.simibubi.create.content.contraptions.actors.roller.RollerBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class MechanicalRollerConfigAdapter implements MachineConfigAdapter {
    /**
     * Stamped on every result this adapter returns.
     */
    public static final String ADAPTER_ID = "create.mechanical_roller";
    public static final String FIELD_MODE = "mode";
    public static final String FIELD_MATERIAL = "material";
    /**
     * Upper bound, in code points, on the material text field.
     */
    private static final int MAX_MATERIAL_CODE_POINTS = 128;

    /**
     * Ordinal i of this enum is written directly as scroll value i, so the name order must follow
     * the roller's own value order. Each inner list holds the aliases for the name at the same
     * index.
     */
    private static final MachineConfigField MODE = MachineConfigField.primaryEnum(FIELD_MODE,
            List.of("tunnel_pave", "straight_fill", "wide_fill"),
            List.of(List.of("pave", "tunnel", "清理方块并铺路", "清理并铺路"),
                    List.of("straight", "vertical", "竖直填充下方", "竖直填充"),
                    List.of("wide", "slope", "坡度填充下方", "坡度填充")));
    /**
     * Free text holding an item id; blank text or minecraft:air clears the material.
     */
    private static final MachineConfigField MATERIAL = MachineConfigField.text(FIELD_MATERIAL,
            MAX_MATERIAL_CODE_POINTS);
    private static final List<MachineConfigField> FIELDS = List.of(MODE, MATERIAL);

    @Override
    public String id() {
        return ADAPTER_ID;
    }

    @Override
    public boolean matches(BlockEntity blockEntity) {
        return blockEntity instanceof RollerBlockEntity;
    }

    @Override
    public List<MachineConfigField> fields() {
        return FIELDS;
    }

    @Override
    public MachineConfigResult apply(ServerLevel level, BlockEntity blockEntity, MachineConfigCommand command) {
        MachineConfigValue modeValue = command.get(FIELD_MODE);
        MachineConfigValue materialValue = command.get(FIELD_MATERIAL);
        // Either field alone is enough. A command with neither is rejected before the target is
        // even inspected.
        if (modeValue == null && materialValue == null) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.MISSING_VALUE,
                    "mode or material is required");
        }
        MachineConfigResult guard = guard(level, blockEntity);
        if (guard != null) {
            return guard;
        }

        // These locals carry the validated mode into the write phase. modeBehaviour stays null and
        // requestedMode stays -1 unless a mode was sent, and modeChanged guards every later use of
        // them.
        ScrollValueBehaviour modeBehaviour = null;
        int requestedMode = -1;
        boolean modeChanged = false;
        if (modeValue != null) {
            if (!(modeValue instanceof MachineConfigValue.EnumValue enumValue)) {
                return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.BAD_TYPE,
                        "mode expects an enum");
            }
            modeBehaviour = BlockEntityBehaviour.get(blockEntity, ScrollValueBehaviour.TYPE);
            if (modeBehaviour == null) {
                return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.UNSUPPORTED_TARGET,
                        "scroll_behaviour_missing");
            }
            // With three names, options is 3: ordinal 3 is rejected as "mode=3 outside 0..2".
            int options = MODE.enumNames().size();
            requestedMode = enumValue.ordinal();
            if (requestedMode < 0 || requestedMode >= options) {
                return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.OUT_OF_RANGE,
                        "mode=" + requestedMode + " outside 0.." + (options - 1));
            }
            // A stored value outside the known names is reported as corrupt instead of being
            // compared or overwritten.
            int currentMode = modeBehaviour.getValue();
            if (currentMode < 0 || currentMode >= options) {
                return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.CORRUPT_STATE,
                        "current_mode=" + currentMode);
            }
            modeChanged = currentMode != requestedMode;
        }
        // Fetched even when only the mode is sent, because currentMaterial is needed for the
        // unchanged check and for rollback.
        FilteringBehaviour filtering = BlockEntityBehaviour.get(blockEntity, FilteringBehaviour.TYPE);
        if (filtering == null) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.UNSUPPORTED_TARGET,
                    "filter_behaviour_missing");
        }

        // A null filter is normalised to EMPTY so the comparison and the rollback always have a
        // stack to work with.
        ItemStack currentMaterial = filtering.getFilter();
        if (currentMaterial == null) {
            currentMaterial = ItemStack.EMPTY;
        }
        String requestedMaterialText = null;
        ItemStack requestedMaterial = ItemStack.EMPTY;
        boolean materialChanged = false;
        if (materialValue != null) {
            if (!(materialValue instanceof MachineConfigValue.TextValue textValue)) {
                return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.BAD_TYPE,
                        "material expects text");
            }
            // Text is trimmed, and an empty result skips parsing, leaving itemId null, which means
            // clear.
            requestedMaterialText = textValue.text().trim();
            ResourceLocation itemId = null;
            if (!requestedMaterialText.isEmpty()) {
                // Lowercased with Locale.ROOT, so "Minecraft:Stone" parses as minecraft:stone.
                // Text with characters an id cannot hold makes tryParse return null.
                itemId = ResourceLocation.tryParse(requestedMaterialText.toLowerCase(Locale.ROOT));
                if (itemId == null) {
                    return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.UNKNOWN_VALUE,
                            "invalid_item_id=" + requestedMaterialText);
                }
            }
            // The item registry answers air for an id it does not know, so air coming back from
            // any id other than minecraft:air means the item is unknown.
            if (itemId != null && !itemId.equals(ResourceLocation.withDefaultNamespace("air"))) {
                Item item = BuiltInRegistries.ITEM.get(itemId);
                if (item == Items.AIR) {
                    return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.UNKNOWN_VALUE,
                            "unknown_item=" + itemId);
                }
                requestedMaterial = new ItemStack(item);
            } else {
                requestedMaterial = ItemStack.EMPTY;
            }
            // Compares item and components: a roller already filtering stone, asked for
            // "minecraft:stone", is not marked changed.
            materialChanged = !ItemStack.isSameItemSameComponents(currentMaterial, requestedMaterial);
        }
        // Every check above is read-only, so returning here leaves the roller untouched.
        if (!modeChanged && !materialChanged) {
            return MachineConfigResult.unchanged(ADAPTER_ID);
        }

        // The material is written before the mode. If setFilter refuses the stack, nothing has
        // been written yet; the label shows the trimmed text as typed, or "air" when it was blank.
        if (materialChanged && !filtering.setFilter(requestedMaterial)) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.UNKNOWN_VALUE,
                    "not_a_placeable_full_block=" + materialLabel(requestedMaterialText));
        }
        if (modeChanged) {
            // The value read back must equal the request. If it does not, a material written by
            // this call is restored to currentMaterial, and the reason text records whether that
            // restore succeeded.
            modeBehaviour.setValue(requestedMode);
            int writtenMode = modeBehaviour.getValue();
            if (writtenMode != requestedMode) {
                if (materialChanged && !filtering.setFilter(currentMaterial)) {
                    return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.CORRUPT_STATE,
                            "readback_mode=" + writtenMode + ",material_rollback_failed");
                }
                return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.CORRUPT_STATE,
                        "readback_mode=" + writtenMode + (materialChanged ? ",material_rolled_back" : ""));
            }
        }

        // Only changed fields appear, comma-joined, e.g. "mode=<name>,material=Minecraft:Stone",
        // using the material text as the caller typed it.
        StringBuilder detail = new StringBuilder();
        if (modeChanged) {
            detail.append(FIELD_MODE).append('=').append(MODE.enumName(requestedMode));
        }
        if (materialChanged) {
            if (!detail.isEmpty()) {
                detail.append(',');
            }
            detail.append(FIELD_MATERIAL).append('=').append(materialLabel(requestedMaterialText));
        }
        return MachineConfigResult.accepted(ADAPTER_ID, detail.toString());
    }

    /**
     * Null means no material was sent and empty means clear; both are shown as "air".
     */
    private static String materialLabel(String requestedText) {
        return requestedText == null || requestedText.isEmpty() ? "air" : requestedText;
    }

    /**
     * Returns null when the target is usable. A missing level or a missing or removed entity gives
     * TARGET_NOT_FOUND, and an entity that MachineConfigTarget.sameLevel does not match to the
     * command's level gives UNSUPPORTED_TARGET.
     */
    private static MachineConfigResult guard(ServerLevel level, BlockEntity blockEntity) {
        if (level == null || blockEntity == null || blockEntity.isRemoved()) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.TARGET_NOT_FOUND,
                    "missing_target");
        }
        if (!MachineConfigTarget.sameLevel(level, blockEntity.getLevel())) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.UNSUPPORTED_TARGET,
                    "physical_structure");
        }
        return null;
    }
}

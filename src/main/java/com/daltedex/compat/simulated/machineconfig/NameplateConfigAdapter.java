/*
 * Edits a nameplate block entity's name, text color and glow through reflective handles resolved
 * once at class load. HANDLE holds the methods and the glowing field, and stays null when the
 * class or any member is absent; in that case matches is false and apply rejects. apply runs its
 * checks in a fixed order (guard, missing handle, empty command, controller lookup, editing lock,
 * level, then per-field type and range), so nothing is written until every check passes. It then
 * compares each request with the current value, writes only the differences, flushes once, syncs,
 * and reads each changed value back. snapshot reads the same three values through the controller.
 */
package com.daltedex.compat.simulated.machineconfig;

import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;
import com.simibubi.create.foundation.blockEntity.SyncedBlockEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Machine config adapter for Simulated's {@code NameplateBlockEntity}.
 *
 * <p>Edits the nameplate's name, text color and glow flag through reflection
 * on the nameplate's controller.
 *
 * <h2>Fields</h2>
 * <ul>
 *   <li>{@code name} — the text on the nameplate, at most 32 code points.</li>
 *   <li>{@code text_color} — one of the 16 {@link DyeColor}s, by ordinal.</li>
 *   <li>{@code glow} — the {@code glowing} field, read and written directly.</li>
 * </ul>
 *
 * <h2>Rejections</h2>
 * <ul>
 *   <li>No controller found.</li>
 *   <li>Nameplate is waxed ({@code allowsEditing() == false}).</li>
 *   <li>Controller is in another level.</li>
 *   <li>Name longer than 32 code points.</li>
 *   <li>Color ordinal outside {@code 0..15}.</li>
 * </ul>
 *
 * <p>After writing, every changed value is read back and compared with the request.
 */
public final class NameplateConfigAdapter implements MachineConfigAdapter {

    /**
     * These are the identifiers used in results and the keys read by command.get and written by
     * snapshot; FIELDS is built from the same field names.
     */
    public static final String ADAPTER_ID = "simulated.nameplate";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_TEXT_COLOR = "text_color";
    public static final String FIELD_GLOW = "glow";

    /** Longest accepted name, in code points. */
    public static final int MAX_NAME_CODE_POINTS = 32;

    private static final String BLOCK_ENTITY_CLASS =
            "dev.simulated_team.simulated.content.blocks.nameplate.NameplateBlockEntity";

    /**
     * The index in this list is the enum ordinal. apply turns it into a color with DyeColor.byId,
     * and snapshot turns a color back with ordinal(). The order must therefore stay aligned with
     * DyeColor's, with white at 0 through black at 15.
     */
    private static final List<String> COLOR_NAMES = List.of(
            "white", "orange", "magenta", "light_blue", "yellow", "lime",
            "pink", "gray", "light_gray", "cyan", "purple", "blue",
            "brown", "green", "red", "black");

    /**
     * There is one alias list per color, in the same order as COLOR_NAMES, so the aliases at index
     * i belong to the color at index i.
     */
    private static final List<List<String>> COLOR_ALIASES = List.of(
            List.of("白", "白色"),
            List.of("橙", "橙色"),
            List.of("品红", "洋红"),
            List.of("浅蓝", "淡蓝"),
            List.of("黄", "黄色"),
            List.of("黄绿", "青柠"),
            List.of("粉", "粉色"),
            List.of("灰", "灰色"),
            List.of("浅灰", "淡灰"),
            List.of("青", "青色"),
            List.of("紫", "紫色"),
            List.of("蓝", "蓝色"),
            List.of("棕", "褐色"),
            List.of("绿", "绿色"),
            List.of("红", "红色"),
            List.of("黑", "黑色"));

    /**
     * These are the field declarations returned by fields(). apply checks the 32-code-point name
     * limit itself rather than relying on this declaration.
     */
    private static final List<MachineConfigField> FIELDS = List.of(
            MachineConfigField.primaryText(FIELD_NAME, MAX_NAME_CODE_POINTS),
            MachineConfigField.enumField(FIELD_TEXT_COLOR, COLOR_NAMES, COLOR_ALIASES),
            MachineConfigField.bool(FIELD_GLOW));

    /**
     * Per-class cache of resolved handles; HANDLE below is taken from it once, for the loaded
     * nameplate class.
     */
    private static final ClassValue<Handle> HANDLES =
            SimulatedAdapterSupport.cache(Handle::resolve);

    private static final Class<?> BLOCK_ENTITY_TYPE = SimulatedAdapterSupport.loadClass(BLOCK_ENTITY_CLASS);
    /**
     * Null when the class could not be loaded or when resolve found any required member missing;
     * matches, apply and snapshot each check this before using the handle.
     */
    private static final Handle HANDLE = BLOCK_ENTITY_TYPE == null ? null : HANDLES.get(BLOCK_ENTITY_TYPE);

    /** True iff Simulated's NameplateBlockEntity is loaded with our required handles. */
    public static boolean isAvailable() {
        return HANDLE != null;
    }

    @Override
    public String id() {
        return ADAPTER_ID;
    }

    @Override
    public boolean matches(BlockEntity blockEntity) {
        return HANDLE != null && HANDLE.blockEntityClass.isInstance(blockEntity);
    }

    @Override
    public List<MachineConfigField> fields() {
        return FIELDS;
    }

    @Override
    public MachineConfigResult apply(ServerLevel level, BlockEntity blockEntity, MachineConfigCommand command) {
        // Shared preliminary checks; a non-null result is returned as is, before the handle or the
        // command is examined.
        MachineConfigResult guardResult = SimulatedAdapterSupport.guard(ADAPTER_ID, level, blockEntity);
        if (guardResult != null) {
            return guardResult;
        }
        if (HANDLE == null) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.UNSUPPORTED_TARGET, "mod_missing");
        }

        MachineConfigValue nameValue = command.get(FIELD_NAME);
        MachineConfigValue textColorValue = command.get(FIELD_TEXT_COLOR);
        MachineConfigValue glowValue = command.get(FIELD_GLOW);
        // At least one of the three fields must be present; otherwise the command is rejected
        // before any reflection runs.
        if (nameValue == null && textColorValue == null && glowValue == null) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.MISSING_VALUE, "no_fields");
        }

        try {
            // Edits go to whatever findController returns, not to the block entity passed in. A
            // null or non-BlockEntity result is rejected as corrupt state.
            Object controller = SimulatedAdapterSupport.call(HANDLE.findController, blockEntity);
            if (!(controller instanceof BlockEntity controllerBe)) {
                return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.CORRUPT_STATE, "controller_missing");
            }
            // Waxed nameplates don't allow editing; reject before any mutation.
            if (!allowsEditing(controller)) {
                return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.FORBIDDEN_TARGET, "waxed_nameplate");
            }
            // The controller must be in the same level the command runs in. One in another level
            // is rejected before any field value is parsed.
            if (!MachineConfigTarget.sameLevel(level, controllerBe.getLevel())) {
                return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.UNSUPPORTED_TARGET, "physical_structure");
            }

            String requestedName = null;
            if (nameValue != null) {
                if (!(nameValue instanceof MachineConfigValue.TextValue textValue)) {
                    return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.BAD_TYPE, "name_expects_text");
                }
                requestedName = textValue.text();
                // Length is counted in code points, not chars. Two letters plus one emoji is four
                // chars but three code points, so it passes. A 33-code-point name is rejected with
                // the reason name_length=33>32.
                int codePoints = requestedName.codePointCount(0, requestedName.length());
                if (codePoints > MAX_NAME_CODE_POINTS) {
                    return MachineConfigResult.rejected(
                            ADAPTER_ID,
                            MachineConfigResult.Reason.OUT_OF_RANGE,
                            "name_length=" + codePoints + ">" + MAX_NAME_CODE_POINTS);
                }
            }

            DyeColor requestedColor = null;
            if (textColorValue != null) {
                if (!(textColorValue instanceof MachineConfigValue.EnumValue enumValue)) {
                    return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.BAD_TYPE, "text_color_expects_enum");
                }
                int ordinal = enumValue.ordinal();
                // Only 0..15 is accepted. An ordinal of 16 is rejected with text_color=16 outside
                // 0..15 and never reaches byId.
                if (ordinal < 0 || ordinal >= COLOR_NAMES.size()) {
                    return MachineConfigResult.rejected(
                            ADAPTER_ID,
                            MachineConfigResult.Reason.OUT_OF_RANGE,
                            "text_color=" + ordinal + " outside 0.." + (COLOR_NAMES.size() - 1));
                }
                requestedColor = DyeColor.byId(ordinal);
            }

            Boolean requestedGlow = null;
            if (glowValue != null) {
                if (!(glowValue instanceof MachineConfigValue.BooleanValue booleanValue)) {
                    return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.BAD_TYPE, "glow_expects_boolean");
                }
                requestedGlow = booleanValue.value();
            }

            // No-op short-circuit: any field whose target equals current skips its invocation
            // cleanly. If nothing actually changes, return UNCHANGED rather than bumping sync.
            String currentName = (String) SimulatedAdapterSupport.call(HANDLE.getName, controller);
            DyeColor currentColor = (DyeColor) SimulatedAdapterSupport.call(HANDLE.getTextColor, controller);
            // glowOf wraps an IllegalAccessException in an IllegalStateException, which the catch
            // at the end of apply turns into INTERNAL_ERROR.
            boolean currentGlow = glowOf(controller);

            // Each flag is true only when the field was requested and differs from the current
            // value. The name uses equals, the color uses enum identity, and glow uses an unboxed
            // comparison. A command that only re-requests the current color therefore returns
            // UNCHANGED, with no write and no sync.
            boolean nameChanged = requestedName != null && !requestedName.equals(currentName);
            boolean colorChanged = requestedColor != null && requestedColor != currentColor;
            boolean glowChanged = requestedGlow != null && requestedGlow != currentGlow;

            if (!nameChanged && !colorChanged && !glowChanged) {
                return MachineConfigResult.unchanged(ADAPTER_ID);
            }

            // The list is built before writing. Field names appear in fixed order: name,
            // text_color, glow. For example, a name and glow change gives changed=name,glow in the
            // accepted reason.
            String changedFields = changedFields(nameChanged, colorChanged, glowChanged);
            if (nameChanged) {
                // Matches the resolved setName(String, boolean, Player) signature, passing false
                // for the flag and null for the player.
                SimulatedAdapterSupport.call(HANDLE.setName, controller, requestedName, false, null);
            }
            if (colorChanged) {
                // Each edit passes false; the single call with true comes after all writes.
                SimulatedAdapterSupport.call(HANDLE.setTextColor, controller, requestedColor, false);
            }
            if (glowChanged) {
                setGlow(controller, requestedGlow);
            }
            // One final setTextColor call with the flag set, after all edits.
            if (nameChanged || colorChanged || glowChanged) {
                // When no color was requested, the flush reuses the current color and so
                // re-applies the same value. For example, a name-only edit on a red plate calls
                // setTextColor(red, true).
                DyeColor flushColor = requestedColor != null ? requestedColor : currentColor;
                SimulatedAdapterSupport.call(HANDLE.setTextColor, controller, flushColor, true);
            }
            // A client sync is sent only when the controller is a SyncedBlockEntity, and only
            // after the flush.
            if (controllerBe instanceof SyncedBlockEntity syncedBlockEntity) {
                syncedBlockEntity.sendData();
            }

            // Read back to confirm the written values stuck.
            if (nameChanged) {
                // A readback mismatch returns CORRUPT_STATE after the writes, flush and sync have
                // already happened; fields that were written are not restored.
                Object actualName = SimulatedAdapterSupport.call(HANDLE.getName, controller);
                if (!requestedName.equals(actualName)) {
                    return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.CORRUPT_STATE, "readback_name");
                }
            }
            if (colorChanged) {
                Object actualColor = SimulatedAdapterSupport.call(HANDLE.getTextColor, controller);
                if (actualColor != requestedColor) {
                    return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.CORRUPT_STATE, "readback_text_color");
                }
            }
            if (glowChanged) {
                boolean actualGlow = glowOf(controller);
                if (actualGlow != requestedGlow) {
                    return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.CORRUPT_STATE, "readback_glow");
                }
            }

            return MachineConfigResult.accepted(ADAPTER_ID, "changed=" + changedFields);
        } catch (RuntimeException | LinkageError exception) {
            // Reflection failures, including linkage errors, become INTERNAL_ERROR with the
            // exception's simple class name, for example reflection:IllegalStateException.
            return MachineConfigResult.rejected(
                    ADAPTER_ID, MachineConfigResult.Reason.INTERNAL_ERROR,
                    "reflection:" + exception.getClass().getSimpleName());
        }
    }

    @Override
    public Map<String, MachineConfigValue> snapshot(ServerLevel level, BlockEntity blockEntity) {
        // Reads through findController as apply does, so a part reports the controller's shared
        // state.
        if (HANDLE == null || !matches(blockEntity)) {
            // An absent handle and a non-matching target both give an empty map rather than an
            // error.
            return Map.of();
        }
        try {
            Object controller = SimulatedAdapterSupport.call(HANDLE.findController, blockEntity);
            // Unlike apply, a missing controller does not fail here; the block entity itself is
            // read instead.
            Object source = controller instanceof BlockEntity ? controller : blockEntity;
            String name = (String) SimulatedAdapterSupport.call(HANDLE.getName, source);
            DyeColor color = (DyeColor) SimulatedAdapterSupport.call(HANDLE.getTextColor, source);
            boolean glow = glowOf(source);
            // Map.of rejects null values, and a null color throws on ordinal(). Either case is
            // caught below and returns an empty map.
            return Map.of(
                    FIELD_NAME, new MachineConfigValue.TextValue(name),
                    FIELD_TEXT_COLOR, new MachineConfigValue.EnumValue(color.ordinal()),
                    FIELD_GLOW, new MachineConfigValue.BooleanValue(glow));
        } catch (RuntimeException | LinkageError ignored) {
            return Map.of();
        }
    }

    private static boolean allowsEditing(Object controller) {
        // Editing is allowed only when the call returns Boolean.TRUE; null or any other result
        // counts as locked and makes apply reject.
        return Boolean.TRUE.equals(SimulatedAdapterSupport.call(HANDLE.allowsEditing, controller));
    }

    /**
     * Reads the nameplate's {@code glowing} field directly.
     */
    private static boolean glowOf(Object nameplate) {
        try {
            // The unchecked rethrow lets apply and snapshot handle this through their
            // RuntimeException catches.
            return HANDLE.glowing.getBoolean(nameplate);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("cannot read nameplate glow", exception);
        }
    }

    /**
     * Sets the field directly with no setter call; apply follows it with the flag-true
     * setTextColor call and sendData.
     */
    private static void setGlow(Object nameplate, boolean value) {
        try {
            HANDLE.glowing.setBoolean(nameplate, value);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("cannot write nameplate glow", exception);
        }
    }

    /**
     * Joins the changed field names with commas in fixed order. With no flags set it would return
     * an empty string, but apply returns UNCHANGED before reaching it in that case.
     */
    private static String changedFields(boolean nameChanged, boolean colorChanged, boolean glowChanged) {
        StringBuilder builder = new StringBuilder();
        if (nameChanged) {
            builder.append(FIELD_NAME);
        }
        if (colorChanged) {
            append(builder, FIELD_TEXT_COLOR);
        }
        if (glowChanged) {
            append(builder, FIELD_GLOW);
        }
        return builder.toString();
    }

    /**
     * A comma is added only when a name already precedes, so the first name appended gets none.
     */
    private static void append(StringBuilder builder, String field) {
        if (builder.length() > 0) {
            builder.append(',');
        }
        builder.append(field);
    }

    /**
     * Resolved reflective members for one block entity class; an instance exists only when every
     * member was found.
     */
    private record Handle(
            Class<?> blockEntityClass,
            Method findController,
            Method getName,
            Method setName,
            Method setTextColor,
            Method getTextColor,
            Method allowsEditing,
            Field glowing) {

        /**
         * Looks up each member by name, and setName and setTextColor by their full parameter
         * lists. Any failed lookup makes this return null rather than a partial handle.
         */
        static Handle resolve(Class<?> blockEntityClass) {
            Method findController = SimulatedAdapterSupport.findMethod(blockEntityClass, "findController");
            Method getName = SimulatedAdapterSupport.findMethod(blockEntityClass, "getName");
            Method setName = SimulatedAdapterSupport.findMethod(
                    blockEntityClass, "setName",
                    String.class, boolean.class, Player.class);
            Method setTextColor = SimulatedAdapterSupport.findMethod(
                    blockEntityClass, "setTextColor", DyeColor.class, boolean.class);
            Method getTextColor = SimulatedAdapterSupport.findMethod(blockEntityClass, "getTextColor");
            Method allowsEditing = SimulatedAdapterSupport.findMethod(blockEntityClass, "allowsEditing");
            Field glowing = SimulatedAdapterSupport.findField(blockEntityClass, "glowing");
            if (findController == null || getName == null || setName == null
                    || setTextColor == null || getTextColor == null
                    || allowsEditing == null || glowing == null) {
                return null;
            }
            return new Handle(blockEntityClass, findController, getName, setName, setTextColor, getTextColor, allowsEditing, glowing);
        }
    }
}

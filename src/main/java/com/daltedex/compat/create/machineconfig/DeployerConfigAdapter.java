/*
 * Configures a deployer's mode (use or punch) and its filter item, and either field may be absent
 * from a command. The mode is read through reflection on the deployer's "mode" field and compared
 * as an index. The filter is resolved to an item stack and written through the filtering
 * behaviour. A mode change is only noted while the filter is handled and is applied afterwards, so
 * a rejected filter leaves the mode as it was. snapshot reports both values in the same forms that
 * apply accepts.
 */
package com.daltedex.compat.create.machineconfig;

import com.daltedex.logistics.LogisticsItemResolver;
import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;
import com.simibubi.create.content.kinetics.deployer.DeployerBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Adapter for the deployer's mode and filter. */
public final class DeployerConfigAdapter implements MachineConfigAdapter {
    public static final String ID = "create.deployer";
    private static final String MODE = "mode";
    private static final String FILTER = "filter";
    /**
     * Mode ordinal 0 is "use" and 1 is "punch", matching the numbers that currentMode returns.
     */
    private static final List<MachineConfigField> FIELDS = List.of(
            MachineConfigField.primaryEnum(MODE, List.of("use", "punch"), List.of(
                    List.of("使用", "右击"), List.of("攻击", "左击"))),
            MachineConfigField.text(FILTER, 128));
    /**
     * The air item id; a filter naming it clears the filter.
     */
    private static final ResourceLocation AIR = ResourceLocation.withDefaultNamespace("air");

    @Override public String id() { return ID; }
    @Override public boolean matches(BlockEntity entity) {
        return entity instanceof DeployerBlockEntity;
    }
    @Override public List<MachineConfigField> fields() { return FIELDS; }
    @Override public boolean allowsNamedShorthand() { return true; }

    @Override public String canonicalFieldId(String key) {
        // Keys are matched in lowercase, so "MODE" maps to "mode", and the listed aliases map to
        // the two field ids. Unknown keys are returned exactly as given, e.g. "Foo" stays "Foo".
        return switch (key.toLowerCase(Locale.ROOT)) {
            case MODE, "模式", "工作模式" -> MODE;
            case FILTER, "过滤", "过滤物品" -> FILTER;
            default -> key;
        };
    }

    @Override public MachineConfigResult apply(
            ServerLevel level, BlockEntity entity, MachineConfigCommand command) {
        // Every form of unusable target gives the same rejection: no level, a different entity
        // type, a removed entity, or another level.
        if (level == null || !(entity instanceof DeployerBlockEntity deployer)
                || deployer.isRemoved() || !MachineConfigTarget.sameLevel(level, deployer.getLevel())) {
            return reject(MachineConfigResult.Reason.UNSUPPORTED_TARGET, "deployer_unavailable");
        }
        MachineConfigValue modeValue = command.get(MODE);
        boolean changeMode = false;
        if (modeValue != null) {
            // Only ordinals 0 and 1 exist; anything else, or a non-enum value, is a bad type.
            if (!(modeValue instanceof MachineConfigValue.EnumValue requested)
                    || requested.ordinal() < 0 || requested.ordinal() > 1) {
                return reject(MachineConfigResult.Reason.BAD_TYPE, "invalid_mode");
            }
            int currentMode = currentMode(deployer);
            if (currentMode < 0) return reject(MachineConfigResult.Reason.CORRUPT_STATE, "mode_unavailable");
            // Only the need to change is recorded here; the toggle happens after the filter has
            // been handled.
            changeMode = currentMode != requested.ordinal();
        }
        MachineConfigValue filterValue = command.get(FILTER);
        boolean filterChanged = false;
        if (filterValue != null) {
            if (!(filterValue instanceof MachineConfigValue.TextValue text)) {
                return reject(MachineConfigResult.Reason.BAD_TYPE, "invalid_filter");
            }
            FilteringBehaviour behaviour = BlockEntityBehaviour.get(deployer, FilteringBehaviour.TYPE);
            if (behaviour == null) return reject(MachineConfigResult.Reason.UNSUPPORTED_TARGET, "filter_unavailable");
            String requestedText = text.text().strip();
            // A blank request, or one that parses to the air id after lowercasing, clears the
            // filter; "AIR" becomes "air", which takes the default namespace. A string that fails
            // to parse yields null, and AIR.equals(null) is false.
            boolean clear = requestedText.isEmpty()
                    || AIR.equals(ResourceLocation.tryParse(requestedText.toLowerCase(Locale.ROOT)));
            ItemStack stack = clear
                    ? ItemStack.EMPTY
                    : LogisticsItemResolver.resolve(level.getServer(), requestedText);
            // When not clearing, an empty stack from the resolver means the item could not be
            // found.
            if (!clear && stack.isEmpty()) {
                return reject(MachineConfigResult.Reason.UNKNOWN_VALUE, "unknown_item");
            }
            // Only write the filter when the item or its components differ.
            filterChanged = !ItemStack.isSameItemSameComponents(behaviour.getFilter(), stack);
            // setFilter is only called when the filter actually changes, and a false return is
            // reported as a rejected filter.
            if (filterChanged && !behaviour.setFilter(stack)) {
                return reject(MachineConfigResult.Reason.UNKNOWN_VALUE, "filter_rejected");
            }
        }
        // changeMode takes no target, but with only two modes, toggling when current differs from
        // requested always lands on the requested mode.
        if (changeMode) deployer.changeMode();
        // A command that holds neither field also ends here as unchanged.
        if (!changeMode && !filterChanged) return MachineConfigResult.unchanged(ID);
        return MachineConfigResult.accepted(ID);
    }

    @Override public Map<String, MachineConfigValue> snapshot(ServerLevel level, BlockEntity entity) {
        // Anything other than a deployer yields an empty map.
        if (!(entity instanceof DeployerBlockEntity deployer)) return Map.of();
        Map<String, MachineConfigValue> values = new LinkedHashMap<>();
        int mode = currentMode(deployer);
        // The mode is left out when it cannot be read, rather than reported as a guess.
        if (mode >= 0) values.put(MODE, new MachineConfigValue.EnumValue(mode));
        FilteringBehaviour behaviour = BlockEntityBehaviour.get(deployer, FilteringBehaviour.TYPE);
        if (behaviour != null) {
            ItemStack stack = behaviour.getFilter();
            // An empty filter is reported as "", which apply treats as a clear, so a snapshot can
            // be fed back unchanged. Any other filter is reported as its registry id.
            values.put(FILTER, new MachineConfigValue.TextValue(stack.isEmpty()
                    ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
        }
        return values;
    }

    /**
     * Maps the enum constant name USE to 0 and PUNCH to 1. It returns -1 when the field could not
     * be resolved, holds no enum, has another name, or cannot be read.
     */
    private static int currentMode(DeployerBlockEntity deployer) {
        if (ModeField.VALUE == null) return -1;
        try {
            if (!(ModeField.VALUE.get(deployer) instanceof Enum<?> value)) return -1;
            return switch (value.name()) {
                case "USE" -> 0;
                case "PUNCH" -> 1;
                default -> -1;
            };
        } catch (IllegalAccessException ignored) {
            return -1;
        }
    }

    private static MachineConfigResult reject(MachineConfigResult.Reason reason, String detail) {
        return MachineConfigResult.rejected(ID, reason, detail);
    }

    /**
     * Holder class: the reflective lookup runs once, on the first use of VALUE. VALUE stays null
     * if the field is absent or cannot be made accessible.
     */
    private static final class ModeField {
        private static final Field VALUE = resolve();
        private static Field resolve() {
            try {
                Field field = DeployerBlockEntity.class.getDeclaredField("mode");
                // A field that cannot be made accessible is treated the same as a missing one.
                return field.trySetAccessible() ? field : null;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                return null;
            }
        }
    }
}

/*
 * Registers two config adapters, for the Create saw and the basin, which share one base class that
 * sets a recipe result filter from a text value. validate runs the same guard, behaviour and
 * parsing checks as apply but writes nothing. apply then compares the request with the current
 * filter, writes it, and reports the registry id or "cleared". snapshot reports the current filter
 * as an id string, or as an empty string when it is clear. Text resolves as follows: blank or air
 * means clear, otherwise a registry id is tried, and failing that the text goes to
 * LogisticsItemResolver.
 */
package com.daltedex.compat.create.machineconfig;

import com.daltedex.logistics.LogisticsItemResolver;
import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigRegistry;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;
import com.simibubi.create.content.kinetics.saw.SawBlockEntity;
import com.simibubi.create.content.processing.basin.BasinBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Shared recipe result-filter adapters for Create processors. */
public final class RecipeOutputFilterConfigAdapters {
    private RecipeOutputFilterConfigAdapters() {
    }

    /**
     * Builds one instance of each adapter; the registry can only find them after this runs.
     */
    public static void register() {
        MachineConfigRegistry.register(new SawAdapter());
        MachineConfigRegistry.register(new BasinAdapter());
    }

    /**
     * Blank or null input gives EMPTY. getOptional yields nothing for an unknown id, so lookup
     * misses fall through instead of producing air. "Iron Ingot" cannot parse because of the
     * space, so the original untrimmed text goes to LogisticsItemResolver; callers treat an empty
     * result as unknown.
     */
    public static ItemStack resolveResultItem(MinecraftServer server, String raw) {
        if (raw == null || raw.isBlank()) {
            return ItemStack.EMPTY;
        }
        ResourceLocation itemId = ResourceLocation.tryParse(raw.trim().toLowerCase(Locale.ROOT));
        if (itemId != null) {
            Item item = BuiltInRegistries.ITEM.getOptional(itemId).orElse(null);
            if (item != null && item != Items.AIR) {
                return new ItemStack(item);
            }
        }
        return LogisticsItemResolver.resolve(server, raw);
    }

    /**
     * Holds every check; subclasses supply only the id, matches and the filtering lookup, and the
     * public operations are final.
     */
    private abstract static class Adapter implements MachineConfigAdapter {
        static final String FIELD_RESULT = "result";
        static final int MAX_RESULT_ID_CODE_POINTS = 128;
        static final MachineConfigField RESULT = MachineConfigField.primaryText(FIELD_RESULT, MAX_RESULT_ID_CODE_POINTS);
        static final List<MachineConfigField> FIELDS = List.of(RESULT);

        private final String id;

        Adapter(String id) {
            this.id = id;
        }

        /**
         * Must return null for entities of the wrong type, which validate and apply then reject as
         * recipe_filter_missing.
         */
        abstract FilteringBehaviour filtering(BlockEntity blockEntity);

        @Override
        public final String id() {
            return id;
        }

        @Override
        public final List<MachineConfigField> fields() {
            return FIELDS;
        }

        /**
         * Same order of checks as apply, with no write. Success returns accepted(id) with no
         * detail.
         */
        @Override
        public final MachineConfigResult validate(ServerLevel level,
                BlockEntity blockEntity,
                MachineConfigCommand command) {
            MachineConfigResult guard = guard(level, blockEntity);
            if (guard != null) {
                return guard;
            }
            FilteringBehaviour behaviour = filtering(blockEntity);
            // A filter that is present but not a recipe filter is rejected the same way as a
            // missing one.
            if (behaviour == null || !behaviour.isRecipeFilter()) {
                return MachineConfigResult.rejected(id, MachineConfigResult.Reason.UNSUPPORTED_TARGET,
                        "recipe_filter_missing");
            }
            FilterRequest request = requestedFilter(level.getServer(), command);
            return request.error() == null ? MachineConfigResult.accepted(id) : request.error();
        }

        @Override
        public final MachineConfigResult apply(ServerLevel level,
                BlockEntity blockEntity,
                MachineConfigCommand command) {
            MachineConfigResult guard = guard(level, blockEntity);
            if (guard != null) {
                return guard;
            }
            FilteringBehaviour behaviour = filtering(blockEntity);
            if (behaviour == null || !behaviour.isRecipeFilter()) {
                return MachineConfigResult.rejected(id, MachineConfigResult.Reason.UNSUPPORTED_TARGET,
                        "recipe_filter_missing");
            }
            FilterRequest request = requestedFilter(level.getServer(), command);
            if (request.error() != null) {
                return request.error();
            }
            // A request for the filter already set, compared by item and components, returns
            // unchanged without calling setFilter.
            ItemStack current = behaviour.getFilter();
            if (ItemStack.isSameItemSameComponents(current, request.stack())) {
                return MachineConfigResult.unchanged(id);
            }
            // A false return from setFilter is reported as UNKNOWN_VALUE.
            if (!behaviour.setFilter(request.stack())) {
                return MachineConfigResult.rejected(id, MachineConfigResult.Reason.UNKNOWN_VALUE,
                        "result_filter_rejected");
            }
            // The detail uses the registry key, so a request for "Iron Ingot" is reported as its
            // namespaced id.
            String result = request.stack().isEmpty()
                    ? "cleared"
                    : BuiltInRegistries.ITEM.getKey(request.stack().getItem()).toString();
            return MachineConfigResult.accepted(id, FIELD_RESULT + '=' + result);
        }

        @Override
        public final Map<String, MachineConfigValue> snapshot(ServerLevel level, BlockEntity blockEntity) {
            // No guard runs here: an entity that does not match, or has no recipe filter, simply
            // yields an empty map.
            if (!matches(blockEntity)) {
                return Map.of();
            }
            FilteringBehaviour behaviour = filtering(blockEntity);
            if (behaviour == null || !behaviour.isRecipeFilter()) {
                return Map.of();
            }
            ItemStack filter = behaviour.getFilter();
            // An empty string stands for no filter. Passing it back through apply clears the
            // filter, so a snapshot can be replayed.
            String result = filter.isEmpty()
                    ? ""
                    : BuiltInRegistries.ITEM.getKey(filter.getItem()).toString();
            return Map.of(FIELD_RESULT, new MachineConfigValue.TextValue(result));
        }

        private FilterRequest requestedFilter(MinecraftServer server, MachineConfigCommand command) {
            MachineConfigValue value = command.get(FIELD_RESULT);
            // instanceof is false for null, so an absent value is reported as MISSING_VALUE and a
            // non-text value as BAD_TYPE.
            if (!(value instanceof MachineConfigValue.TextValue textValue)) {
                return FilterRequest.error(MachineConfigResult.rejected(id,
                        value == null ? MachineConfigResult.Reason.MISSING_VALUE : MachineConfigResult.Reason.BAD_TYPE,
                        FIELD_RESULT + " expects an item id or display name"));
            }
            String raw = textValue.text().trim();
            if (raw.isEmpty()) {
                return FilterRequest.stack(ItemStack.EMPTY);
            }
            ResourceLocation itemId = ResourceLocation.tryParse(raw.toLowerCase(Locale.ROOT));
            // Handled before resolveResultItem, which refuses air and would then report it as
            // unknown, so "air" reliably means clear.
            if (itemId != null && itemId.equals(ResourceLocation.withDefaultNamespace("air"))) {
                return FilterRequest.stack(ItemStack.EMPTY);
            }
            // Receives the trimmed text with its original case, which the fallback resolver may
            // need for display names.
            ItemStack resolved = resolveResultItem(server, raw);
            if (resolved.isEmpty()) {
                return FilterRequest.error(MachineConfigResult.rejected(id,
                        MachineConfigResult.Reason.UNKNOWN_VALUE, "unknown_item=" + raw));
            }
            return FilterRequest.stack(resolved);
        }

        /**
         * A client-side level and a level mismatch share one reason, UNSUPPORTED_TARGET with
         * "wrong_level".
         */
        private MachineConfigResult guard(ServerLevel level, BlockEntity blockEntity) {
            if (level == null || blockEntity == null || blockEntity.isRemoved()) {
                return MachineConfigResult.rejected(id, MachineConfigResult.Reason.TARGET_NOT_FOUND,
                        "missing_target");
            }
            if (level.isClientSide || !MachineConfigTarget.sameLevel(level, blockEntity.getLevel())) {
                return MachineConfigResult.rejected(id, MachineConfigResult.Reason.UNSUPPORTED_TARGET,
                        "wrong_level");
            }
            return null;
        }

    }

    /**
     * Carries exactly one outcome: a resolved stack, or a non-null error with an EMPTY stack that
     * callers ignore.
     */
    private record FilterRequest(ItemStack stack, MachineConfigResult error) {
        static FilterRequest stack(ItemStack stack) {
            return new FilterRequest(stack, null);
        }

        static FilterRequest error(MachineConfigResult error) {
            return new FilterRequest(ItemStack.EMPTY, error);
        }
    }

    public static final class SawAdapter extends Adapter {
        public SawAdapter() {
            super("create.mechanical_saw");
        }

        @Override
        public boolean matches(BlockEntity blockEntity) {
            return blockEntity instanceof SawBlockEntity;
        }

        @Override
        FilteringBehaviour filtering(BlockEntity blockEntity) {
            // The instanceof check keeps the lookup from running on non-saw entities, which get
            // null instead.
            return blockEntity instanceof SawBlockEntity
                    ? BlockEntityBehaviour.get(blockEntity, FilteringBehaviour.TYPE)
                    : null;
        }
    }

    public static final class BasinAdapter extends Adapter {
        public BasinAdapter() {
            super("create.basin");
        }

        @Override
        public boolean matches(BlockEntity blockEntity) {
            return blockEntity instanceof BasinBlockEntity;
        }

        @Override
        FilteringBehaviour filtering(BlockEntity blockEntity) {
            // As for the saw, any non-basin entity gets null, so the base class rejects it.
            return blockEntity instanceof BasinBlockEntity
                    ? BlockEntityBehaviour.get(blockEntity, FilteringBehaviour.TYPE)
                    : null;
        }
    }
}

/*
 * Registers two machine-config adapters that let the server move a stock ticker or a packager link
 * onto a named logistics network. Both share one text field and BaseAdapter's validate, apply and
 * snapshot logic. Subclasses supply only the id, the type match, where the
 * LogisticallyLinkedBehaviour lives, whether the link is also tracked in Create.LOGISTICS, and who
 * placed it. A name is normalized, checked, and resolved to a network UUID through
 * NamedLogisticsNetworks, creating one if needed; the behaviour's freqId is then moved to that
 * UUID. Snapshots map the current freqId back to its name.
 */
package com.daltedex.compat.create.machineconfig;

import com.daltedex.logistics.NamedLogisticsNetworks;
import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigRegistry;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;
import com.simibubi.create.Create;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBehaviour;
import com.simibubi.create.content.logistics.packagerLink.PackagerLinkBlockEntity;
import com.simibubi.create.content.logistics.stockTicker.StockTickerBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/** Adapters for server-authoritative Stock Ticker and Stock Link network name fields. */
public final class StockNetworkConfigAdapters {
    public static final String FIELD_NETWORK = "network";
    public static final String TICKER_ID = "create.stock_ticker";
    public static final String LINK_ID = "create.stock_link";
    /**
     * Upper bound on the normalized name length, shared by the field definition and
     * isAcceptableNetworkName.
     */
    public static final int MAX_NETWORK_CHARS = 32;

    private static final MachineConfigField NETWORK = MachineConfigField.primaryText(
        FIELD_NETWORK, MAX_NETWORK_CHARS);
    private static final List<MachineConfigField> FIELDS = List.of(NETWORK);

    private StockNetworkConfigAdapters() {
    }

    /**
     * Neither adapter is known to MachineConfigRegistry until this runs.
     */
    public static void register() {
        MachineConfigRegistry.register(new TickerAdapter());
        MachineConfigRegistry.register(new LinkAdapter());
    }

    /**
     * Holds the whole validate, apply and snapshot flow; each subclass fills in id, matches and
     * the three abstract hooks below.
     */
    private abstract static class BaseAdapter implements MachineConfigAdapter {
        @Override
        public List<MachineConfigField> fields() {
            return FIELDS;
        }

        /**
         * Returns the network behaviour of a matching block entity, or null for any other type.
         */
        @Nullable
        protected abstract LogisticallyLinkedBehaviour behaviour(BlockEntity blockEntity);

        /**
         * True when the link must also be unregistered from Create.LOGISTICS and registered again
         * on a network change.
         */
        protected abstract boolean global();

        /**
         * Owner passed to linkAdded; it is read only when global() is true.
         */
        protected abstract UUID placedBy(BlockEntity blockEntity);

        /**
         * Checks the command without touching the block entity: the target, the field's presence,
         * the text type and the name rules. The raw text is passed on because
         * isAcceptableNetworkName normalizes it itself.
         */
        @Override
        public MachineConfigResult validate(ServerLevel level, BlockEntity blockEntity,
            MachineConfigCommand command) {
            MachineConfigResult guardResult = guard(level, blockEntity);
            if (guardResult != null) {
                return guardResult;
            }
            if (!command.has(FIELD_NETWORK)) {
                return MachineConfigResult.rejected(id(),
                    MachineConfigResult.Reason.MISSING_VALUE, "network is required");
            }
            MachineConfigValue requested = command.get(FIELD_NETWORK);
            if (!(requested instanceof MachineConfigValue.TextValue text)) {
                return MachineConfigResult.rejected(id(),
                    MachineConfigResult.Reason.BAD_TYPE, "network expects text");
            }
            if (!isAcceptableNetworkName(text.text())) {
                return MachineConfigResult.rejected(id(),
                    MachineConfigResult.Reason.UNKNOWN_VALUE, "invalid_name");
            }
            return MachineConfigResult.accepted(id());
        }

        @Override
        public MachineConfigResult apply(ServerLevel level, BlockEntity blockEntity,
            MachineConfigCommand command) {
            MachineConfigResult guardResult = guard(level, blockEntity);
            if (guardResult != null) {
                return guardResult;
            }
            LogisticallyLinkedBehaviour behaviour = behaviour(blockEntity);
            if (behaviour == null) {
                return MachineConfigResult.rejected(id(),
                    MachineConfigResult.Reason.UNSUPPORTED_TARGET, "missing_behaviour");
            }
            // apply checks the type and the name again instead of relying on validate having run
            // first.
            MachineConfigValue requested = command.get(FIELD_NETWORK);
            if (!(requested instanceof MachineConfigValue.TextValue text)) {
                return MachineConfigResult.rejected(id(),
                    MachineConfigResult.Reason.MISSING_VALUE, "network is required");
            }
            // The normalized form is what gets resolved and stored, so inputs that normalize alike
            // land on the same network.
            String normalized = NamedLogisticsNetworks.normalize(text.text());
            if (!isAcceptableNetworkName(normalized)) {
                return MachineConfigResult.rejected(id(),
                    MachineConfigResult.Reason.UNKNOWN_VALUE, "invalid_name");
            }
            NamedLogisticsNetworks names = NamedLogisticsNetworks.get(level);
            // A null id means NamedLogisticsNetworks could not hand out one, which is reported as
            // network_table_full.
            UUID targetId = resolveTargetId(names, normalized);
            if (targetId == null) {
                return MachineConfigResult.rejected(id(),
                    MachineConfigResult.Reason.OUT_OF_RANGE, "network_table_full");
            }
            UUID oldId = behaviour.freqId;
            // Choosing the current network does nothing, so the link is not removed and added back
            // for no change.
            if (targetId.equals(oldId)) {
                return MachineConfigResult.unchanged(id(), "network_unchanged");
            }
            migrate(level, blockEntity, behaviour, oldId, targetId);
            // setChanged marks the block entity for saving and sendData pushes its data to
            // clients, so the new freqId is both stored and shown.
            if (blockEntity instanceof SmartBlockEntity smart) {
                smart.setChanged();
                smart.sendData();
            }
            return MachineConfigResult.accepted(id(),
                FIELD_NETWORK + "=" + networkLabel(names, targetId));
        }

        @Override
        public Map<String, MachineConfigValue> snapshot(ServerLevel level, BlockEntity blockEntity) {
            // Yields an empty map when the block entity has no behaviour, or when reading the name
            // throws a RuntimeException.
            LogisticallyLinkedBehaviour behaviour = behaviour(blockEntity);
            if (behaviour == null) {
                return Map.of();
            }
            try {
                Map<String, MachineConfigValue> values = new LinkedHashMap<>();
                NamedLogisticsNetworks names = NamedLogisticsNetworks.get(level);
                values.put(FIELD_NETWORK,
                    new MachineConfigValue.TextValue(
                        networkLabel(names, behaviour.freqId)));
                return Map.copyOf(values);
            } catch (RuntimeException ignored) {
                return Map.of();
            }
        }

        /**
         * Order matters: a global link is dropped from Create.LOGISTICS under its old id first,
         * and the behaviour is removed while freqId still holds the old id. keepAlive runs only
         * after freqId changes, so the behaviour is filed under the new id. For a global link, the
         * same position is then loaded and added under the new id along with its placer.
         */
        private void migrate(ServerLevel level, BlockEntity blockEntity,
            LogisticallyLinkedBehaviour behaviour, UUID oldId, UUID targetId) {
            boolean global = global();
            GlobalPos position = null;
            if (global) {
                position = GlobalPos.of(level.dimension(), blockEntity.getBlockPos());
                Create.LOGISTICS.linkRemoved(oldId, position);
            }
            LogisticallyLinkedBehaviour.remove(behaviour);
            behaviour.freqId = targetId;
            LogisticallyLinkedBehaviour.keepAlive(behaviour);
            if (global) {
                Create.LOGISTICS.linkLoaded(targetId, position);
                Create.LOGISTICS.linkAdded(targetId, position, placedBy(blockEntity));
            }
        }
    }

    /**
     * Stock tickers are updated only through their behaviour; global() is false, so
     * Create.LOGISTICS is left alone and placedBy is never read.
     */
    public static final class TickerAdapter extends BaseAdapter {
        @Override
        public String id() {
            return TICKER_ID;
        }

        @Override
        public boolean matches(BlockEntity blockEntity) {
            return blockEntity instanceof StockTickerBlockEntity;
        }

        @Override
        @Nullable
        protected LogisticallyLinkedBehaviour behaviour(BlockEntity blockEntity) {
            return blockEntity instanceof StockTickerBlockEntity ticker
                ? ticker.behaviour : null;
        }

        @Override
        protected boolean global() {
            return false;
        }

        @Override
        protected UUID placedBy(BlockEntity blockEntity) {
            return null;
        }
    }

    /**
     * Packager links are also tracked by position in Create.LOGISTICS, so migrate updates that
     * registry using the link's placedBy.
     */
    public static final class LinkAdapter extends BaseAdapter {
        @Override
        public String id() {
            return LINK_ID;
        }

        @Override
        public boolean matches(BlockEntity blockEntity) {
            return blockEntity instanceof PackagerLinkBlockEntity;
        }

        @Override
        @Nullable
        protected LogisticallyLinkedBehaviour behaviour(BlockEntity blockEntity) {
            return blockEntity instanceof PackagerLinkBlockEntity link ? link.behaviour : null;
        }

        @Override
        protected boolean global() {
            return true;
        }

        @Override
        protected UUID placedBy(BlockEntity blockEntity) {
            return blockEntity instanceof PackagerLinkBlockEntity link ? link.placedBy : null;
        }
    }

    /**
     * Applies every rule to the normalized text: it must be non-empty, at most 32 characters, not
     * parseable as a UUID, and accepted by NamedLogisticsNetworks.isValidName. Example: a name
     * that still has 33 characters after normalizing is refused.
     */
    public static boolean isAcceptableNetworkName(@Nullable String raw) {
        String normalized = NamedLogisticsNetworks.normalize(raw);
        return !normalized.isEmpty()
            && normalized.length() <= MAX_NETWORK_CHARS
            && tryParseUuid(normalized) == null
            && NamedLogisticsNetworks.isValidName(normalized);
    }

    @Nullable
    static UUID resolveTargetId(NamedLogisticsNetworks names, String normalizedName) {
        // Returns the id already bound to the name, or binds a new random UUID; a null result is
        // passed back to apply, which rejects it.
        return names.resolveOrCreate(normalizedName, UUID::randomUUID);
    }

    @Nullable
    static UUID tryParseUuid(@Nullable String raw) {
        // Only 36-character strings, the length of the hyphenated form, are parsed; any malformed
        // input returns null instead of throwing.
        if (raw == null || raw.length() != 36) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Gives an empty string for a null id or an id with no recorded name, so snapshots and
     * accepted messages get a non-null label.
     */
    static String networkLabel(NamedLogisticsNetworks names, @Nullable UUID networkId) {
        if (networkId == null) {
            return "";
        }
        String label = names.nameFor(networkId);
        return label == null ? "" : label;
    }

    /**
     * Returns null when the write may proceed. Otherwise it rejects, in this order, a missing or
     * removed target, a client-side level, or a block entity that is not in the given level.
     */
    private static MachineConfigResult guard(ServerLevel level, BlockEntity blockEntity) {
        if (level == null || blockEntity == null || blockEntity.isRemoved()) {
            return MachineConfigResult.rejected(TICKER_ID,
                MachineConfigResult.Reason.TARGET_NOT_FOUND, "missing_target");
        }
        if (level.isClientSide) {
            return MachineConfigResult.rejected(TICKER_ID,
                MachineConfigResult.Reason.INTERNAL_ERROR, "client_side_write");
        }
        if (!MachineConfigTarget.sameLevel(level, blockEntity.getLevel())) {
            return MachineConfigResult.rejected(TICKER_ID,
                MachineConfigResult.Reason.UNSUPPORTED_TARGET, "physical_structure");
        }
        return null;
    }
}

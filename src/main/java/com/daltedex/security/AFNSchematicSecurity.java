/*
 * Binds block entity types to NBT processors that remove ownership, access lists, credentials,
 * stored money and runtime state from their saved data. onCommonSetup queues the registration,
 * giving each type a strip function suited to its keys. Each strip function works on a copy of the
 * tag and returns that copy only when a key was removed, otherwise the untouched original. All of
 * them except the trade counter and cash register ones finish with stripRecursively, which cleans
 * every nested compound and list. containsAuthentication is a read-only check over the tree that
 * removes nothing.
 */
package com.daltedex.security;

import com.daltedex.AFNBlockEntities;
import com.daltedex.item.PortableMapTerminalService;

import java.util.ArrayList;

import net.createmod.catnip.nbt.NBTProcessors;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Strips AFN's authentication, ownership and runtime state from block entity
 * NBT through survival NBT processors.
 */
public final class AFNSchematicSecurity {
    /**
     * Looked up by id during setup; if no block entity type is registered under it, no processor
     * is added.
     */
    private static final ResourceLocation REDSTONE_LINK_TYPE =
            ResourceLocation.fromNamespaceAndPath("create", "redstone_link");
    /**
     * The owner, owner name, locked, ACL and ticket keys are removed by stripRecursively both
     * directly on any compound and inside a nested components compound; the wallet and
     * trade-schedule keys are removed only directly.
     */
    private static final String OWNER_COMPONENT = "create_afn:owner";
    private static final String OWNER_NAME_COMPONENT = "create_afn:owner_name";
    private static final String INSTALLATION_LOCKED_COMPONENT = "create_afn:installation_locked";
    private static final String ACL_COMPONENT = "create_afn:acl";
    private static final String TICKET_COMPONENT = "create_afn:ticket_data";
    private static final String WALLET_COMPONENT = "create_afn:ticket_wallet_data";
    private static final String TRADE_SCHEDULE_COMPONENT = "create_afn:train_trade_data";
    /**
     * The ticketing device processor deletes both of these keys, while stripRecursively keeps a
     * board it finds and sets the ghost flag instead.
     */
    private static final String DEVICE_AUTH_BOARD_TAG = "AuthBoard";
    private static final String BRIDGE_REMOTE_DEVICE_ID_TAG = "RemoteDeviceId";
    private static final String BRIDGE_STATE_TAG = "BridgeState";
    private static final String BRIDGE_CHANNELS_TAG = "channels";
    private static final String BRIDGE_INFINITE_RANGE_TAG = "infinite_range";
    private static final String BRIDGE_STRUCTURED_RESULTS_TAG = "StructuredRuleResults";
    /**
     * stripMailboxAuthentication deletes these five keys outright, whatever value type they hold.
     */
    private static final String MAILBOX_INFINITE_RANGE_TAG = "MailboxInfiniteRange";
    private static final String MAILBOX_REMOTE_DEVICE_ID_TAG = "MailboxRemoteDeviceId";
    private static final String MAILBOX_OUTPUT_RULE_OSCILLATION_LATCH_TAG =
            "MailboxOutputRuleOscillationLatch";
    private static final String MAILBOX_OUTPUT_RULE_OSCILLATION_FINGERPRINT_TAG =
            "MailboxOutputRuleOscillationFingerprint";
    private static final String MAILBOX_OUTPUT_RULE_GUARD_VERSION_TAG =
            "MailboxOutputRuleGuardVersion";
    private static final String DEVICE_CREDENTIAL_GHOST_TAG = "CredentialGhost";
    private static final String INVOICE_INVENTORY_TAG = "InvoiceInventory";
    private static final String VALIDATOR_INVENTORY_TAG = "ValidatorInventory";
    private static final String LOGISTICS_DEVICE_TAG = "LogisticsDevice";
    private static final String LOGISTICS_CHANNEL_TAG = "LogisticsChannel";
    private static final String LOGISTICS_OWNER_TAG = "LogisticsOwner";
    private static final String LOGISTICS_LONG_SIGNAL_TAG = "LogisticsLongSignal";
    private static final String LOGISTICS_COMMAND_FINGERPRINT_TAG = "LogisticsCommandFingerprint";
    private static final String STOCK_DEVICE_TAG = "StockDevice";
    private static final String STOCK_TRIGGER_CHANNEL_TAG = "StockTriggerChannel";
    private static final String STOCK_OUTPUT_CHANNEL_TAG = "StockOutputChannel";
    private static final String STOCK_LONG_SIGNAL_TAG = "StockLongSignal";
    /**
     * These four keys hold stack compounds that removeAuthStack drops only when the stack id is
     * the auth board; any other stack stays.
     */
    private static final String STOCK_ACTIVATION_FIRST_TAG = "StockActivationFirst";
    private static final String STOCK_ACTIVATION_SECOND_TAG = "StockActivationSecond";
    private static final String STOCK_LEGACY_OUTPUT_FIRST_TAG = "StockOutputFirst";
    private static final String STOCK_LEGACY_OUTPUT_SECOND_TAG = "StockOutputSecond";
    /**
     * Compared with a compound's id string to recognise auth board stacks and trade schedule
     * items.
     */
    private static final String AUTH_BOARD_ID = "create_afn:auth_frequency_board";
    private static final String TRADE_SCHEDULE_ID = "create_afn:train_trade_schedule";
    private static final String CUSTOM_DATA_COMPONENT = "minecraft:custom_data";

    /**
     * Plain key names that stripRecursively removes only from compounds whose id is the auth
     * board.
     */
    private static final String LEGACY_OWNER = "owner";
    private static final String LEGACY_OWNER_NAME = "owner_name";
    private static final String LEGACY_ACL = "acl";
    private static final String LEGACY_LOCKED = "locked";

    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // The lookups need the block entity registry to be filled, so registration is deferred
        // through enqueueWork instead of running directly in the setup event.
        event.enqueueWork(() -> {
            // Types from other mods are registered only if present in the registry.
            BuiltInRegistries.BLOCK_ENTITY_TYPE.getOptional(REDSTONE_LINK_TYPE)
                    .ifPresent(type -> NBTProcessors.addSurvivalProcessor(
                            type, AFNSchematicSecurity::stripAuthentication));
            // These four types from other mods get the generic recursive stripper; an id that does
            // not parse or a type that is not registered is skipped without error.
            registerSurvivalProcessor("create:lectern_controller");
            registerSurvivalProcessor("create:mechanical_press");
            registerSurvivalProcessor("create:stock_ticker");
            registerSurvivalProcessor("simulated:linked_typewriter");
            // AFN's own types are fetched directly, and each gets a stripper matched to the keys
            // its block entity writes.
            NBTProcessors.addSurvivalProcessor(AFNBlockEntities.TICKETING_DEVICE.get(),
                    AFNSchematicSecurity::stripDeviceAuthentication);
            NBTProcessors.addSurvivalProcessor(AFNBlockEntities.TRADE_COUNTER.get(),
                    AFNSchematicSecurity::stripTradeCounter);
            NBTProcessors.addSurvivalProcessor(AFNBlockEntities.CASH_REGISTER.get(),
                    AFNSchematicSecurity::stripCashRegister);
            NBTProcessors.addSurvivalProcessor(AFNBlockEntities.BRIDGE.get(),
                    AFNSchematicSecurity::stripBridgeAuthentication);
            NBTProcessors.addSurvivalProcessor(AFNBlockEntities.MAILBOX.get(),
                    AFNSchematicSecurity::stripMailboxAuthentication);
            NBTProcessors.addSurvivalProcessor(AFNBlockEntities.LOGISTICS_MAILBOX.get(),
                    AFNSchematicSecurity::stripLogisticsMailboxAuthentication);
            NBTProcessors.addSurvivalProcessor(AFNBlockEntities.STOCK_MAILBOX.get(),
                    AFNSchematicSecurity::stripStockMailboxAuthentication);
        });
    }

    private static void registerSurvivalProcessor(String id) {
        // tryParse returns null for a malformed id instead of throwing, and the null check absorbs
        // that.
        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key != null) {
            BuiltInRegistries.BLOCK_ENTITY_TYPE.getOptional(key)
                    .ifPresent(type -> NBTProcessors.addSurvivalProcessor(
                            type, AFNSchematicSecurity::stripAuthentication));
        }
    }

    /**
     * Generic stripper: a null tag is passed through, and the copy is returned only if the
     * recursive pass removed or changed something.
     */
    public static CompoundTag stripAuthentication(CompoundTag original) {
        if (original == null) {
            return original;
        }
        CompoundTag sanitized = original.copy();
        return stripRecursively(sanitized) ? sanitized : original;
    }

    /**
     * Removes the auth board and ghost flag outright, then ticketing runtime state, then
     * FrequencyFirst and FrequencyLast only if they hold auth boards, then the generic pass.
     * Because the board is gone first, the generic pass does not add the ghost flag back at the
     * top level.
     */
    public static CompoundTag stripDeviceAuthentication(CompoundTag original) {
        if (original == null) {
            return null;
        }
        CompoundTag sanitized = original.copy();
        boolean changed = removeAny(sanitized,
                DEVICE_AUTH_BOARD_TAG, DEVICE_CREDENTIAL_GHOST_TAG);
        // Each step is combined with |= rather than ||, so every removal still runs after the
        // first one that finds something.
        changed |= stripTicketingRuntime(sanitized);
        changed |= removeAuthStack(sanitized, "FrequencyFirst");
        changed |= removeAuthStack(sanitized, "FrequencyLast");
        changed |= stripRecursively(sanitized);
        return changed ? sanitized : original;
    }

    /**
     * Removes only trade counter storage; no recursive pass runs, so nested compounds keep their
     * keys.
     */
    public static CompoundTag stripTradeCounter(CompoundTag original) {
        if (original == null) {
            return null;
        }
        CompoundTag sanitized = original.copy();
        return stripTradeCounterStorage(sanitized) ? sanitized : original;
    }

    /**
     * Like stripTradeCounter, this skips the recursive pass; only the eight top-level register
     * keys are removed.
     */
    private static CompoundTag stripCashRegister(CompoundTag original) {
        if (original == null) {
            return null;
        }
        CompoundTag sanitized = original.copy();
        return stripCashRegisterState(sanitized) ? sanitized : original;
    }

    /**
     * Shared with stripRecursively, which applies it to any compound whose id is the cash
     * register.
     */
    private static boolean stripCashRegisterState(CompoundTag tag) {
        return removeAny(tag, "Cash", "Currency", "Owner",
                "Board0", "Board1", "DeviceId", "PhaseUntil", "PendingReceipts");
    }

    /**
     * Top-level cargo, cash, frequency, position and power keys go first, then the fields of a
     * nested AfnTradeCounter compound; that compound itself is kept, even when it ends up empty.
     */
    private static boolean stripTradeCounterStorage(CompoundTag tag) {
        boolean changed = removeAny(tag,
                "Cargo", "Cash", "FrequencyFirst", "FrequencyLast",
                "LastKnownPosition", "CurrencySample", "Powered");
        // getCompound returns the stored compound, so the removals inside it change tag itself and
        // are counted in changed.
        if (tag.contains("AfnTradeCounter", Tag.TAG_COMPOUND)) {
            changed |= removeAny(tag.getCompound("AfnTradeCounter"),
                    "Owner", "OwnerName", "Received", "CurrencyName", "Balance",
                    "Capacity", "PaymentStep", "Enabled", "TradeReady",
                    "Automatic", "RearLocked", "Station", "StationName", "Records",
                    "CashCount");
        }
        return changed;
    }

    public static CompoundTag stripBridgeAuthentication(CompoundTag original) {
        if (original == null) {
            return null;
        }
        CompoundTag sanitized = original.copy();
        // changed is worked out before the removals because CompoundTag.remove returns nothing
        // that tells whether the key existed.
        boolean changed = sanitized.contains(DEVICE_AUTH_BOARD_TAG)
                || sanitized.contains(BRIDGE_REMOTE_DEVICE_ID_TAG)
                || sanitized.contains("RemoteOwnerGeneration")
                || sanitized.contains("RemoteOwnerGenerations")
                || sanitized.contains(BRIDGE_STRUCTURED_RESULTS_TAG);
        sanitized.remove(DEVICE_AUTH_BOARD_TAG);
        sanitized.remove(BRIDGE_REMOTE_DEVICE_ID_TAG);
        sanitized.remove("RemoteOwnerGeneration");
        sanitized.remove("RemoteOwnerGenerations");
        sanitized.remove(BRIDGE_STRUCTURED_RESULTS_TAG);
        // Clears the infinite range flag on each channel of BridgeState in place. If the channels
        // list holds non-compound elements, getList yields an empty list and nothing is cleared.
        if (sanitized.contains(BRIDGE_STATE_TAG, Tag.TAG_COMPOUND)) {
            CompoundTag state = sanitized.getCompound(BRIDGE_STATE_TAG);
            if (state.contains(BRIDGE_CHANNELS_TAG, Tag.TAG_LIST)) {
                ListTag channels = state.getList(BRIDGE_CHANNELS_TAG, Tag.TAG_COMPOUND);
                // For channels [{infinite_range:1b},{}], only the first entry loses the key, and
                // changed becomes true.
                for (int index = 0; index < channels.size(); index++) {
                    CompoundTag channel = channels.getCompound(index);
                    if (channel.contains(BRIDGE_INFINITE_RANGE_TAG)) {
                        channel.remove(BRIDGE_INFINITE_RANGE_TAG);
                        changed = true;
                    }
                }
            }
        }
        changed |= stripRecursively(sanitized);
        return changed ? sanitized : original;
    }


    /**
     * The remote device binding, the infinite range flag and the output-rule oscillation latch,
     * fingerprint and guard version are all dropped, so a placed copy starts without any of them.
     */
    public static CompoundTag stripMailboxAuthentication(CompoundTag original) {
        if (original == null) {
            return null;
        }
        CompoundTag sanitized = original.copy();
        boolean changed = sanitized.contains(MAILBOX_INFINITE_RANGE_TAG)
                || sanitized.contains(MAILBOX_REMOTE_DEVICE_ID_TAG)
                || sanitized.contains(MAILBOX_OUTPUT_RULE_OSCILLATION_LATCH_TAG)
                || sanitized.contains(MAILBOX_OUTPUT_RULE_OSCILLATION_FINGERPRINT_TAG)
                || sanitized.contains(MAILBOX_OUTPUT_RULE_GUARD_VERSION_TAG);
        sanitized.remove(MAILBOX_INFINITE_RANGE_TAG);
        sanitized.remove(MAILBOX_REMOTE_DEVICE_ID_TAG);
        sanitized.remove(MAILBOX_OUTPUT_RULE_OSCILLATION_LATCH_TAG);
        sanitized.remove(MAILBOX_OUTPUT_RULE_OSCILLATION_FINGERPRINT_TAG);
        sanitized.remove(MAILBOX_OUTPUT_RULE_GUARD_VERSION_TAG);
        changed |= stripRecursively(sanitized);
        return changed ? sanitized : original;
    }

    /**
     * Logistics mailbox: the five device, channel, owner, long-signal and command fingerprint keys
     * always go, then the generic pass runs.
     */
    public static CompoundTag stripLogisticsMailboxAuthentication(CompoundTag original) {
        if (original == null) {
            return null;
        }
        CompoundTag sanitized = original.copy();
        boolean changed = removeAny(sanitized,
                LOGISTICS_DEVICE_TAG, LOGISTICS_CHANNEL_TAG, LOGISTICS_OWNER_TAG,
                LOGISTICS_LONG_SIGNAL_TAG, LOGISTICS_COMMAND_FINGERPRINT_TAG);
        changed |= stripRecursively(sanitized);
        return changed ? sanitized : original;
    }

    /**
     * Stock mailbox: the device, channel and long-signal keys always go; the four stack slots are
     * dropped only when they hold an auth board, so ordinary items in them survive.
     */
    public static CompoundTag stripStockMailboxAuthentication(CompoundTag original) {
        if (original == null) {
            return null;
        }
        CompoundTag sanitized = original.copy();
        boolean changed = removeAny(sanitized,
                STOCK_DEVICE_TAG, STOCK_TRIGGER_CHANNEL_TAG, STOCK_OUTPUT_CHANNEL_TAG,
                STOCK_LONG_SIGNAL_TAG);
        changed |= removeAuthStack(sanitized, STOCK_ACTIVATION_FIRST_TAG);
        changed |= removeAuthStack(sanitized, STOCK_ACTIVATION_SECOND_TAG);
        changed |= removeAuthStack(sanitized, STOCK_LEGACY_OUTPUT_FIRST_TAG);
        changed |= removeAuthStack(sanitized, STOCK_LEGACY_OUTPUT_SECOND_TAG);
        changed |= stripRecursively(sanitized);
        return changed ? sanitized : original;
    }

    /**
     * Returns true at the first compound anywhere in the tree that carries one of the six
     * component keys, an owned trade counter, a cash register id or a trade schedule with its
     * custom data; lists are searched element by element.
     */
    public static boolean containsAuthentication(Tag tag) {
        if (tag instanceof CompoundTag compound) {
            if (compound.contains(OWNER_COMPONENT)
                    || compound.contains(OWNER_NAME_COMPONENT)
                    || compound.contains(ACL_COMPONENT)
                    || compound.contains(TICKET_COMPONENT)
                    || compound.contains(WALLET_COMPONENT)
                    || compound.contains(TRADE_SCHEDULE_COMPONENT)) {
                return true;
            }
            // hasUUID needs the nested Owner in UUID int-array form, so a counter whose owner is
            // stored another way is not detected by this check.
            if (compound.contains("AfnTradeCounter", Tag.TAG_COMPOUND)
                    && compound.getCompound("AfnTradeCounter").hasUUID("Owner")) {
                return true;
            }
            // Any cash register compound counts, whatever its contents.
            if ("create_afn:cash_register".equals(compound.getString("id"))) {
                return true;
            }
            // getCompound yields an empty compound for any missing part, so this chain needs no
            // null checks.
            if (TRADE_SCHEDULE_ID.equals(compound.getString("id"))
                    && compound.getCompound("components")
                    .getCompound(CUSTOM_DATA_COMPONENT).contains("AfnTradeSchedule")) {
                return true;
            }
            // Recurses depth-first into every child and stops at the first match.
            for (String key : compound.getAllKeys()) {
                Tag child = compound.get(key);
                if (child != null && containsAuthentication(child)) {
                    return true;
                }
            }
        } else if (tag instanceof ListTag list) {
            for (int i = 0; i < list.size(); i++) {
                if (containsAuthentication(list.get(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks the tree depth-first. At each compound it applies the key removals before descending
     * into what remains, so removed subtrees are never visited. Returns whether anything changed
     * anywhere.
     */
    private static boolean stripRecursively(Tag tag) {
        boolean changed = false;
        if (tag instanceof CompoundTag compound) {
            String terminalKey = "create_afn:portable_terminal_data";
            // The printer die, wallet, trade schedule and shop balance keys are removed from every
            // compound, whatever its id.
            changed |= removeAny(compound, "AfnTicketDie");
            changed |= removeAny(compound,
                    WALLET_COMPONENT, TRADE_SCHEDULE_COMPONENT, "AfnShopBalances");
            // Trade counter storage is matched either by its nested data or by the block id, so a
            // compound with either marker is cleaned.
            if (compound.contains("AfnTradeCounter", Tag.TAG_COMPOUND)
                    || "create_afn:trade_counter".equals(compound.getString("id"))) {
                changed |= stripTradeCounterStorage(compound);
            }
            if ("create_afn:cash_register".equals(compound.getString("id"))) {
                changed |= stripCashRegisterState(compound);
            }
            changed |= removeAny(compound,
                    "AFNPrinterActorLease", "AFNPrinterActor", "AFNPrinterActorName");
            // Ticketing runtime is stripped from compounds with the device id, or from any
            // compound carrying both invoice and validator inventories whatever its id. Unlike
            // stripDeviceAuthentication, the board itself is kept here.
            if ("create_afn:ticketing_device".equals(compound.getString("id"))
                    || (compound.contains(INVOICE_INVENTORY_TAG)
                        && compound.contains(VALIDATOR_INVENTORY_TAG))) {
                changed |= stripTicketingRuntime(compound);
                // A kept auth board is marked as a ghost credential.
                if (compound.contains(DEVICE_AUTH_BOARD_TAG)
                        && !compound.getBoolean(DEVICE_CREDENTIAL_GHOST_TAG)) {
                    // getBoolean is false for a missing key, so the flag is written once and a
                    // second pass finds nothing to change.
                    compound.putBoolean(DEVICE_CREDENTIAL_GHOST_TAG, true);
                    changed = true;
                }
            }
            // PortableMapTerminalService cleans the terminal payload; the result is stored back
            // only when it differs by equals, which keeps changed false for data that needed no
            // change.
            if (compound.contains(terminalKey, Tag.TAG_COMPOUND)) {
                CompoundTag terminal = compound.getCompound(terminalKey);
                CompoundTag unbound = PortableMapTerminalService.stripBlueprintCredentials(terminal);
                if (!unbound.equals(terminal)) {
                    compound.put(terminalKey, unbound);
                    changed = true;
                }
            }
            // These five component keys are removed directly on the compound; the same keys under
            // a components child are handled below.
            if (compound.contains(OWNER_COMPONENT) || compound.contains(OWNER_NAME_COMPONENT)
                    || compound.contains(INSTALLATION_LOCKED_COMPONENT)
                    || compound.contains(ACL_COMPONENT)
                    || compound.contains(TICKET_COMPONENT)) {
                changed |= removeAny(compound,
                    OWNER_COMPONENT, OWNER_NAME_COMPONENT,
                    INSTALLATION_LOCKED_COMPONENT, ACL_COMPONENT,
                    TICKET_COMPONENT);
            }

            // Only compounds whose id is the auth board lose the plain owner, name, ACL and locked
            // keys, so an owner key elsewhere is kept.
            if (AUTH_BOARD_ID.equals(compound.getString("id"))) {
                changed |= removeAny(compound,
                        LEGACY_OWNER, LEGACY_OWNER_NAME, LEGACY_ACL, LEGACY_LOCKED,
                        INSTALLATION_LOCKED_COMPONENT, TICKET_COMPONENT);
            }

            // Cleans the nested components compound: first the trade schedule's AfnTradeSchedule
            // entry, then the owner-type components. Containers left empty are pruned.
            if (compound.contains("components", Tag.TAG_COMPOUND)) {
                CompoundTag components = compound.getCompound("components");
                if (TRADE_SCHEDULE_ID.equals(compound.getString("id"))
                        && components.contains(CUSTOM_DATA_COMPONENT, Tag.TAG_COMPOUND)) {
                    CompoundTag custom = components.getCompound(CUSTOM_DATA_COMPONENT);
                    if (removeAny(custom, "AfnTradeSchedule")) {
                        changed = true;
                        // Example: custom_data {AfnTradeSchedule:{...}} becomes empty and is
                        // removed, and if it was the only component, components is removed too.
                        if (custom.isEmpty()) {
                            components.remove(CUSTOM_DATA_COMPONENT);
                        }
                        if (components.isEmpty()) {
                            compound.remove("components");
                        }
                    }
                }
                if (components.contains(OWNER_COMPONENT) || components.contains(OWNER_NAME_COMPONENT)
                        || components.contains(INSTALLATION_LOCKED_COMPONENT)
                        || components.contains(ACL_COMPONENT)
                        || components.contains(TICKET_COMPONENT)) {
                    components.remove(OWNER_COMPONENT);
                    components.remove(OWNER_NAME_COMPONENT);
                    components.remove(INSTALLATION_LOCKED_COMPONENT);
                    components.remove(ACL_COMPONENT);
                    components.remove(TICKET_COMPONENT);
                    changed = true;
                    if (components.isEmpty()) {
                        compound.remove("components");
                    }
                }
            }

            // Iterates over a copy of the key set, so the loop is unaffected by any change to the
            // compound's keys during recursion; child compounds are edited in place.
            for (String key : new ArrayList<>(compound.getAllKeys())) {
                Tag child = compound.get(key);
                if (child != null) {
                    changed |= stripRecursively(child);
                }
            }
        } else if (tag instanceof ListTag list) {
            // Elements are visited by index, and ListTag.get returns the stored element, so edits
            // land in the list itself.
            for (int i = 0; i < list.size(); i++) {
                changed |= stripRecursively(list.get(i));
            }
        }
        return changed;
    }

    /**
     * Removes each listed key that exists and reports whether at least one was present; missing
     * keys are ignored, and with no keys it returns false.
     */
    private static boolean removeAny(CompoundTag tag, String... keys) {
        boolean changed = false;
        for (String key : keys) {
            if (tag.contains(key)) {
                tag.remove(key);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Clears the invoice and validator inventories, invoice settings, revision and templates, the
     * mold owner and inventory, held, buffered and incoming items, legacy board data and reader
     * remote state. Used both by the ticketing device processor and by the recursive pass.
     */
    private static boolean stripTicketingRuntime(CompoundTag tag) {
        return removeAny(tag, INVOICE_INVENTORY_TAG, VALIDATOR_INVENTORY_TAG,
                "InvoiceSettings", "InvoiceRevision",
                "InvoiceTemplates", "AfnMoldOwner", "AfnMoldInventory",
                "HeldItem", "OutputBuffer", "Incoming",
                "LegacyFirstPhysicalBoard", "LegacyInitialValidatorPair",
                "ReaderRemoteChannel", "ReaderRemoteLongSignal", "ReaderLatchedActive");
    }

    // Removes the stack stored under key only if it is an auth frequency board.
    private static boolean removeAuthStack(CompoundTag root, String key) {
        // A missing key or a value that is not a compound is left alone and reports no change.
        if (!root.contains(key, Tag.TAG_COMPOUND)) {
            return false;
        }
        CompoundTag stack = root.getCompound(key);
        // A stack with any other id, or with none, stays, for example an ordinary item stored in
        // FrequencyFirst.
        if (!AUTH_BOARD_ID.equals(stack.getString("id"))) {
            return false;
        }
        root.remove(key);
        return true;
    }

    private AFNSchematicSecurity() {
    }
}

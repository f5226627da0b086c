/*
 * Turns the block-entity data of a fixed set of managed blocks into blueprint configuration, and
 * decides what that data may carry and who may place it. The copy paths first canonicalize the
 * block id. They then pick whitelisted fields for supported blocks, or only the frequency patches
 * for other blocks, and attach any patches the picked fields do not already cover. Finally they
 * strip credentials and runtime state with depth-limited recursive walks. The signed path keeps
 * board ACLs, while the plain path hands authentication stripping to AFNSchematicSecurity.
 * Separate walks report long-range requests, check read access for an installing actor, and detect
 * any AFN content.
 */
package com.daltedex.blueprint;

import com.daltedex.data.BoardData;
import com.daltedex.item.PortableMapTerminalData;
import com.daltedex.security.AFNSchematicSecurity;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** Whitelisted stable configuration data for managed block entities. */
public final class BlueprintConfiguration {
    /**
     * Key of the portable terminal data compound. Every walk below looks for it at each nested
     * compound level, not only at the root.
     */
    private static final String TERMINAL = "create_afn:portable_terminal_data";
    /**
     * Block registry ids that get whitelisted copying. The string-id methods test this set after
     * canonicalBlockId, so the legacy bridge test id matches as create_afn:bridge.
     */
    private static final Set<String> SUPPORTED = Set.of(
            "create:redstone_link",
            "simulated:navigation_table", "simulated:linked_typewriter", "create:lectern_controller",
            "create_afn:bridge", "create_afn:mailbox", "create_afn:directional_mailbox",
            "create_afn:modulating_mailbox", "create_afn:logistics_mailbox", "create_afn:stock_mailbox",
            "create_afn:auth_card_reader", "create_afn:invoice_machine", "create_afn:ticket_validator",
            "create_afn:identity_pillar");
    /**
     * Keys that clearRuntime removes from every compound at any depth, whatever block the data
     * came from. The four long-range flags read by wantsLongSignal are among them.
     */
    private static final Set<String> RUNTIME = Set.of(
            "RemoteDeviceId", "RemoteOwnerGeneration", "RemoteOwnerGenerations", "SynaxisEndpointId",
            "StructuredRuleResults", "MailboxWirelessOwner", "MailboxWirelessChannel",
            "MailboxRemoteDeviceId", "MailboxRemoteOwnerGeneration", "MailboxContentRevision",
            "MailboxWirelessPayloadRevision", "MailboxInfiniteRange", "MailboxOutputRuleDiagnostic",
            "MailboxOutputRuleDetail", "MailboxOutputRuleOscillationLatch",
            "MailboxOutputRuleOscillationFingerprint", "MailboxOutputRuleGuardVersion", "LogisticsDevice",
            "LogisticsChannel", "LogisticsOwner", "LogisticsLongSignal", "LogisticsCommandFingerprint",
            "LogisticsRedstonePowered", "StockDevice", "StockTriggerChannel", "StockOutputChannel",
            "StockLongSignal", "ReaderRemoteChannel", "ReaderRemoteLongSignal", "ReaderLatchedActive", "InvoiceInventory",
            "ValidatorInventory", "AfnMoldInventory", "AfnMoldOwner", "LegacyFirstPhysicalBoard",
            "LegacyInitialValidatorPair", "InvoiceRevision", "InvoiceSettings", "InvoiceTemplates",
            "_AFNBlueprintPlacement", "_AFNBlueprintInstalled", "AFNBlueprintPending", "AFNBlueprintInstalled");
    /**
     * Fields copied for every create_afn: block. "id" is included so the copy keeps its block
     * entity type.
     */
    private static final Set<String> CONFIG = Set.of(
            "id", "FrequencyFirst", "FrequencyLast", "AuthBoard", "CredentialGhost", "BridgeState",
            "ComputerRead", "ComputerActivate", "ComputerConfigure", "ComputerWhitelist",
            "ScreenInteractionLocked", "ScreenPlacements", "MapViewports", "StructureX", "StructureY",
            "StructureWidth", "StructureHeight", "MailboxAutomation", "MailboxContent",
            "MailboxContentValue", "MailboxContentOrigin", "MailboxMinimumRange",
            "MailboxMaximumRange", "MailboxTimedIntervalSeconds", "MailboxOutputRuleSource",
            "MailboxActivation", "LogisticsNetwork", "LogisticsDispatchData", "StockLogisticsNetwork",
            "StockSettings", "StockActivationFirst", "StockActivationSecond", "SenderFrequency",
            "ReaderActivationMode", "ReaderPulseSeconds");

    private BlueprintConfiguration() {}

    /**
     * Uses the raw registry key, so unlike supportedId the legacy bridge test block is not mapped
     * onto the bridge here.
     */
    public static boolean supported(BlockState state) {
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        return SUPPORTED.contains(id);
    }

    /** Whether the block is supported or its native data carries AFN frequency patches. */
    public static boolean supported(BlockState state, CompoundTag original) {
        return supported(state) || BlueprintFrequencyPatches.contains(original);
    }

    public static CompoundTag cleanForCopy(BlockState state, CompoundTag original) {
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        return cleanForCopy(id, original);
    }

    /** Copy configuration for a signed template while retaining board ACLs. */
    public static CompoundTag cleanForSignedCopy(BlockState state, CompoundTag original) {
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        return cleanForSignedCopy(id, original);
    }

    /**
     * The steps run in a fixed order: select fields, attach uncovered frequency patches, strip
     * owners, locks and tickets, then clear runtime data with board ACLs kept. Unsupported ids
     * keep only their extracted frequency patches. A null original yields an empty compound, not
     * null.
     */
    static CompoundTag cleanForSignedCopy(String id, CompoundTag original) {
        if (original == null) return new CompoundTag();
        id = canonicalBlockId(id);
        CompoundTag selected = SUPPORTED.contains(id)
                ? selectCopyFields(id, original)
                : BlueprintFrequencyPatches.extract(original);
        if (SUPPORTED.contains(id)) attachAdditionalFrequencies(id, original, selected);
        cleanSignedNestedCredentials(selected, 0);
        clearRuntime(selected, 0, true);
        if (selected.contains("AuthBoard")) selected.putBoolean("CredentialGhost", true);
        return selected;
    }

    /** Remove ownership, lock and ticket credentials while keeping board ACLs. */
    public static CompoundTag cleanAuthCredentialsPreservingAcl(CompoundTag original) {
        // Unlike the copy methods, a null input gives null back. The walk runs on a copy, so the
        // original is not modified.
        if (original == null) return null;
        CompoundTag copy = original.copy();
        cleanSignedNestedCredentials(copy, 0);
        return copy;
    }

    /**
     * Mutates the tag in place, and nesting deeper than 64 levels throws instead of returning
     * partly cleaned data. At a terminal, the terminal owner and ACL are removed, but each board
     * keeps its own ACL.
     */
    private static void cleanSignedNestedCredentials(Tag tag, int depth) {
        if (depth > 64) throw new IllegalArgumentException(BlueprintText.message("error.blueprint_configuration_is_nested_too_deeply"));
        if (tag instanceof CompoundTag c) {
            for (String key : List.of("create_afn:owner", "create_afn:owner_name",
                    "create_afn:installation_locked", "create_afn:ticket_data")) c.remove(key);
            if (c.contains(TERMINAL, Tag.TAG_COMPOUND)) {
                for (CompoundTag terminal : BlueprintPortableTerminals.configurations(c.getCompound(TERMINAL))) {
                    terminal.remove("owner");
                    terminal.remove("acl");
                    for (String key : List.of("first", "second")) {
                        CompoundTag board = terminal.getCompound(key);
                        board.remove("owner"); board.remove("owner_name"); board.remove("locked");
                    }
                }
            }
            // An auth frequency board item compound may hold credentials at its root, inside
            // components, or as plain owner fields. All three places are cleared, and a components
            // compound left empty is dropped.
            if (c.getString("id").equals("create_afn:auth_frequency_board")) {
                for (String key : List.of("create_afn:owner", "create_afn:owner_name",
                        "create_afn:installation_locked", "create_afn:ticket_data")) {
                    c.remove(key);
                }
                if (c.contains("components", Tag.TAG_COMPOUND)) {
                    CompoundTag components = c.getCompound("components");
                    for (String key : List.of("create_afn:owner", "create_afn:owner_name",
                            "create_afn:installation_locked", "create_afn:ticket_data")) {
                        components.remove(key);
                    }
                    if (components.isEmpty()) c.remove("components");
                }
                c.remove("owner");
                c.remove("owner_name");
                c.remove("locked");
            }
            // Iterates a snapshot of the keys, so the walk does not depend on the live key set of
            // a compound that is being changed.
            for (String key : List.copyOf(c.getAllKeys())) {
                cleanSignedNestedCredentials(c.get(key), depth + 1);
            }
        } else if (tag instanceof ListTag list) {
            for (Tag child : list) cleanSignedNestedCredentials(child, depth + 1);
        }
    }

    /**
     * Uses the same selection as the signed copy. Here, however, authentication is stripped by
     * AFNSchematicSecurity and clearRuntime also drops board ACLs. A null original yields an empty
     * compound.
     */
    static CompoundTag cleanForCopy(String blockId, CompoundTag original) {
        if (original == null) return new CompoundTag();
        blockId = canonicalBlockId(blockId);
        CompoundTag selected = SUPPORTED.contains(blockId)
                ? selectCopyFields(blockId, original)
                : BlueprintFrequencyPatches.extract(original);
        if (SUPPORTED.contains(blockId)) attachAdditionalFrequencies(blockId, original, selected);
        CompoundTag copy = AFNSchematicSecurity.stripAuthentication(selected).copy();
        clearRuntime(copy, 0);
        if (copy.contains("AuthBoard")) copy.putBoolean("CredentialGhost", true);
        return copy;
    }

    /**
     * Among the supported ids, the last branch only serves simulated:navigation_table, since every
     * create_afn: id takes CONFIG. Example: a redstone link tag with id, FrequencyFirst,
     * FrequencyLast and other keys yields just those three keys.
     */
    private static CompoundTag selectCopyFields(String blockId, CompoundTag original) {
        Set<String> allowed = blockId.startsWith("create_afn:") ? CONFIG
                : blockId.equals("create:redstone_link") ? Set.of("id", "FrequencyFirst", "FrequencyLast")
                : blockId.equals("simulated:linked_typewriter") ? Set.of("id", "Keys")
                : blockId.equals("create:lectern_controller") ? Set.of("id", "ControllerData")
                : Set.of("id", "CurrentStack");
        CompoundTag selected = new CompoundTag();
        // Each value is copied, so later cleaning of the selection leaves the original untouched.
        for (String key : allowed) if (original.contains(key))
            selected.put(key, original.get(key).copy());
        // Mailbox content with no recorded origin is marked LEGACY_UNKNOWN, so the selection
        // always states an origin next to its content.
        if (selected.contains("MailboxContent") && !selected.contains("MailboxContentOrigin")) {
            selected.putString("MailboxContentOrigin", "LEGACY_UNKNOWN");
        }
        // A navigation table keeps its held item only when it is a portable map terminal.
        if (blockId.equals("simulated:navigation_table") && !isPortableNavigation(selected))
            selected.remove("CurrentStack");
        return selected;
    }

    /**
     * Extract the editable configuration of a block, including frequency
     * patches that are not already covered by its copied fields.
     */
    static CompoundTag editorManifestConfiguration(String blockId, CompoundTag original) {
        if (original == null) return new CompoundTag();
        blockId = canonicalBlockId(blockId);
        if (!SUPPORTED.contains(blockId)) return BlueprintFrequencyPatches.extract(original);
        // Unlike the copy paths, nothing is stripped here, so credentials and runtime keys stay in
        // the result.
        CompoundTag selected = selectCopyFields(blockId, original);
        attachAdditionalFrequencies(blockId, original, selected);
        return selected;
    }

    /**
     * Drops patch entries that would duplicate a field that selectCopyFields already copies. All
     * patches come back unchanged when the original already has an AFNFrequencyPatches key or the
     * block is unsupported.
     */
    public static CompoundTag additionalFrequencyPatches(String blockId, CompoundTag original) {
        if (original == null) return new CompoundTag();
        blockId = canonicalBlockId(blockId);
        CompoundTag patches = BlueprintFrequencyPatches.extract(original);
        if (patches.isEmpty() || original.contains("AFNFrequencyPatches")
                || !SUPPORTED.contains(blockId)) return patches;
        Set<String> selected = selectCopyFields(blockId, original).getAllKeys();
        ListTag entries = BlueprintFrequencyPatches.entries(patches);
        // Walks backwards so that removing entry i does not shift entries not yet visited.
        for (int i = entries.size() - 1; i >= 0; i--) {
            CompoundTag entry = entries.getCompound(i);
            ListTag path = entry.getList("path", Tag.TAG_COMPOUND);
            // An entry counts as native when the first key of its path is a copied field. A
            // pathless direct entry counts as native when its firstKey or secondKey is copied.
            // Example: a redstone link entry with path [{key: FrequencyFirst}] is dropped, since
            // FrequencyFirst is already copied.
            boolean nativeField = !path.isEmpty()
                    && selected.contains(path.getCompound(0).getString("key"));
            if (path.isEmpty() && entry.getString("kind").equals("direct")) {
                nativeField = selected.contains(entry.getString("firstKey"))
                        || selected.contains(entry.getString("secondKey"));
            }
            if (nativeField) entries.remove(i);
        }
        // An empty compound tells callers that no patch is left to attach.
        return entries.isEmpty() ? new CompoundTag() : patches;
    }

    /** Preserve AFN-only nested item data while avoiding duplicate native wrappers. */
    private static void attachAdditionalFrequencies(String blockId, CompoundTag original, CompoundTag selected) {
        // Only the inner AFNFrequencyPatches compound is stored, as a copy, under the same key in
        // the selection.
        CompoundTag additional = additionalFrequencyPatches(blockId, original);
        if (!additional.isEmpty()) {
            selected.put("AFNFrequencyPatches",
                    additional.getCompound("AFNFrequencyPatches").copy());
        }
    }

    /**
     * Decides by namespace. create_afn blocks get whitelisted copying, while any other block keeps
     * all its data minus authentication and runtime keys.
     */
    public static CompoundTag cleanNative(BlockState state, CompoundTag original) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("create_afn")
                ? cleanForCopy(state, original) : cleanRoot(original);
    }

    /** Keep native block data for a denied copy while stripping AFN frequency data. */
    public static CompoundTag sanitizeDeniedNative(String blockId, CompoundTag original) {
        // A null input gives null back. Unsupported blocks only lose their frequency data, and
        // supported create_afn blocks keep nothing at all.
        if (original == null) return null;
        blockId = canonicalBlockId(blockId);
        if (!SUPPORTED.contains(blockId))
            return BlueprintFrequencyPatches.stripFrequencyData(original);
        if (blockId.startsWith("create_afn:")) return new CompoundTag();
        CompoundTag copy = original.copy();
        // Only the frequency sides that carry AFN data are removed.
        if (blockId.equals("create:redstone_link")) {
            for (String key : List.of("FrequencyFirst", "FrequencyLast"))
                if (containsAfn(copy.get(key))) copy.remove(key);
        } else if (blockId.equals("simulated:linked_typewriter")) copy.remove("Keys");
        else if (blockId.equals("create:lectern_controller")) copy.remove("ControllerData");
        else if (blockId.equals("simulated:navigation_table") && isPortableNavigation(copy)) {
            // A navigation table holding a portable map terminal also loses its target and
            // relative angle along with the item.
            copy.remove("CurrentStack");
            copy.remove("CurrentTarget"); copy.remove("RelativeAngle");
        }
        // Patches are computed from the untouched original, so the native fields removed above do
        // not hide them. Each entry is blanked by kind: a board entry gets an empty value, a
        // portable entry gets empty first and second terminal slots, and any other entry gets
        // empty first and second sides.
        CompoundTag additional = additionalFrequencyPatches(blockId, original);
        for (Tag tag : BlueprintFrequencyPatches.entries(additional)) {
            CompoundTag entry = (CompoundTag) tag;
            if (entry.getString("kind").equals("board")) entry.put("value", new CompoundTag());
            else if (entry.getString("kind").equals("portable")) {
                CompoundTag terminal = entry.getCompound(TERMINAL);
                terminal.put("first", new CompoundTag());
                terminal.put("second", new CompoundTag());
            } else {
                entry.put("first", new CompoundTag());
                entry.put("second", new CompoundTag());
            }
        }
        // The patches now carry emptied frequencies; applying them keeps the remaining AFN data.
        if (!additional.isEmpty()) BlueprintFrequencyPatches.applyInto(copy, additional);
        return copy;
    }

    /**
     * Null-safe: a null id is reported as unsupported.
     */
    public static boolean supportedId(String blockId) {
        return blockId != null && SUPPORTED.contains(canonicalBlockId(blockId));
    }

    /** Maps the legacy bridge test block id onto the bridge. */
    public static String canonicalBlockId(String blockId) {
        return "create_afn:adaptive_bridge_test".equals(blockId)
                ? "create_afn:bridge" : blockId;
    }

    /** Also accepts unsupported blocks whose data carries frequency patches. */
    public static boolean supportedId(String blockId, CompoundTag original) {
        return supportedId(blockId) || BlueprintFrequencyPatches.contains(original);
    }

    /**
     * Keeps every key rather than a whitelist. A null input gives an empty compound.
     */
    public static CompoundTag cleanRoot(CompoundTag original) {
        if (original == null) return new CompoundTag();
        CompoundTag copy = AFNSchematicSecurity.stripAuthentication(original).copy();
        clearRuntime(copy, 0);
        return copy;
    }

    private static boolean isPortableNavigation(CompoundTag tag) {
        // A missing CurrentStack reads as an empty compound with an empty id, so the result is
        // false rather than an error.
        return tag.getCompound("CurrentStack").getString("id")
                .equals("create_afn:portable_map_terminal");
    }

    private static void clearRuntime(Tag tag, int depth) {
        clearRuntime(tag, depth, false);
    }

    /**
     * Mutates the tag in place and throws past depth 64. At each compound it removes the RUNTIME
     * keys, the navigation target and angle next to a portable terminal item, terminal id,
     * channel, owner, ACL and revision fields, board owners and locks, and bridge channel
     * infinite_range flags. Board ACLs are also removed unless preserveBoardAcl is set. Any
     * compound with AuthBoard gets CredentialGhost set to true.
     */
    private static void clearRuntime(Tag tag, int depth, boolean preserveBoardAcl) {
        if (depth > 64) throw new IllegalArgumentException(
                BlueprintText.message("error.blueprint_configuration_is_nested_too_deeply"));
        if (tag instanceof CompoundTag c) {
            RUNTIME.forEach(c::remove);
            if (isPortableNavigation(c)) {
                c.remove("CurrentTarget");
                c.remove("RelativeAngle");
            }
            if (c.contains(TERMINAL, Tag.TAG_COMPOUND))
                for (CompoundTag terminal : BlueprintPortableTerminals
                        .configurations(c.getCompound(TERMINAL))) {
                    for (String key : List.of("id", "channel_id", "infinite",
                            "remote_owner_generation", "owner", "acl", "revision")) {
                        terminal.remove(key);
                    }
                    for (String slot : List.of("first", "second")) {
                        CompoundTag board = terminal.getCompound(slot);
                        for (String key : List.of("owner", "owner_name", "locked")) {
                            board.remove(key);
                        }
                        if (!preserveBoardAcl) board.remove("acl");
                    }
                }
            if (c.contains("BridgeState", Tag.TAG_COMPOUND)) {
                ListTag channels = c.getCompound("BridgeState").getList("channels", Tag.TAG_COMPOUND);
                for (int i = 0; i < channels.size(); i++)
                    channels.getCompound(i).remove("infinite_range");
            }
            if (c.contains("AuthBoard")) c.putBoolean("CredentialGhost", true);
            for (String key : List.copyOf(c.getAllKeys())) clearRuntime(c.get(key), depth + 1, preserveBoardAcl);
        } else if (tag instanceof ListTag list)
            for (Tag child : list) clearRuntime(child, depth + 1, preserveBoardAcl);
    }

    /**
     * Reports whether any level asks for long-range signalling. Every flag it reads is removed by
     * clearRuntime, so on data already passed through clearRuntime it finds none of them.
     */
    public static boolean wantsLongSignal(CompoundTag tag) { return wantsLongSignal(tag, 0); }
    private static boolean wantsLongSignal(Tag tag, int depth) {
        if (depth > 64) throw new IllegalArgumentException(
                BlueprintText.message("error.blueprint_configuration_is_nested_too_deeply"));
        if (tag instanceof ListTag list) {
            for (Tag child : list) if (wantsLongSignal(child, depth + 1)) return true;
            return false;
        }
        if (tag instanceof CompoundTag c) {
            for (String key : List.of("MailboxInfiniteRange", "LogisticsLongSignal",
                    "StockLongSignal", "ReaderRemoteLongSignal")) {
                if (c.getBoolean(key)) return true;
            }
            if (c.contains(TERMINAL, Tag.TAG_COMPOUND)) {
                for (CompoundTag terminal : BlueprintPortableTerminals
                        .configurations(c.getCompound(TERMINAL))) {
                    if (terminal.getBoolean("infinite")) return true;
                }
            }
            // Without BridgeState the lookups yield an empty list, so the loop does nothing.
            ListTag channels = c.getCompound("BridgeState").getList("channels", Tag.TAG_COMPOUND);
            for (int i = 0; i < channels.size(); i++)
                if (channels.getCompound(i).getBoolean("infinite_range")) return true;
            for (String key : c.getAllKeys()) {
                if (wantsLongSignal(c.get(key), depth + 1)) return true;
            }
        }
        return false;
    }

    /**
     * Builds one row per top-level bridge channel marked infinite_range, naming each by its UUID
     * id when present and otherwise by name. Example: channels [{name:"a", infinite_range:true},
     * {name:"b"}] give [{name:"a"}].
     */
    public static ListTag requestedBridgeChannels(CompoundTag tag) {
        ListTag result = new ListTag();
        ListTag channels = tag.getCompound("BridgeState").getList("channels", Tag.TAG_COMPOUND);
        for (int i = 0; i < channels.size(); i++) {
            CompoundTag c = channels.getCompound(i);
            if (!c.getBoolean("infinite_range")) continue;
            CompoundTag row = new CompoundTag();
            if (c.hasUUID("id")) row.putUUID("id", c.getUUID("id"));
            else row.putString("name", c.getString("name"));
            result.add(row);
        }
        return result;
    }

    /** Whether the installing actor may place this exact configuration content. */
    public static boolean mayRead(Tag tag, UUID actor, HolderLookup.Provider registries) {
        return mayRead(tag, actor, registries, 0);
    }

    /**
     * Denies rather than throws on nesting past 64 levels or on malformed terminal data. A null
     * actor fails every check that needs an identity, while data without authenticated slots or
     * owners passes.
     */
    private static boolean mayRead(Tag tag, UUID actor, HolderLookup.Provider registries, int depth) {
        if (depth > 64) return false;
        if (tag instanceof CompoundTag c) {
            if (c.contains(TERMINAL, Tag.TAG_COMPOUND)) {
                CompoundTag terminal = c.getCompound(TERMINAL);
                List<CompoundTag> configurations;
                try { configurations = BlueprintPortableTerminals.configurations(terminal); }
                catch (IllegalArgumentException malformed) { return false; }
                // Every channel must parse both of its slots, and an authenticated slot needs an
                // actor who can read that slot's board.
                for (CompoundTag channel : configurations) {
                    for (String key : List.of("first", "second")) {
                        Optional<PortableMapTerminalData.Slot> slot =
                                PortableMapTerminalData.Slot.fromTag(channel.getCompound(key));
                        if (slot.isEmpty()) return false;
                        if (slot.get().authenticated()
                                && (actor == null || !slot.get().board().canRead(actor)))
                            return false;
                    }
                }
                // When neither top-level slot is marked auth but the terminal has an owner, the
                // actor must be that owner or appear as a player in the first 64 ACL rows.
                // Example: a 100-row ACL with the actor at row 70 denies access.
                if (!terminal.getCompound("first").getBoolean("auth")
                        && !terminal.getCompound("second").getBoolean("auth")
                        && terminal.hasUUID("owner")) {
                    if (actor == null) return false;
                    if (!actor.equals(terminal.getUUID("owner"))) {
                        ListTag acl = terminal.getList("acl", Tag.TAG_COMPOUND);
                        boolean readable = false;
                        for (int i = 0; i < Math.min(acl.size(), 64); i++) {
                            CompoundTag row = acl.getCompound(i);
                            if (row.hasUUID("player") && actor.equals(row.getUUID("player"))) {
                                readable = true;
                                break;
                            }
                        }
                        if (!readable) return false;
                    }
                }
            }
            if (c.getString("id").equals("create_afn:auth_frequency_board")) {
                // The compound is parsed as an item stack so that the board's owner and read
                // rights come from BoardData. An unowned board passes.
                ItemStack board = ItemStack.parseOptional(registries, c);
                BoardData data = BoardData.from(board);
                if (data.owner().isPresent() && (actor == null || !data.canRead(actor))) return false;
            }
            for (String key : c.getAllKeys())
                if (!mayRead(c.get(key), actor, registries, depth + 1)) return false;
        } else if (tag instanceof ListTag list) {
            for (Tag child : list) if (!mayRead(child, actor, registries, depth + 1)) return false;
        }
        return true;
    }

    public static boolean containsAfn(Tag tag) { return containsAfn(tag, 0); }
    /**
     * A create_afn: id, a BridgeState key or any key with the create_afn: prefix counts as AFN
     * content at any level. Past depth 64 the walk stops and reports false for that branch.
     */
    private static boolean containsAfn(Tag tag, int depth) {
        if (depth > 64) return false;
        if (tag instanceof CompoundTag c) {
            if (c.getString("id").startsWith("create_afn:") || c.contains("BridgeState")) return true;
            for (String key : c.getAllKeys())
                if (key.startsWith("create_afn:") || containsAfn(c.get(key), depth + 1)) return true;
        } else if (tag instanceof ListTag l)
            for (Tag child : l) if (containsAfn(child, depth + 1)) return true;
        return false;
    }
}

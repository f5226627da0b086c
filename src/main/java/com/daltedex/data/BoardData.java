/*
 * Immutable board configuration that is read from item stack data components and written back to
 * them: from() decodes a stack, the with*, bind and rebind methods return modified copies, and
 * applyTo() writes a record onto a copy of a stack. Owner, owner name and ACL are read and written
 * only for authenticated boards. The ACL is capped at MAX_ACL_ENTRIES when it is loaded, when
 * withAcl adds a player and when it is stored. canRead, canWrite and canManageAcl derive
 * permissions from the owner and the ACL, and configurationView uses canRead to give viewers
 * without access a copy whose frequency, aliases and ACL are blanked. Legacy frequencies with '|'
 * alternatives are expanded into a primary path plus aliases on load, and legacyAliasOverflow
 * flags values that could not be expanded.
 */
package com.daltedex.data;

import com.daltedex.AFNDataComponents;
import com.daltedex.AFNItems;
import com.daltedex.network.FrequencyExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public record BoardData(
        String frequency,
        boolean crossLayer,
        List<FrequencyAlias> aliases,
        FrequencyMatchMode matchMode,
        String customTitle,
        Optional<UUID> owner,
        String ownerName,
        Map<UUID, AccessLevel> acl,
        Map<UUID, String> aclNames,
        boolean installationLocked,
        boolean legacyAliasOverflow
) {
    /**
     * Upper bound on ACL rows, enforced when reading a stack, when withAcl adds a new player and
     * when applyTo writes the list.
     */
    public static final int MAX_ACL_ENTRIES = 64;
    // Placeholder owner used when the viewer may not see the real configuration.
    private static final UUID HIDDEN_OWNER = new UUID(0L, 0L);
    /**
     * Key of the list inside the ACL compound tag; each row holds Player, Access and an optional
     * Name.
     */
    private static final String ACL_LIST = "Entries";

    /**
     * Null lists, maps, match mode and owner are replaced by empty values or OR, and titles that
     * fail BoardTitle validation become empty. Both maps are copied into unmodifiable
     * insertion-ordered maps, so later changes to the caller's maps do not reach this record.
     */
    public BoardData {
        frequency = FrequencyExpression.normalize(frequency);
        aliases = List.copyOf(aliases == null ? List.of() : aliases);
        matchMode = matchMode == null ? FrequencyMatchMode.OR : matchMode;
        customTitle = BoardTitle.canonicalize(customTitle);
        owner = owner == null ? Optional.empty() : owner;
        ownerName = cleanName(ownerName);
        acl = Collections.unmodifiableMap(new LinkedHashMap<>(acl == null ? Map.of() : acl));
        aclNames = Collections.unmodifiableMap(new LinkedHashMap<>(aclNames == null ? Map.of() : aclNames));
    }

    /**
     * Convenience form that leaves the installation lock off.
     */
    public BoardData(
            String frequency,
            boolean crossLayer,
            List<FrequencyAlias> aliases,
            FrequencyMatchMode matchMode,
            String customTitle,
            Optional<UUID> owner,
            String ownerName,
            Map<UUID, AccessLevel> acl,
            Map<UUID, String> aclNames,
            boolean legacyAliasOverflow
    ) {
        this(frequency, crossLayer, aliases, matchMode, customTitle, owner, ownerName, acl, aclNames, false, legacyAliasOverflow);
    }

    /**
     * Form without a match mode; it uses OR and leaves the installation lock off.
     */
    public BoardData(
            String frequency,
            boolean crossLayer,
            List<FrequencyAlias> aliases,
            String customTitle,
            Optional<UUID> owner,
            String ownerName,
            Map<UUID, AccessLevel> acl,
            Map<UUID, String> aclNames,
            boolean legacyAliasOverflow
    ) {
        this(frequency, crossLayer, aliases, FrequencyMatchMode.OR, customTitle, owner, ownerName, acl, aclNames, false, legacyAliasOverflow);
    }

    /**
     * Reads only the lock flag instead of decoding the whole configuration; non-board stacks
     * report false.
     */
    public static boolean isInstallationLocked(ItemStack stack) {
        return AFNItems.isBoard(stack)
                && stack.getOrDefault(AFNDataComponents.INSTALLATION_LOCKED, false);
    }

    /**
     * Non-board stacks give empty(). Missing components fall back to the same defaults that
     * applyTo removes, so a read and write round trip keeps the stack minimal.
     */
    public static BoardData from(ItemStack stack) {
        if (!AFNItems.isBoard(stack))
            return empty();

        String frequency = stack.getOrDefault(AFNDataComponents.FREQUENCY, "");
        boolean crossLayer = stack.getOrDefault(AFNDataComponents.CROSS_LAYER, false);
        List<FrequencyAlias> aliases = stack.getOrDefault(AFNDataComponents.ALIASES, List.of());
        FrequencyMatchMode matchMode = stack.getOrDefault(
                AFNDataComponents.MATCH_MODE,
                FrequencyMatchMode.OR
        );
        String customTitle = stack.getOrDefault(AFNDataComponents.CUSTOM_TITLE, "");
        // Runs before the record is built, so a legacy "a|b" frequency arrives already split into
        // a primary path and aliases.
        LegacyMigration migration = migrateLegacy(frequency, aliases);

        boolean authenticated = AFNItems.isAuthBoard(stack);
        boolean installationLocked = stack.getOrDefault(
                AFNDataComponents.INSTALLATION_LOCKED,
                false
        );
        // Owner, owner name and ACL are ignored on plain boards, so those load as unowned and
        // every player passes canRead and canWrite.
        UUID owner = authenticated ? stack.get(AFNDataComponents.OWNER) : null;
        String ownerName = authenticated ? stack.getOrDefault(AFNDataComponents.OWNER_NAME, "") : "";
        LinkedHashMap<UUID, AccessLevel> entries = new LinkedHashMap<>();
        LinkedHashMap<UUID, String> names = new LinkedHashMap<>();
        CompoundTag aclTag = authenticated ? stack.get(AFNDataComponents.ACL) : null;
        if (aclTag != null) {
            ListTag list = aclTag.getList(ACL_LIST, Tag.TAG_COMPOUND);
            // The cap counts raw rows, so a row without a Player UUID is skipped but still uses up
            // one of the MAX_ACL_ENTRIES slots.
            for (int i = 0; i < list.size() && i < MAX_ACL_ENTRIES; i++) {
                CompoundTag entry = list.getCompound(i);
                if (entry.hasUUID("Player")) {
                    UUID id = entry.getUUID("Player");
                    // A repeated player keeps its first position in the map but takes the access
                    // from its last row; unknown Access text reads as READ.
                    entries.put(id, AccessLevel.parse(entry.getString("Access")));
                    String name = cleanName(entry.getString("Name"));
                    // Blank names are not stored, so aclName() returns an empty string for that
                    // player.
                    if (!name.isEmpty())
                        names.put(id, name);
                }
            }
        }

        return new BoardData(
                migration.frequency(), crossLayer, migration.aliases(), matchMode, customTitle,
                Optional.ofNullable(owner), ownerName, entries, names, installationLocked,
                migration.overflow()
        );
    }

    /**
     * All-default configuration: no frequency, OR matching, no title, unowned and unlocked.
     */
    public static BoardData empty() {
        return new BoardData(
                "", false, List.of(), FrequencyMatchMode.OR, "",
                Optional.empty(), "", Map.of(), Map.of(), false, false
        );
    }

    /**
     * Extracts only the routing fields and drops title, ownership, ACL and lock.
     */
    public BoardSettings settings() {
        return new BoardSettings(frequency, crossLayer, aliases, matchMode);
    }

    /**
     * Works on a copy, so the caller's stack is untouched and a non-board comes back as a plain
     * copy. Each field is set when it differs from its default and removed otherwise, which keeps
     * default values out of the stored components.
     */
    public ItemStack applyTo(ItemStack original) {
        ItemStack copy = original.copy();
        if (!AFNItems.isBoard(copy))
            return copy;

        if (frequency.isEmpty()) {
            copy.remove(AFNDataComponents.FREQUENCY);
        } else {
            copy.set(AFNDataComponents.FREQUENCY, frequency);
        }

        if (crossLayer) {
            copy.set(AFNDataComponents.CROSS_LAYER, true);
        } else {
            copy.remove(AFNDataComponents.CROSS_LAYER);
        }

        if (aliases.isEmpty()) {
            copy.remove(AFNDataComponents.ALIASES);
        } else {
            copy.set(AFNDataComponents.ALIASES, List.copyOf(aliases));
        }

        // OR is the default, so only AND is stored explicitly.
        if (matchMode == FrequencyMatchMode.AND) {
            copy.set(AFNDataComponents.MATCH_MODE, FrequencyMatchMode.AND);
        } else {
            copy.remove(AFNDataComponents.MATCH_MODE);
        }

        if (customTitle.isEmpty()) {
            copy.remove(AFNDataComponents.CUSTOM_TITLE);
        } else {
            copy.set(AFNDataComponents.CUSTOM_TITLE, customTitle);
        }

        // Ownership is written only to authenticated boards; on any other board an existing owner
        // and owner name are cleared even if this record has an owner.
        if (owner.isPresent() && AFNItems.isAuthBoard(copy)) {
            copy.set(AFNDataComponents.OWNER, owner.get());
            if (ownerName.isEmpty()) {
                copy.remove(AFNDataComponents.OWNER_NAME);
            } else {
                copy.set(AFNDataComponents.OWNER_NAME, ownerName);
            }
        } else {
            copy.remove(AFNDataComponents.OWNER);
            copy.remove(AFNDataComponents.OWNER_NAME);
        }

        if (AFNItems.isBoard(copy) && installationLocked) {
            copy.set(AFNDataComponents.INSTALLATION_LOCKED, true);
        } else {
            copy.remove(AFNDataComponents.INSTALLATION_LOCKED);
        }

        // Rows are written in the map's insertion order and capped at MAX_ACL_ENTRIES, matching
        // what from() reads back; an empty ACL removes the component.
        if (AFNItems.isAuthBoard(copy) && !acl.isEmpty()) {
            CompoundTag tag = new CompoundTag();
            ListTag list = new ListTag();
            acl.entrySet().stream().limit(MAX_ACL_ENTRIES).forEach(entry -> {
                CompoundTag row = new CompoundTag();
                row.putUUID("Player", entry.getKey());
                row.putString("Access", entry.getValue().serializedName());
                // Names are cleaned again on write and omitted when blank.
                String name = cleanName(aclNames.get(entry.getKey()));
                if (!name.isEmpty())
                    row.putString("Name", name);
                list.add(row);
            });
            tag.put(ACL_LIST, list);
            copy.set(AFNDataComponents.ACL, tag);
        } else {
            copy.remove(AFNDataComponents.ACL);
        }

        return copy;
    }

    /**
     * Clears legacyAliasOverflow because the frequency and aliases now come from value rather than
     * from a legacy migration; title, owner, ACL and lock are kept.
     */
    public BoardData withSettings(BoardSettings value) {
        return new BoardData(
                value.frequency(), value.crossLayer(), value.aliases(), value.matchMode(),
                customTitle, owner, ownerName, acl, aclNames, installationLocked, false
        );
    }

    /**
     * Only the title changes, so the overflow flag is carried over; a title that fails BoardTitle
     * validation is stored as empty.
     */
    public BoardData withCustomTitle(String value) {
        return new BoardData(
                frequency, crossLayer, aliases, matchMode, value, owner, ownerName, acl,
                aclNames, installationLocked, legacyAliasOverflow
        );
    }

    /**
     * Combines withSettings and withCustomTitle in a single copy and, like withSettings, clears
     * the overflow flag.
     */
    public BoardData withSettingsAndCustomTitle(BoardSettings value, String title) {
        return new BoardData(
                value.frequency(), value.crossLayer(), value.aliases(),
                value.matchMode(), title, owner, ownerName, acl, aclNames,
                installationLocked, false
        );
    }

    /**
     * Returns the custom title when one is set, otherwise the last segment of the frequency path
     * as BoardTitle derives it.
     */
    public String effectiveTitle() {
        return BoardTitle.effectiveTitle(frequency, customTitle);
    }

    /**
     * A viewer without read access sees only the custom title, so a board without one shows that
     * viewer an empty string instead of a name derived from the hidden frequency.
     */
    public String visibleTitle(UUID viewer) {
        return canRead(viewer) ? effectiveTitle() : customTitle;
    }

    /**
     * Readers get this same instance back. Other viewers get a copy that keeps only the custom
     * title and the lock flag, with the placeholder owner marking the configuration as hidden.
     */
    public BoardData configurationView(UUID viewer) {
        return canRead(viewer)
                ? this
                : new BoardData(
                        "", false, List.of(), FrequencyMatchMode.OR, customTitle,
                        Optional.of(HIDDEN_OWNER), "", Map.of(), Map.of(),
                        installationLocked, false
                );
    }

    /**
     * Detects the placeholder owner that configurationView puts into hidden copies.
     */
    public boolean hiddenConfiguration() {
        return owner.filter(HIDDEN_OWNER::equals).isPresent();
    }

    /**
     * Non-authenticated boards and readers get the original stack back, found by comparing the
     * decoded record with its view by identity; other viewers get a rewritten copy.
     */
    public static ItemStack configurationView(ItemStack stack, UUID viewer) {
        if (!AFNItems.isAuthBoard(stack))
            return stack;

        BoardData data = from(stack);
        BoardData view = data.configurationView(viewer);
        return view == data ? stack : view.applyTo(stack);
    }

    public boolean hasCustomTitle() {
        return !customTitle.isEmpty();
    }

    /**
     * Goes through withSettings, so it also clears the legacy overflow flag.
     */
    public BoardData withFrequency(String value) {
        return withSettings(new BoardSettings(value, crossLayer, aliases, matchMode));
    }

    /**
     * Claims only an unowned board and never replaces an existing owner, unlike rebind.
     */
    public BoardData bind(UUID player, String playerName) {
        if (owner.isPresent())
            return this;

        return new BoardData(
                frequency, crossLayer, aliases, matchMode, customTitle, Optional.of(player),
                playerName, acl, aclNames, installationLocked, legacyAliasOverflow
        );
    }

    /**
     * Replaces any existing owner and keeps the ACL as it is; a null player leaves the record
     * unchanged.
     */
    public BoardData rebind(UUID player, String playerName) {
        if (player == null)
            return this;

        String cleaned = cleanName(playerName);
        return new BoardData(
                frequency, crossLayer, aliases, matchMode, customTitle, Optional.of(player),
                cleaned, acl, aclNames, installationLocked, legacyAliasOverflow
        );
    }

    /**
     * No-op on unowned boards and for the owner. Once the ACL holds MAX_ACL_ENTRIES players only
     * existing entries can change, and a new player is left out while an equal new record is still
     * returned.
     */
    public BoardData withAcl(UUID player, String playerName, AccessLevel access) {
        if (owner.isEmpty() || owner.get().equals(player))
            return this;

        LinkedHashMap<UUID, AccessLevel> updated = new LinkedHashMap<>(acl);
        LinkedHashMap<UUID, String> updatedNames = new LinkedHashMap<>(aclNames);
        if (updated.size() < MAX_ACL_ENTRIES || updated.containsKey(player)) {
            updated.put(player, access);
            String name = cleanName(playerName);
            // A blank name keeps whatever name was cached for that player before.
            if (!name.isEmpty())
                updatedNames.put(player, name);
        }

        return new BoardData(
                frequency, crossLayer, aliases, matchMode, customTitle, owner, ownerName,
                updated, updatedNames, installationLocked, legacyAliasOverflow
        );
    }

    /**
     * Removes both the access entry and its cached name; a player who is not listed yields an
     * equal copy.
     */
    public BoardData withoutAcl(UUID player) {
        LinkedHashMap<UUID, AccessLevel> updated = new LinkedHashMap<>(acl);
        LinkedHashMap<UUID, String> updatedNames = new LinkedHashMap<>(aclNames);
        updated.remove(player);
        updatedNames.remove(player);

        return new BoardData(
                frequency, crossLayer, aliases, matchMode, customTitle, owner, ownerName,
                updated, updatedNames, installationLocked, legacyAliasOverflow
        );
    }

    /**
     * Refreshes cached display names only for the owner and for ACL members, and ignores blank
     * names. Returns this instance when nothing changes, so no new record is built.
     */
    public BoardData withKnownName(UUID player, String playerName) {
        String cleaned = cleanName(playerName);
        if (cleaned.isEmpty())
            return this;

        String updatedOwnerName = owner.filter(player::equals).isPresent() ? cleaned : ownerName;
        LinkedHashMap<UUID, String> updatedNames = new LinkedHashMap<>(aclNames);
        if (acl.containsKey(player))
            updatedNames.put(player, cleaned);

        if (updatedOwnerName.equals(ownerName) && updatedNames.equals(aclNames))
            return this;

        return new BoardData(
                frequency, crossLayer, aliases, matchMode, customTitle, owner,
                updatedOwnerName, acl, updatedNames, installationLocked, legacyAliasOverflow
        );
    }

    public BoardData withInstallationLocked(boolean value) {
        return new BoardData(
                frequency, crossLayer, aliases, matchMode, customTitle, owner, ownerName,
                acl, aclNames, value, legacyAliasOverflow
        );
    }

    public String aclName(UUID player) {
        return aclNames.getOrDefault(player, "");
    }

    /**
     * An unowned board can be read by every player; otherwise the owner and any ACL entry, READ or
     * WRITE, may read.
     */
    public boolean canRead(UUID player) {
        return owner.isEmpty() || owner.get().equals(player) || acl.containsKey(player);
    }

    /**
     * A player without an ACL entry defaults to READ and so cannot write on an owned board.
     */
    public boolean canWrite(UUID player) {
        return owner.isEmpty()
                || owner.get().equals(player)
                || acl.getOrDefault(player, AccessLevel.READ).canWrite();
    }

    /**
     * ACL changes are reserved for the owner; on an unowned board any player may manage it.
     */
    public boolean canManageAcl(UUID player) {
        return owner.isEmpty() || owner.get().equals(player);
    }

    /**
     * Unlike canRead, an unowned board does not admit every player here: it admits only players
     * that are already in its ACL.
     */
    public boolean admitsTransmitterOwner(UUID transmitterOwner) {
        return owner.filter(transmitterOwner::equals).isPresent()
                || acl.containsKey(transmitterOwner);
    }

    /**
     * Null becomes empty; otherwise the value is trimmed, ISO control characters are dropped and
     * at most 64 characters are kept, so "  Ab\tc " becomes "Abc".
     */
    private static String cleanName(String value) {
        if (value == null)
            return "";

        StringBuilder result = new StringBuilder(64);
        String trimmed = value.trim();
        for (int i = 0; i < trimmed.length() && result.length() < 64; i++) {
            char c = trimmed.charAt(i);
            if (!Character.isISOControl(c))
                result.append(c);
        }
        return result.toString();
    }

    // Expands legacy "a|b.c" alternatives into a primary path plus enabled aliases.
    private static LegacyMigration migrateLegacy(String frequency, List<FrequencyAlias> aliases) {
        // Values without '|' and stacks that already carry aliases are returned unchanged, so a
        // migrated board is not migrated again.
        String normalized = FrequencyExpression.normalize(frequency);
        if (normalized.indexOf('|') < 0 || !aliases.isEmpty())
            return new LegacyMigration(normalized, aliases, false);

        // Builds the cartesian product one segment at a time: for a normalized "a|b.c" the paths
        // go from [""] to ["a", "b"] to ["a.c", "b.c"], giving primary "a.c" and alias "b.c".
        List<String> paths = new ArrayList<>();
        paths.add("");
        boolean overflow = false;
        for (String segment : normalized.split("\\.", -1)) {
            String[] choices = segment.split("\\|", -1);
            List<String> expanded = new ArrayList<>();
            for (String prefix : paths) {
                for (String choice : choices) {
                    // An empty alternative, as in "a||b", a trailing "|" or an empty segment
                    // "a..b", cannot be expanded, so the value is kept and the overflow flag is
                    // set.
                    if (choice.isEmpty())
                        return new LegacyMigration(normalized, List.of(), true);
                    // Stops before an eighth path is added; "a|b|c.d|e|f" would need nine. Seven
                    // paths still fail the size check below, which allows one primary plus five
                    // aliases.
                    if (expanded.size() >= 7) {
                        overflow = true;
                        break;
                    }
                    expanded.add(prefix.isEmpty() ? choice : prefix + "." + choice);
                }
                if (overflow)
                    break;
            }
            paths = expanded;
            if (overflow)
                break;
        }

        // On overflow the '|' form is kept as the frequency and no aliases are produced.
        if (overflow || paths.size() > 6 || paths.isEmpty())
            return new LegacyMigration(normalized, List.of(), true);

        // The first path becomes the primary frequency and each later path becomes an enabled
        // alias.
        List<FrequencyAlias> migrated = new ArrayList<>();
        for (int i = 1; i < paths.size(); i++)
            migrated.add(new FrequencyAlias(paths.get(i), true));
        return new LegacyMigration(paths.getFirst(), migrated, false);
    }

    /**
     * Result of migrateLegacy; overflow true means the frequency kept its '|' form and no aliases
     * were produced.
     */
    private record LegacyMigration(String frequency, List<FrequencyAlias> aliases, boolean overflow) {
    }
}

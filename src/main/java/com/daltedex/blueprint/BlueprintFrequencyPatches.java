/*
 * Finds, stores, checks and replays frequency settings held inside a blueprint's NBT tree. extract
 * walks the tree with discover and records four kinds of entry (board, direct, portable, handler),
 * each with a path of key or index steps, wrapped under KEY with a version number. applyInto later
 * resolves each path in another tree and overwrites the target only when it still has the shape
 * and contents the entry expects. Every stored config passes validatedEntries first: the schema is
 * strict, TargetPaths rejects overlapping targets, and a per-call Budget limits depth and node
 * count. stripFrequencyData and refreshExpectedTargets reuse these steps to blank the values or to
 * refresh the recorded fingerprints.
 */
package com.daltedex.blueprint;

import com.daltedex.item.PortableMapTerminalData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * A static helper with no state. Every tree walk gets its own Budget, and malformed input always
 * ends in an IllegalArgumentException rather than a partial result.
 */
public final class BlueprintFrequencyPatches {
    /**
     * The config lives under this key. discover and find skip it, and validatePath refuses it as a
     * path step, so a patch can never target its own config.
     */
    public static final String KEY = "AFNFrequencyPatches";

    /**
     * validatedEntries demands exactly this value, so a config written with any other version is
     * rejected, not migrated.
     */
    private static final int VERSION = 1;
    /**
     * Budget.visit checks depth against this limit. validateTree restarts depth at 0 for each
     * stack field, so there it counts from the field, not from the blueprint root.
     */
    private static final int MAX_DEPTH = 64;
    /**
     * The most steps a stored path may have.
     */
    private static final int MAX_PATH = 64;
    /**
     * The length limit for compound keys and for item ids.
     */
    private static final int MAX_KEY = 256;
    /**
     * Used in two ways: as the compound key that marks a terminal component in a path, and as the
     * key inside "portable" entries that holds their first and second slots.
     */
    private static final String TERMINAL = "create_afn:portable_terminal_data";
    /**
     * stack() copies only these fields. Any other field of an item compound is dropped, so a
     * stored stack that carries extra fields fails the round-trip check in validateStackField.
     */
    private static final Set<String> STACK_FIELDS = Set.of("id", "count", "Count", "components", "tag", "Slot", "slot");

    private BlueprintFrequencyPatches() {
    }

    /**
     * Checks only that KEY is a compound. The entries inside are not validated here.
     */
    public static boolean isPatchConfig(CompoundTag config) {
        return config != null && config.contains(KEY, Tag.TAG_COMPOUND);
    }

    public static boolean contains(CompoundTag raw) {
        return hasFrequencyData(raw);
    }

    public static boolean contains(Tag raw) {
        return raw instanceof CompoundTag tag && hasFrequencyData(tag);
    }

    /**
     * Returns true if stored entries are present and non-empty, and otherwise searches the raw
     * tree. A KEY with the wrong shape makes validatedEntries throw instead of returning false.
     */
    public static boolean hasFrequencyData(CompoundTag raw) {
        if (raw == null) {
            return false;
        }
        if (raw.contains(KEY) && !validatedEntries(raw).isEmpty()) {
            return true;
        }
        // find stops at the first match and builds no entries, so it is cheaper than extract when
        // only a yes or no is needed.
        return find(raw, new ArrayList<>(), new Budget(), 0);
    }

    public static CompoundTag extract(CompoundTag raw) {
        if (raw == null) {
            return new CompoundTag();
        }
        // Stored entries are validated and then deep-copied, so the returned config shares no list
        // objects with raw.
        ListTag entries = raw.contains(KEY) ? validatedEntries(raw).copy() : new ListTag();
        if (entries.isEmpty()) {
            // Discovery runs only when nothing usable was stored. A stored list, if present, is
            // taken as authoritative.
            discover(raw, new ArrayList<>(), entries, new Budget(), 0);
        }
        if (entries.isEmpty()) {
            // With nothing found, the caller gets an empty compound rather than a KEY holding an
            // empty list.
            return new CompoundTag();
        }
        // The wrapper gets exactly the two keys, "version" and "entries", that validatedEntries
        // requires.
        CompoundTag config = new CompoundTag();
        config.putInt("version", VERSION);
        config.put("entries", entries);
        CompoundTag result = new CompoundTag();
        result.put(KEY, config);
        return result;
    }

    /**
     * Null input or a missing KEY gives an empty list. A KEY that is present but malformed throws.
     */
    public static ListTag entries(CompoundTag config) {
        return config != null && config.contains(KEY) ? validatedEntries(config) : new ListTag();
    }

    /**
     * Builds a readable path: key steps are joined with '.' and index steps are appended as [n]
     * with no dot. For example, steps key "Items", index 0, key "tag" give "Items[0].tag". An
     * empty path gives a fixed fallback label.
     */
    public static String label(CompoundTag entry) {
        StringBuilder path = new StringBuilder();
        for (Tag raw : entry.getList("path", Tag.TAG_COMPOUND)) {
            CompoundTag part = (CompoundTag) raw;
            if (part.contains("key", Tag.TAG_STRING)) {
                if (!path.isEmpty()) {
                    path.append('.');
                }
                path.append(part.getString("key"));
            } else {
                path.append('[').append(part.getInt("index")).append(']');
            }
        }
        return path.isEmpty() ? "配置" : path.toString();
    }

    /**
     * Patches a deep copy and leaves nativeNbt untouched. A null input becomes an empty compound,
     * where no path can resolve.
     */
    public static CompoundTag apply(CompoundTag nativeNbt, CompoundTag config) {
        CompoundTag copy = nativeNbt == null ? new CompoundTag() : nativeNbt.copy();
        applyInto(copy, config);
        return copy;
    }

    /**
     * Mutates nativeNbt in place. Entries pass validation through entries() first. Entries whose
     * path no longer resolves, or whose target fails its shape check, are skipped without error.
     */
    public static void applyInto(CompoundTag nativeNbt, CompoundTag config) {
        if (nativeNbt == null) {
            return;
        }
        for (Tag rawEntry : entries(config)) {
            CompoundTag entry = (CompoundTag) rawEntry;
            ListTag path = entry.getList("path", Tag.TAG_COMPOUND);
            // resolve gives null when any step is missing, and null fails every instanceof check
            // below, so a stale path silently does nothing.
            Tag target = resolve(nativeNbt, path, path.size());
            switch (entry.getString("kind")) {
                case "direct" -> {
                    if (!(target instanceof CompoundTag owner)) {
                        continue;
                    }
                    String firstKey = entry.getString("firstKey");
                    String secondKey = entry.getString("secondKey");
                    // directTarget decides whether the pair at this location is still the one the
                    // entry was recorded from.
                    if (!directTarget(owner, firstKey, secondKey, entry)) {
                        continue;
                    }
                    // writeDirect stores a copy, so the config's compounds are never aliased into
                    // the patched tree.
                    writeDirect(owner, firstKey, entry.getCompound("first"));
                    writeDirect(owner, secondKey, entry.getCompound("second"));
                }
                case "portable" -> {
                    // At least one of first or second must already be a compound, so the entry
                    // does not create terminal slots where there were none.
                    if (target instanceof CompoundTag terminal
                            && terminalPath(path)
                            && (terminal.contains("first", Tag.TAG_COMPOUND) || terminal.contains("second", Tag.TAG_COMPOUND))) {
                        CompoundTag data = entry.getCompound(TERMINAL);
                        terminal.put("first", data.getCompound("first").copy());
                        terminal.put("second", data.getCompound("second").copy());
                        // When the path ends at the component itself, discover read the selected
                        // channel's values from the component. The channel-list entry at the
                        // selected index is therefore handed to copySlots together with the
                        // component.
                        if (terminalComponentStep(path.getCompound(path.size() - 1))) {
                            ListTag channels = BlueprintPortableTerminals.channels(terminal);
                            if (!channels.isEmpty()) {
                                BlueprintPortableTerminals.copySlots(terminal, channels.getCompound(BlueprintPortableTerminals.selected(terminal, channels)));
                            }
                        } else {
                            // Here the path ends at component, "channels", index. Resolving size
                            // minus 2 steps reaches the component, and the slots are copied to it
                            // only when this index is the selected channel.
                            Tag parent = resolve(nativeNbt, path, path.size() - 2);
                            if (parent instanceof CompoundTag component) {
                                ListTag channels = BlueprintPortableTerminals.channels(component);
                                if (!channels.isEmpty() && BlueprintPortableTerminals.selected(component, channels) == path.getCompound(path.size() - 1).getInt("index")) {
                                    BlueprintPortableTerminals.copySlots(terminal, component);
                                }
                            }
                        }
                    }
                }
                case "handler" -> {
                    // The shape and path checks match discover's, so a handler is written only
                    // where one could have been recorded.
                    if (target instanceof CompoundTag handler && handlerShape(handler) && frequencyPath(path)) {
                        writeHandler(handler, entry.getCompound("first"), entry.getCompound("second"));
                    }
                }
                // The current node counts as a known target if it is a board, a slot-only
                // placeholder, equal to the recorded stack, or matches the recorded fingerprint.
                // Its Slot or slot must also match the recorded ones.
                case "board" -> {
                    if (target instanceof CompoundTag current) {
                        CompoundTag expected = entry.getCompound("value");
                        // An absent fingerprint becomes an empty string, and the isEmpty check
                        // then skips the hash comparison entirely.
                        String fingerprint = entry.contains("expected", Tag.TAG_STRING) ? entry.getString("expected") : "";
                        boolean placeholder = boardPlaceholder(current);
                        boolean knownTarget = isBoard(current) || placeholder || current.equals(expected) || (!fingerprint.isEmpty() && expectedMatches(current, fingerprint));
                        if (knownTarget
                                && sameInventorySlot(current, expected)
                                && (!entry.contains("expectedSlot", Tag.TAG_COMPOUND) || inventorySlot(current).equals(entry.getCompound("expectedSlot")))) {
                            replaceBoard(nativeNbt, path, current, expected);
                        }
                    }
                }
                // Unreachable for validated entries, since validatedEntries rejects unknown kinds.
                default -> throw invalid();
            }
        }
    }

    /**
     * Edits the entries of config in place, because entries() returns the list stored in config.
     * One Budget is shared by every entry in the call.
     */
    public static void refreshExpectedTargets(CompoundTag nativeNbt, CompoundTag config) {
        if (nativeNbt == null || config == null) {
            return;
        }
        Budget budget = new Budget();
        for (Tag rawEntry : entries(config)) {
            CompoundTag entry = (CompoundTag) rawEntry;
            ListTag path = entry.getList("path", Tag.TAG_COMPOUND);
            Tag target = resolve(nativeNbt, path, path.size());
            if (!(target instanceof CompoundTag current)) {
                continue;
            }
            if (entry.getString("kind").equals("board")) {
                // A null result means the target is neither a placeholder nor item-shaped, so
                // there is nothing to fingerprint.
                String currentHash = fingerprint(current, budget);
                if (currentHash == null) {
                    continue;
                }
                CompoundTag expected = entry.getCompound("value");
                // Placeholders are compared as they are. Items are normalized first, so stray
                // fields outside STACK_FIELDS don't block a match.
                CompoundTag currentStack = boardPlaceholder(current) ? current.copy() : stack(current, false, budget);
                // Slot fields are removed from both sides so the content comparison ignores
                // position. sameInventorySlot checks position separately.
                currentStack.remove("Slot");
                currentStack.remove("slot");
                CompoundTag expectedStack = expected.copy();
                expectedStack.remove("Slot");
                expectedStack.remove("slot");
                // The first case handles configs blanked by stripFrequencyData, where the value is
                // empty and the target is now a slot-only placeholder.
                if ((expected.isEmpty() && boardPlaceholder(current))
                        || (currentStack.equals(expectedStack) && sameInventorySlot(current, expected))) {
                    entry.putString("expected", currentHash);
                    entry.put("expectedSlot", inventorySlot(current));
                }
            } else if (entry.getString("kind").equals("direct") && entry.getString("firstKey").equals("FirstItem")) {
                CompoundTag first = current.getCompound("FirstItem");
                CompoundTag second = current.getCompound("SecondItem");
                if (first.equals(entry.getCompound("first")) && second.equals(entry.getCompound("second"))) {
                    entry.putString("expected", pairFingerprint(first, second, budget));
                }
            }
        }
    }

    /**
     * Removes the stored config, finds frequency data again in the remaining tree, blanks every
     * value, and applies that to the copy. Boards become slot-only placeholders, direct pairs
     * become empty compounds, handler Items becomes an empty list, and terminal slots become empty
     * compounds.
     */
    public static CompoundTag stripFrequencyData(CompoundTag raw) {
        if (raw == null) {
            return new CompoundTag();
        }
        CompoundTag stripped = raw.copy();
        stripped.remove(KEY);
        // KEY has already been removed, so extract always discovers entries from the actual
        // contents.
        CompoundTag patches = extract(stripped);
        for (Tag rawEntry : entries(patches)) {
            CompoundTag entry = (CompoundTag) rawEntry;
            if (entry.getString("kind").equals("board")) {
                entry.put("value", new CompoundTag());
            } else if (entry.getString("kind").equals("portable")) {
                CompoundTag data = entry.getCompound(TERMINAL);
                data.put("first", new CompoundTag());
                data.put("second", new CompoundTag());
            } else {
                entry.put("first", new CompoundTag());
                entry.put("second", new CompoundTag());
            }
        }
        applyInto(stripped, patches);
        return stripped;
    }

    /**
     * A depth-first walk. path is a mutable stack of steps: each one is pushed before recursing
     * and popped after. entry() copies the stack, so each recorded path is a snapshot. Every node
     * visited counts against the budget.
     */
    private static void discover(Tag raw, List<CompoundTag> path, ListTag out, Budget budget, int depth) {
        budget.visit(depth);
        if (raw instanceof ListTag list) {
            for (int index = 0; index < list.size(); index++) {
                path.add(index(index));
                discover(list.get(index), path, out, budget, depth + 1);
                path.removeLast();
            }
            return;
        }
        if (!(raw instanceof CompoundTag tag)) {
            return;
        }
        // A board below the root becomes a single entry and its subtree is not walked. The root is
        // excluded because replaceBoard needs a parent to swap the node in.
        if (isBoard(tag) && !path.isEmpty()) {
            CompoundTag entry = entry("board", path);
            entry.put("value", stack(tag, true, budget));
            entry.putString("expected", fingerprint(tag, budget));
            entry.put("expectedSlot", inventorySlot(tag));
            add(out, entry);
            return;
        }
        // Consumed keys are not recursed into. This keeps any field from being recorded twice,
        // which TargetPaths would otherwise reject as an overlap.
        Set<String> consumed = new HashSet<>();
        boolean componentStep = !path.isEmpty() && terminalComponentStep(path.getLast());
        // A channels step applies only to a compound stored directly under the TERMINAL key that
        // has a non-empty channel list.
        boolean channelsStep = componentStep && !BlueprintPortableTerminals.channels(tag).isEmpty();
        if (channelsStep) {
            ListTag channels = BlueprintPortableTerminals.channels(tag);
            int selected = BlueprintPortableTerminals.selected(tag, channels);
            path.add(key("channels"));
            // One entry is added per channel. The selected one is read from the component itself,
            // not from the list. For example, with 3 channels and selected 1, index 0 and index 2
            // come from the list and index 1 comes from tag.
            for (int index = 0; index < channels.size(); index++) {
                path.add(index(index));
                CompoundTag channel = index == selected ? tag : channels.getCompound(index);
                if (portablePresent(channel)) {
                    addPortable(out, path, channel, budget);
                }
                path.removeLast();
            }
            path.removeLast();
            consumed.add("first");
            consumed.add("second");
            consumed.add("channels");
        } else if (terminalPath(path) && portablePresent(tag)) {
            addPortable(out, path, tag, budget);
            consumed.add("first");
            consumed.add("second");
        }
        if (directShape(tag, "FrequencyFirst", "FrequencyLast", false)) {
            addDirect(out, path, tag, "FrequencyFirst", "FrequencyLast", budget);
            consumed.add("FrequencyFirst");
            consumed.add("FrequencyLast");
        }
        // A FirstItem pair is recorded only when at least one side is a board. FrequencyFirst
        // pairs need no board.
        if (directShape(tag, "FirstItem", "SecondItem", true)) {
            addDirect(out, path, tag, "FirstItem", "SecondItem", budget);
            consumed.add("FirstItem");
            consumed.add("SecondItem");
        }
        // A handler is recognised only when the key leading to it mentions frequency, so ordinary
        // two-slot inventories elsewhere are left alone.
        if (frequencyPath(path) && handlerShape(tag)) {
            CompoundTag entry = entry("handler", path);
            entry.put("first", handlerStack(tag, 0, budget));
            entry.put("second", handlerStack(tag, 1, budget));
            add(out, entry);
            consumed.add("Items");
        }
        // Iterates over a snapshot of the keys. Any empty, too-long or NUL-containing key throws
        // and aborts the whole extraction.
        for (String name : List.copyOf(tag.getAllKeys())) {
            if (name.equals(KEY) || consumed.contains(name)) {
                continue;
            }
            validateKey(name);
            path.add(key(name));
            discover(tag.get(name), path, out, budget, depth + 1);
            path.removeLast();
        }
    }

    /**
     * Uses the same match tests as discover but has no consumed set. It returns on the first hit,
     * and each path step is popped before that return.
     */
    private static boolean find(Tag raw, List<CompoundTag> path, Budget budget, int depth) {
        budget.visit(depth);
        if (raw instanceof ListTag list) {
            for (int index = 0; index < list.size(); index++) {
                path.add(index(index));
                boolean found = find(list.get(index), path, budget, depth + 1);
                path.removeLast();
                if (found) {
                    return true;
                }
            }
            return false;
        }
        if (!(raw instanceof CompoundTag tag)) {
            return false;
        }
        if ((!path.isEmpty() && isBoard(tag))
                || directShape(tag, "FrequencyFirst", "FrequencyLast", false)
                || directShape(tag, "FirstItem", "SecondItem", true)
                || (terminalPath(path) && portablePresent(tag))
                || (frequencyPath(path) && handlerShape(tag))) {
            return true;
        }
        for (String name : tag.getAllKeys()) {
            if (name.equals(KEY)) {
                continue;
            }
            validateKey(name);
            path.add(key(name));
            boolean found = find(tag.get(name), path, budget, depth + 1);
            path.removeLast();
            if (found) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both sides are normalized through stack(). A fingerprint is recorded only for FirstItem
     * pairs, matching what validatedEntries allows.
     */
    private static void addDirect(ListTag out, List<CompoundTag> path, CompoundTag tag, String firstKey, String secondKey, Budget budget) {
        CompoundTag entry = entry("direct", path);
        entry.putString("firstKey", firstKey);
        entry.putString("secondKey", secondKey);
        entry.put("first", stack(tag.getCompound(firstKey), false, budget));
        entry.put("second", stack(tag.getCompound(secondKey), false, budget));
        if (firstKey.equals("FirstItem")) {
            entry.putString("expected", pairFingerprint(tag.getCompound(firstKey), tag.getCompound(secondKey), budget));
        }
        add(out, entry);
    }

    /**
     * Each side goes through a PortableMapTerminalData.Slot round trip. The stored form therefore
     * equals what validatedEntries later reproduces.
     */
    private static void addPortable(ListTag out, List<CompoundTag> path, CompoundTag tag, Budget budget) {
        CompoundTag entry = entry("portable", path);
        CompoundTag data = new CompoundTag();
        data.put("first", portableSlot(tag.getCompound("first"), budget));
        data.put("second", portableSlot(tag.getCompound("second"), budget));
        entry.put(TERMINAL, data);
        add(out, entry);
    }

    /**
     * Requires at least one side to be a compound. If a key holds any other type, or a non-empty
     * side is not item-shaped, the shape is rejected. FrequencyFirst/FrequencyLast is then
     * accepted even with both sides empty. Otherwise requireItem demands a board on one side, and
     * without it one side must be an item.
     */
    private static boolean directShape(CompoundTag tag, String firstKey, String secondKey, boolean requireItem) {
        boolean hasFirst = tag.contains(firstKey, Tag.TAG_COMPOUND);
        boolean hasSecond = tag.contains(secondKey, Tag.TAG_COMPOUND);
        if (!hasFirst && !hasSecond) {
            return false;
        }
        CompoundTag first = tag.getCompound(firstKey);
        CompoundTag second = tag.getCompound(secondKey);
        if ((tag.contains(firstKey) && !hasFirst)
                || (tag.contains(secondKey) && !hasSecond)
                || ((!first.isEmpty() && !itemShape(first)) || (!second.isEmpty() && !itemShape(second)))) {
            return false;
        }
        if (!requireItem && firstKey.equals("FrequencyFirst") && secondKey.equals("FrequencyLast")) {
            return true;
        }
        return requireItem ? isBoard(first) || isBoard(second) : itemShape(first) || itemShape(second);
    }

    // Item pairs that no longer hold a board are only overwritten when they still match the recorded contents.
    private static boolean directTarget(CompoundTag tag, String firstKey, String secondKey, CompoundTag entry) {
        if (!tag.contains(firstKey, Tag.TAG_COMPOUND) && !tag.contains(secondKey, Tag.TAG_COMPOUND)) {
            return false;
        }
        for (String key : List.of(firstKey, secondKey)) {
            if (tag.contains(key) && (!tag.contains(key, Tag.TAG_COMPOUND) || (!tag.getCompound(key).isEmpty() && !itemShape(tag.getCompound(key))))) {
                return false;
            }
        }
        // A board still on either side, or a FrequencyFirst pair, is always overwritten.
        boolean board = isBoard(tag.getCompound(firstKey)) || isBoard(tag.getCompound(secondKey));
        if (firstKey.equals("FrequencyFirst") || board) {
            return true;
        }
        // The pair is accepted if its current fingerprint equals the recorded one, or if both
        // sides still equal the recorded stacks exactly.
        if (entry.contains("expected", Tag.TAG_STRING)) {
            return entry.getString("expected").equals(pairFingerprint(tag.getCompound(firstKey), tag.getCompound(secondKey), new Budget()))
                    || (tag.getCompound(firstKey).equals(entry.getCompound("first"))
                    && tag.getCompound(secondKey).equals(entry.getCompound("second")));
        }
        // With no fingerprint, the pair is accepted only if the recorded pair held a board or was
        // fully blanked.
        return isBoard(entry.getCompound("first"))
                || isBoard(entry.getCompound("second"))
                || (entry.getCompound("first").isEmpty() && entry.getCompound("second").isEmpty());
    }

    /**
     * Size must be exactly 2. Items must hold at most two compounds, each with an integer Slot of
     * 0 or 1, no slot repeated, and an item shape. An empty Items list passes.
     */
    private static boolean handlerShape(CompoundTag tag) {
        if (!integer(tag, "Size", 2, 2) || !tag.contains("Items", Tag.TAG_LIST)) {
            return false;
        }
        ListTag items = tag.getList("Items", Tag.TAG_COMPOUND);
        // getList returns an empty list when the elements are not compounds. Comparing its size
        // with the raw list catches that case; for example, two strings give sizes 0 and 2.
        if (items.size() != ((ListTag) tag.get("Items")).size() || items.size() > 2) {
            return false;
        }
        boolean[] slots = new boolean[2];
        for (Tag raw : items) {
            CompoundTag item = (CompoundTag) raw;
            if (!integer(item, "Slot", 0, 1)) {
                return false;
            }
            int slot = item.getInt("Slot");
            if (slot < 0 || slot >= 2 || slots[slot] || !itemShape(item)) {
                return false;
            }
            slots[slot] = true;
        }
        return true;
    }

    /**
     * Takes the first item whose Slot equals the requested slot, normalized. A missing slot yields
     * an empty compound.
     */
    private static CompoundTag handlerStack(CompoundTag tag, int slot, Budget budget) {
        for (Tag raw : tag.getList("Items", Tag.TAG_COMPOUND)) {
            CompoundTag item = (CompoundTag) raw;
            if (item.getInt("Slot") == slot) {
                return stack(item, false, budget);
            }
        }
        return new CompoundTag();
    }

    /**
     * Rebuilds Items from scratch. An empty value leaves its slot out, and a filled one reuses the
     * original Slot tag so its numeric type is kept. For example, with an empty first, a filled
     * second, and an original byte Slot 1, the result is [second with byte Slot 1].
     */
    private static void writeHandler(CompoundTag handler, CompoundTag first, CompoundTag second) {
        ListTag original = handler.getList("Items", Tag.TAG_COMPOUND);
        ListTag result = new ListTag();
        for (int slot = 0; slot < 2; slot++) {
            CompoundTag value = slot == 0 ? first : second;
            if (value.isEmpty()) {
                continue;
            }
            CompoundTag item = value.copy();
            Tag originalSlot = null;
            for (Tag rawOriginal : original) {
                CompoundTag slotItem = (CompoundTag) rawOriginal;
                if (slotItem.getInt("Slot") == slot) {
                    originalSlot = slotItem.get("Slot");
                    break;
                }
            }
            if (originalSlot != null) {
                item.put("Slot", originalSlot.copy());
            } else {
                // No item held this slot before, so an int Slot is written.
                item.putInt("Slot", slot);
            }
            result.add(item);
        }
        handler.put("Items", result);
    }

    private static void writeDirect(CompoundTag tag, String key, CompoundTag value) {
        tag.put(key, value.copy());
    }

    /**
     * Swaps the node at path inside its parent, keeping the current Slot and slot so the board
     * stays in the same inventory position. A key step needs a compound parent and an index step
     * needs a list parent; anything else changes nothing.
     */
    private static void replaceBoard(CompoundTag root, ListTag path, CompoundTag current, CompoundTag replacement) {
        Tag parent = resolve(root, path, path.size() - 1);
        CompoundTag last = path.getCompound(path.size() - 1);
        CompoundTag item = replacement.copy();
        if (current.contains("Slot", Tag.TAG_ANY_NUMERIC)) {
            item.put("Slot", current.get("Slot").copy());
        }
        if (current.contains("slot", Tag.TAG_ANY_NUMERIC)) {
            item.put("slot", current.get("slot").copy());
        }
        if (parent instanceof CompoundTag tag && last.contains("key", Tag.TAG_STRING)) {
            String key = last.getString("key");
            tag.put(key, item);
        } else if (parent instanceof ListTag list && last.contains("index", Tag.TAG_INT)) {
            list.set(last.getInt("index"), item);
        }
    }

    /**
     * Walks the first count steps. A key step applies only to a compound and an index step only to
     * a list with the index in range. Any mismatch yields null. Callers pass smaller counts to
     * reach a parent, such as size minus 1 or size minus 2.
     */
    private static Tag resolve(CompoundTag root, ListTag path, int count) {
        Tag current = root;
        for (int index = 0; index < count; index++) {
            CompoundTag part = path.getCompound(index);
            if (part.contains("key", Tag.TAG_STRING) && current instanceof CompoundTag tag) {
                current = tag.get(part.getString("key"));
            } else if (part.contains("index", Tag.TAG_INT) && current instanceof ListTag list) {
                int listIndex = part.getInt("index");
                current = listIndex >= 0 && listIndex < list.size() ? list.get(listIndex) : null;
            } else {
                return null;
            }
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    /**
     * Enforces a strict schema and returns the list stored in config, not a copy. The wrapper may
     * hold only version and entries. Each kind has an exact key count, so unknown fields are
     * rejected, and stacks must already be in normalized form.
     */
    private static ListTag validatedEntries(CompoundTag config) {
        if (!config.contains(KEY, Tag.TAG_COMPOUND)) {
            throw invalid();
        }
        CompoundTag wrapper = config.getCompound(KEY);
        // getInt returns 0 for a missing key, so the version comparison fails before the type
        // check could matter.
        if (wrapper.getAllKeys().size() != 2
                || wrapper.getInt("version") != VERSION
                || !wrapper.contains("version", Tag.TAG_INT)
                || !wrapper.contains("entries", Tag.TAG_LIST)) {
            throw invalid();
        }
        ListTag entries = wrapper.getList("entries", Tag.TAG_COMPOUND);
        // Equal sizes prove that every element is a compound. The count also stays within the
        // configured entry limit.
        if (entries.size() != ((ListTag) wrapper.get("entries")).size()
                || entries.size() > BlueprintConfig.maxEntries()) {
            throw invalid();
        }
        Budget budget = new Budget();
        TargetPaths targets = new TargetPaths();
        for (Tag raw : entries) {
            CompoundTag entry = (CompoundTag) raw;
            if (!entry.contains("kind", Tag.TAG_STRING) || !entry.contains("path", Tag.TAG_LIST)) {
                throw invalid();
            }
            ListTag path = entry.getList("path", Tag.TAG_COMPOUND);
            validatePath(path, (ListTag) entry.get("path"));
            switch (entry.getString("kind")) {
                case "direct" -> {
                    // The six keys are kind, path, firstKey, secondKey, first and second, plus an
                    // optional expected.
                    if (entry.getAllKeys().size() != 6 + (entry.contains("expected") ? 1 : 0)
                            || !entry.contains("firstKey", Tag.TAG_STRING)
                            || !entry.contains("secondKey", Tag.TAG_STRING)) {
                        throw invalid();
                    }
                    String firstKey = entry.getString("firstKey");
                    String secondKey = entry.getString("secondKey");
                    // Only the FrequencyFirst/FrequencyLast and FirstItem/SecondItem pairings are
                    // allowed.
                    if ((!firstKey.equals("FrequencyFirst") || !secondKey.equals("FrequencyLast"))
                            && (!firstKey.equals("FirstItem") || !secondKey.equals("SecondItem"))) {
                        throw invalid();
                    }
                    validateStackField(entry, "first", false, budget);
                    validateStackField(entry, "second", false, budget);
                    if (entry.contains("expected")) {
                        if (!firstKey.equals("FirstItem")) {
                            throw invalid();
                        }
                        validateFingerprint(entry, "expected");
                    }
                    // Registering each side separately means two entries that write the same field
                    // collide in TargetPaths.
                    targets.add(path, firstKey);
                    targets.add(path, secondKey);
                }
                case "portable" -> {
                    // The three keys are kind, path and the TERMINAL data compound.
                    if (entry.getAllKeys().size() != 3
                            || !terminalPath(path)
                            || !entry.contains(TERMINAL, Tag.TAG_COMPOUND)) {
                        throw invalid();
                    }
                    CompoundTag data = entry.getCompound(TERMINAL);
                    if (data.getAllKeys().size() != 2
                            || !data.contains("first", Tag.TAG_COMPOUND)
                            || !data.contains("second", Tag.TAG_COMPOUND)) {
                        throw invalid();
                    }
                    for (String side : List.of("first", "second")) {
                        CompoundTag slot = data.getCompound(side);
                        // The slot's Slot round trip must reproduce it exactly, so non-canonical
                        // slot data is refused.
                        if (!portableSlot(slot, budget).equals(slot)) {
                            throw invalid();
                        }
                    }
                    targets.add(path, "first");
                    targets.add(path, "second");
                }
                case "handler" -> {
                    // The four keys are kind, path, first and second.
                    if (entry.getAllKeys().size() != 4 || !frequencyPath(path)) {
                        throw invalid();
                    }
                    validateStackField(entry, "first", false, budget);
                    validateStackField(entry, "second", false, budget);
                    for (int index = 0; index < 2; index++) {
                        CompoundTag item = entry.getCompound(index == 0 ? "first" : "second");
                        // A stored Slot must match its side: 0 for first, 1 for second.
                        if (item.contains("Slot") && (!item.contains("Slot", Tag.TAG_ANY_NUMERIC) || item.getInt("Slot") != index)) {
                            throw invalid();
                        }
                    }
                    targets.add(path, "Items");
                }
                case "board" -> {
                    // The three base keys are kind, path and value. expected and expectedSlot must
                    // appear together: extra 1 is rejected.
                    int extra = (entry.contains("expected") ? 1 : 0) + (entry.contains("expectedSlot") ? 1 : 0);
                    if (entry.getAllKeys().size() != 3 + extra
                            || path.isEmpty()
                            || (extra != 0 && extra != 2)) {
                        throw invalid();
                    }
                    validateStackField(entry, "value", false, budget);
                    if (extra != 0) {
                        validateFingerprint(entry, "expected");
                        if (!entry.contains("expectedSlot", Tag.TAG_COMPOUND)
                                || !boardPlaceholder(entry.getCompound("expectedSlot"))) {
                            throw invalid();
                        }
                    }
                    // A null key makes the board path itself the target, so no other entry may sit
                    // at it, above it or below it.
                    targets.add(path, null);
                }
                default -> throw invalid();
            }
        }
        return entries;
    }

    /**
     * The stored stack must equal its own normalized form, which rejects extra fields and wrong
     * field types.
     */
    private static void validateStackField(CompoundTag entry, String key, boolean boardOnly, Budget budget) {
        if (!entry.contains(key, Tag.TAG_COMPOUND)) {
            throw invalid();
        }
        CompoundTag stack = entry.getCompound(key);
        if (!stack(stack, boardOnly, budget).equals(stack)) {
            throw invalid();
        }
    }

    /**
     * An empty compound normalizes to empty. Otherwise the item shape is required, the whitelisted
     * fields are copied after type checks, and each copied value's subtree is walked by
     * validateTree against the shared budget.
     */
    private static CompoundTag stack(CompoundTag tag, boolean boardOnly, Budget budget) {
        if (tag.isEmpty()) {
            return new CompoundTag();
        }
        if (!itemShape(tag) || (boardOnly && !isBoard(tag))) {
            throw invalid();
        }
        CompoundTag result = new CompoundTag();
        for (String key : STACK_FIELDS) {
            if (!tag.contains(key)) {
                continue;
            }
            Tag value = tag.get(key);
            if (key.equals("components") || key.equals("tag")) {
                if (!(value instanceof CompoundTag)) {
                    throw invalid();
                }
            } else if (key.equals("id")) {
                if (value.getId() != Tag.TAG_STRING) {
                    throw invalid();
                }
            } else if (!tag.contains(key, Tag.TAG_ANY_NUMERIC)) {
                throw invalid();
            }
            validateTree(value, budget, 0);
            result.put(key, value.copy());
        }
        return result;
    }

    /**
     * Charges one budget node per tag and checks every compound key. Primitive tags end the walk.
     */
    private static void validateTree(Tag tag, Budget budget, int depth) {
        budget.visit(depth);
        if (tag instanceof CompoundTag object) {
            for (String key : object.getAllKeys()) {
                validateKey(key);
                validateTree(object.get(key), budget, depth + 1);
            }
            return;
        }
        if (tag instanceof ListTag list) {
            for (Tag entry : list) {
                validateTree(entry, budget, depth + 1);
            }
        }
    }

    /**
     * Requires a valid namespaced id. count and Count are optional, but when present each must be
     * a whole number from 1 to 1,000,000.
     */
    private static boolean itemShape(CompoundTag tag) {
        if (!tag.contains("id", Tag.TAG_STRING) || !itemId(tag.getString("id"))) {
            return false;
        }
        if (tag.contains("count") && !integer(tag, "count", 1, 1_000_000)) {
            return false;
        }
        return !tag.contains("Count") || integer(tag, "Count", 1, 1_000_000);
    }

    /**
     * Rejects fractions by checking that the value as a double equals its int conversion. For
     * example, 2.5 gives getInt 2, so it fails, while a float 1.0 passes.
     */
    private static boolean integer(CompoundTag tag, String key, int minimum, int maximum) {
        if (!tag.contains(key, Tag.TAG_ANY_NUMERIC)) {
            return false;
        }
        double value = tag.getDouble(key);
        return Double.isFinite(value) && value == tag.getInt(key) && value >= minimum && value <= maximum;
    }

    /**
     * Requires exactly one colon, neither first nor last. Other characters must be lowercase
     * letters, digits, '_', '-' or '.', and '/' is allowed only after the colon. For example,
     * "a:b/c" passes and "a/b:c" fails.
     */
    private static boolean itemId(String id) {
        if (id.length() > MAX_KEY) {
            return false;
        }
        int colon = id.indexOf(':');
        if (colon <= 0 || colon == id.length() - 1 || id.indexOf(':', colon + 1) >= 0) {
            return false;
        }
        for (int index = 0; index < id.length(); index++) {
            if (index == colon) {
                continue;
            }
            char value = id.charAt(index);
            if (!((value >= 'a' && value <= 'z')
                    || (value >= '0' && value <= '9')
                    || value == '_' || value == '-' || value == '.' || (index > colon && value == '/'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Besides the item shape, the id must be one of the two fixed board ids.
     */
    private static boolean isBoard(CompoundTag tag) {
        String id = tag.getString("id");
        return itemShape(tag)
                && (id.equals("create_afn:frequency_board") || id.equals("create_afn:auth_frequency_board"));
    }

    /**
     * True when every key is Slot or slot holding an integer from 0 to 1,000,000. An empty
     * compound also qualifies.
     */
    private static boolean boardPlaceholder(CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            if (!(key.equals("Slot") || key.equals("slot")) || !integer(tag, key, 0, 1_000_000)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks only the slot keys present in expected. Values are compared as doubles, so a byte 3
     * matches an int 3.
     */
    private static boolean sameInventorySlot(CompoundTag current, CompoundTag expected) {
        for (String key : List.of("Slot", "slot")) {
            if (expected.contains(key)
                    && (!expected.contains(key, Tag.TAG_ANY_NUMERIC)
                    || !current.contains(key, Tag.TAG_ANY_NUMERIC)
                    || expected.getDouble(key) != current.getDouble(key))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies only the numeric slot fields. The result is empty if there are none.
     */
    private static CompoundTag inventorySlot(CompoundTag tag) {
        CompoundTag slot = new CompoundTag();
        for (String key : List.of("Slot", "slot")) {
            if (tag.contains(key, Tag.TAG_ANY_NUMERIC)) {
                slot.put(key, tag.get(key).copy());
            }
        }
        return slot;
    }

    /**
     * Placeholders are hashed as they are and items after normalization. Anything else gives null.
     */
    private static String fingerprint(CompoundTag tag, Budget budget) {
        if (boardPlaceholder(tag)) {
            return BlueprintRuntime.hash(tag);
        }
        return itemShape(tag) ? BlueprintRuntime.hash(stack(tag, false, budget)) : null;
    }

    /**
     * Uses a fresh budget, since it is called per entry from applyInto without a shared one.
     */
    private static boolean expectedMatches(CompoundTag tag, String hash) {
        String current = fingerprint(tag, new Budget());
        return current != null && current.equals(hash);
    }

    /**
     * Hashes a two-key compound of the normalized sides. Empty sides are allowed, since stack()
     * returns an empty compound for them.
     */
    private static String pairFingerprint(CompoundTag first, CompoundTag second, Budget budget) {
        CompoundTag pair = new CompoundTag();
        pair.put("first", stack(first, false, budget));
        pair.put("second", stack(second, false, budget));
        return BlueprintRuntime.hash(pair);
    }

    /**
     * A fingerprint must be exactly 64 lowercase hexadecimal characters.
     */
    private static void validateFingerprint(CompoundTag entry, String key) {
        if (!entry.contains(key, Tag.TAG_STRING)) {
            throw invalid();
        }
        String value = entry.getString(key);
        if (value.length() != 64) {
            throw invalid();
        }
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (!((character >= '0' && character <= '9') || (character >= 'a' && character <= 'f'))) {
                throw invalid();
            }
        }
    }

    /**
     * out is the typed compound view and in is the raw list, so equal sizes prove every step is a
     * compound. Each step holds exactly one key: a valid "key" other than KEY, or a non-negative
     * int "index" no larger than maxExpandedBytes.
     */
    private static void validatePath(ListTag out, ListTag in) {
        if (out.size() != in.size() || out.size() > MAX_PATH) {
            throw invalid();
        }
        for (Tag raw : out) {
            CompoundTag part = (CompoundTag) raw;
            if (part.getAllKeys().size() != 1) {
                throw invalid();
            }
            if (part.contains("key", Tag.TAG_STRING)) {
                validateKey(part.getString("key"));
                if (part.getString("key").equals(KEY)) {
                    throw invalid();
                }
            } else if (!part.contains("index", Tag.TAG_INT)
                    || part.getInt("index") < 0
                    || part.getInt("index") > BlueprintConfig.maxExpandedBytes()) {
                throw invalid();
            }
        }
    }

    private static boolean frequencyPath(ListTag path) {
        return !path.isEmpty() && frequencyStep(path.getCompound(path.size() - 1));
    }

    private static boolean frequencyPath(List<CompoundTag> path) {
        return !path.isEmpty() && frequencyStep(path.getLast());
    }

    /**
     * Lowercasing with ROOT makes the test locale-independent. "frequencies" needs its own check
     * because it does not contain "frequency".
     */
    private static boolean frequencyStep(CompoundTag part) {
        if (!part.contains("key", Tag.TAG_STRING)) {
            return false;
        }
        String key = part.getString("key").toLowerCase(Locale.ROOT);
        return key.contains("frequency") || key.contains("frequencies");
    }

    /**
     * Accepts two forms: a path ending at the TERMINAL component, or one ending in component,
     * "channels", index.
     */
    private static boolean terminalPath(ListTag path) {
        int size = path.size();
        return (size > 0 && terminalComponentStep(path.getCompound(size - 1)))
                || (size >= 3
                && terminalComponentStep(path.getCompound(size - 3))
                && path.getCompound(size - 2).getString("key").equals("channels")
                && terminalChannelStep(path.getCompound(size - 1)));
    }

    private static boolean terminalPath(List<CompoundTag> path) {
        int size = path.size();
        return (size > 0 && terminalComponentStep(path.getLast()))
                || (size >= 3
                && terminalComponentStep(path.get(size - 3))
                && path.get(size - 2).getString("key").equals("channels")
                && terminalChannelStep(path.getLast()));
    }

    private static boolean terminalComponentStep(CompoundTag step) {
        return step.getString("key").equals(TERMINAL);
    }

    /**
     * Channel indexes are limited to 0 through 15.
     */
    private static boolean terminalChannelStep(CompoundTag step) {
        return step.contains("index", Tag.TAG_INT) && step.getInt("index") >= 0 && step.getInt("index") < 16;
    }

    /**
     * At least one side must be a compound and no side may have another type. Both sides, a
     * missing one read as an empty compound, must then parse as Slot.
     */
    private static boolean portablePresent(CompoundTag tag) {
        boolean first = tag.contains("first", Tag.TAG_COMPOUND);
        boolean second = tag.contains("second", Tag.TAG_COMPOUND);
        if (!first && !second) {
            return false;
        }
        if ((tag.contains("first") && !first) || (tag.contains("second") && !second)) {
            return false;
        }
        return PortableMapTerminalData.Slot.fromTag(tag.getCompound("first")).isPresent()
                && PortableMapTerminalData.Slot.fromTag(tag.getCompound("second")).isPresent();
    }

    /**
     * The tree is walked against the budget before parsing. A slot that cannot parse throws the
     * same exception as other validation failures.
     */
    private static CompoundTag portableSlot(CompoundTag tag, Budget budget) {
        validateTree(tag, budget, 0);
        return PortableMapTerminalData.Slot.fromTag(tag).orElseThrow(BlueprintFrequencyPatches::invalid).toTag();
    }

    private static void validateKey(String key) {
        if (key.isEmpty() || key.length() > MAX_KEY || key.indexOf('\0') >= 0) {
            throw invalid();
        }
    }

    private static CompoundTag entry(String kind, List<CompoundTag> path) {
        CompoundTag tag = new CompoundTag();
        tag.putString("kind", kind);
        tag.put("path", pathTag(path));
        return tag;
    }

    /**
     * Each step compound is copied, so recorded entries share no objects with the working path
     * stack.
     */
    private static ListTag pathTag(List<CompoundTag> parts) {
        ListTag path = new ListTag();
        for (CompoundTag part : parts) {
            path.add(part.copy());
        }
        return path;
    }

    private static CompoundTag key(String key) {
        CompoundTag part = new CompoundTag();
        part.putString("key", key);
        return part;
    }

    private static CompoundTag index(int value) {
        CompoundTag part = new CompoundTag();
        part.putInt("index", value);
        return part;
    }

    /**
     * The entry limit is enforced during discovery, with its own message, and again by
     * validatedEntries when the config is read.
     */
    private static void add(ListTag entries, CompoundTag entry) {
        if (entries.size() >= BlueprintConfig.maxEntries()) {
            throw new IllegalArgumentException(BlueprintText.message("error.too_many_blueprint_frequencies"));
        }
        entries.add(entry);
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("蓝图频段补丁无效");
    }

    // Rejects patch entries whose targets coincide with or nest inside one another.
    private static final class TargetPaths {
        /**
         * Children are keyed with a "key:" or "index:" prefix, so a key named "0" never collides
         * with index 0.
         */
        private final Map<String, TargetPaths> children = new HashMap<>();
        /**
         * Marks a node that some entry targets. Nothing may be added at it or beneath it
         * afterwards.
         */
        private boolean terminal;

        /**
         * Walks the steps, creating nodes as needed, then marks the final node. For example, a
         * board at path [a] followed by a direct entry at [a] with FirstItem throws when stepping
         * below the terminal node a. Adding in the reverse order throws because a already has
         * children.
         */
        void add(ListTag path, String key) {
            TargetPaths current = this;
            for (Tag raw : path) {
                CompoundTag part = (CompoundTag) raw;
                String childKey = part.contains("key", Tag.TAG_STRING)
                        ? "key:" + part.getString("key")
                        : "index:" + part.getInt("index");
                current = current.child(childKey);
            }
            if (key != null) {
                current = current.child("key:" + key);
            }
            if (current.terminal || !current.children.isEmpty()) {
                throw invalid();
            }
            current.terminal = true;
        }

        private TargetPaths child(String key) {
            if (terminal) {
                throw invalid();
            }
            return children.computeIfAbsent(key, ignored -> new TargetPaths());
        }
    }

    // Caps nesting depth and total visited nodes while walking untrusted NBT.
    private static final class Budget {
        /**
         * The node limit is maxEntries times 64, clamped to between 4,096 and 4,000,000. For
         * example, a limit of 100 entries gives 6,400 nodes.
         */
        private final int maximum = (int) Math.min(4_000_000L, Math.max(4_096L, BlueprintConfig.maxEntries() * 64L));
        private int nodes;

        /**
         * Depth is checked before counting. Each call counts one node, and the count is never
         * reset during one Budget's life.
         */
        void visit(int depth) {
            if (depth > MAX_DEPTH) {
                throw new IllegalArgumentException(BlueprintText.message("error.blueprint_configuration_is_nested_too_deeply"));
            }
            nodes++;
            if (nodes > maximum) {
                throw new IllegalArgumentException(BlueprintText.message("error.too_many_blueprint_configuration_nodes"));
            }
        }
    }
}

/*
 * Loads a copy of a blueprint compound, finds block entities that carry AFN frequency data or
 * appear in the stored device manifest, and turns each into a Device keyed by sub-level and
 * position. The constructor reads blocks with readSable or readCreate, depending on whether a
 * sub_levels list exists. It then merges the manifest, puts devices in block order, and walks each
 * device's config and hidden tags twice. index builds the flat Frequency list that edit, replace
 * and the prefix and suffix methods rewrite. collectGroups builds the FrequencyGroup slot views
 * used for stack edits and editor rebinding. Both kinds of entry hold live references into the
 * same tags, so writes through either reach export. Any stack change made through a group must be
 * followed by refreshFrequencyIndex, as setGroupStack and restoreEditorBindings do.
 */
package com.daltedex.blueprint;

import com.daltedex.AFNItems;
import com.daltedex.data.BoardData;
import com.daltedex.item.PortableMapTerminalData;
import com.daltedex.network.FrequencyExpression;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class BlueprintDocument {
    /**
     * Deep copy of the source tag, so parsing and edits never reach the caller's compound; device
     * configs and native tags point into this copy, and readSable and extension also mutate it.
     */
    private final CompoundTag root;
    /**
     * Keyed by key(subLevel, pos); iteration order decides the order of both the frequency list
     * and the group list.
     */
    private final Map<String, Device> devices = new LinkedHashMap<>();
    /**
     * The live block-entity tag for every captured position, including manifest positions that no
     * longer hold AFN data, so manifest devices whose config is a patch config can be given a
     * nativeConfig.
     */
    private final Map<String, CompoundTag> nativeConfigurations = new LinkedHashMap<>();
    /**
     * Filled before any block is read, so readCreate and readSable can also keep native tags for
     * positions that appear only in the manifest.
     */
    private final Set<String> manifestDeviceKeys = new HashSet<>();
    /**
     * Rebuilt by refreshFrequencyIndex; each Frequency's index equals its position here, which is
     * what edit's index argument refers to.
     */
    private final List<Frequency> frequencies = new ArrayList<>();
    /**
     * Built once in the constructor and never rebuilt; each group's index equals its position
     * because addGroup is always given groups.size() as the index.
     */
    private final List<FrequencyGroup> groups = new ArrayList<>();
    /**
     * Immutable snapshot handed out by frequencies(); a refresh replaces it, so a caller holding
     * an older list keeps entries whose tags may no longer be attached.
     */
    private List<Frequency> view;
    /**
     * Counted during indexing: one for each auth board id and each installed slot flagged auth.
     */
    private int authenticationBoards;

    public BlueprintDocument(CompoundTag source) {
        this.root = source.copy();
        // extension creates any absent extension compounds inside root and migrates older
        // extension locations, so root already changes here.
        ListTag manifest = extension(root).getList("devices", Tag.TAG_COMPOUND);
        // Oversized manifests are rejected before any block is scanned.
        if (manifest.size() > BlueprintConfig.maxDevices()) {
            throw new IllegalArgumentException(BlueprintText.message("error.too_many_afn_devices_in_the_blueprint"));
        }
        for (int index = 0; index < manifest.size(); index++) {
            CompoundTag device = manifest.getCompound(index);
            int[] position = device.getIntArray("pos");
            // A row without an int subLevel gets -1, which key() renders with the "create:"
            // prefix.
            int subLevel = device.contains("subLevel", Tag.TAG_INT) ? device.getInt("subLevel") : -1;
            // Rows whose pos is not exactly three ints are skipped here and in readManifest.
            if (position.length == 3) {
                manifestDeviceKeys.add(key(subLevel, position));
            }
        }
        if (isSable(root)) {
            readSable();
        } else {
            readCreate();
        }
        // Runs after the block scan so manifest rows merge into devices already found; rows for
        // positions not found there become devices built from the manifest config alone.
        readManifest();
        orderDevicesByNativeBlocks();
        // Supplemental roots must be set before indexing and group collection, because both skip
        // those top-level keys at depth 0.
        devices.values().forEach(Device::updateSupplementalRoots);
        // Runs over every config before the frequency index and the groups are built from the same
        // tags.
        devices.values().forEach(device -> BlueprintPortableTerminals.initializeProjection(device.config));
        refreshFrequencyIndex();
        for (Device device : devices.values()) {
            // The root config and each hidden face are walked separately; hidden faces are
            // labelled with a 1-based number, so hidden list entry 0 gets the suffix 1.
            collectGroups(device, device.config, "配置", 0);
            for (int index = 0; index < device.hidden.size(); index++) {
                collectGroups(device, device.hidden.getCompound(index), "隐藏面 " + (index + 1), 0);
            }
        }
        // Brings bridge channel strings and portable projections in line with their boards as soon
        // as the document loads.
        synchronizeBridgeFrequencies();
    }


    /**
     * Throws away every Frequency and rebuilds the list from the current tags; needed after stack
     * changes, which can replace the compounds that old entries point into.
     */
    private void refreshFrequencyIndex() {
        frequencies.clear();
        authenticationBoards = 0;
        for (Device device : devices.values()) {
            index(device, device.config, "配置", 0);
            for (int index = 0; index < device.hidden.size(); index++) {
                index(device, device.hidden.getCompound(index), "隐藏面 " + (index + 1), 0);
            }
        }
        view = List.copyOf(frequencies);
    }

    /**
     * A sub_levels list is the only thing that selects the multi-sub-level layout; every other tag
     * is read as a flat block list.
     */
    public static boolean isSable(CompoundTag root) {
        return root.contains("sub_levels", Tag.TAG_LIST);
    }

    /**
     * Returns the live create_afn compound, creating it when absent. In the sub_levels layout it
     * sits under global_extra_data, and older extension locations are merged into it first.
     * Callers should expect the passed tag to be changed.
     */
    public static CompoundTag extension(CompoundTag root) {
        CompoundTag parent = root;
        if (isSable(root)) {
            if (!root.contains("global_extra_data", Tag.TAG_COMPOUND)) {
                root.put("global_extra_data", new CompoundTag());
            }
            parent = root.getCompound("global_extra_data");
            migrateSableExtension(root, parent);
        }
        if (!parent.contains("create_afn", Tag.TAG_COMPOUND)) {
            parent.put("create_afn", new CompoundTag());
        }
        return parent.getCompound("create_afn");
    }

    /**
     * A null argument yields a detached empty compound, so writes to it are lost. Otherwise the
     * older create_afn:blueprint entry is merged into create_afn and then removed. On the tag
     * export produces, that entry is merged again on reload; its devices are ignored because the
     * current entry already holds them.
     */
    public static CompoundTag sableGlobalExtension(CompoundTag globalExtraData) {
        if (globalExtraData == null) return new CompoundTag();
        if (!globalExtraData.contains("create_afn", Tag.TAG_COMPOUND)) {
            globalExtraData.put("create_afn", new CompoundTag());
        }
        CompoundTag current = globalExtraData.getCompound("create_afn");
        // getCompound returns an empty compound when the key is absent, and the merge then returns
        // without changes.
        CompoundTag legacyEvent = globalExtraData.getCompound("create_afn:blueprint");
        mergeLegacySableExtension(current, legacyEvent);
        globalExtraData.remove("create_afn:blueprint");
        return current;
    }

    /**
     * Also folds a create_afn compound found at the root of a sub_levels blueprint into the global
     * one, then deletes the root copy so only one location remains.
     */
    private static void migrateSableExtension(CompoundTag root, CompoundTag globalExtraData) {
        CompoundTag current = sableGlobalExtension(globalExtraData);
        if (root.contains("create_afn", Tag.TAG_COMPOUND)) {
            mergeLegacySableExtension(current, root.getCompound("create_afn"));
            root.remove("create_afn");
        }
    }

    /**
     * Merges only into a current entry that has no devices and no proof UUID; existing data always
     * wins. Example: current {} and legacy {devices:[d], version:1, proof:u} give current
     * {devices:[d], version:1, proof:u}. A current entry with devices [e] is left unchanged.
     */
    private static void mergeLegacySableExtension(CompoundTag current, CompoundTag legacy) {
        // Passing the same compound twice must not copy a list into itself.
        if (legacy == null || legacy.isEmpty() || current == legacy) return;
        ListTag currentDevices = current.getList("devices", Tag.TAG_COMPOUND);
        ListTag legacyDevices = legacy.getList("devices", Tag.TAG_COMPOUND);
        if (currentDevices.isEmpty() && !legacyDevices.isEmpty() && !current.hasUUID("proof")) {
            current.put("devices", legacyDevices.copy());
            if (!current.contains("version", Tag.TAG_INT) && legacy.contains("version", Tag.TAG_INT)) {
                current.putInt("version", legacy.getInt("version"));
            }
            // Version, proof and digest are taken from the legacy entry only together with its
            // devices, and only where the current entry lacks them.
            for (String key : List.of("proof", "digest")) {
                if (!current.contains(key) && legacy.contains(key)) {
                    current.put(key, legacy.get(key).copy());
                }
            }
        }
    }

    /**
     * Returns the snapshot from the last refresh; it is unmodifiable.
     */
    public List<Frequency> frequencies() {
        return view;
    }

    public List<FrequencyGroup> frequencyGroups() {
        // A copy, so callers cannot reorder the list whose positions match each group's index.
        return List.copyOf(groups);
    }

    public FrequencyGroup frequencyGroup(int index) {
        // Out-of-range indices give null rather than throwing; setGroupStack relies on this to
        // return false.
        return index >= 0 && index < groups.size() ? groups.get(index) : null;
    }

    public int deviceCount() {
        return devices.size();
    }

    public int hiddenCount() {
        // Total count of hidden-face entries across all devices.
        return devices.values().stream().mapToInt(device -> device.hidden.size()).sum();
    }

    public int authenticationCount() {
        return authenticationBoards;
    }

    /**
     * Sets one entry by its position in the current frequency list. The value is normalized and
     * then checked for a 128-character limit and for valid syntax. An empty value is allowed and
     * clears the field.
     */
    public void edit(int index, String value) {
        if (index < 0 || index >= frequencies.size()) {
            throw new IllegalArgumentException(BlueprintText.message("error.frequency_entry_no_longer_exists"));
        }
        String normalized = FrequencyExpression.normalize(value);
        if (normalized.length() > 128) {
            throw new IllegalArgumentException(BlueprintText.message("error.frequency_is_too_long"));
        }
        if (!normalized.isEmpty() && !FrequencyExpression.validate(normalized).valid()) {
            throw new IllegalArgumentException(BlueprintText.message("error.invalid_frequency_syntax"));
        }
        write(frequencies.get(index), normalized);
        // Needed when the edited entry is a board inside a bridge's frequency_boards: the sync
        // copies the board's new frequency into the channel's primary or secondary string.
        synchronizeBridgeFrequencies();
    }

    /**
     * Replaces every occurrence of the normalized query in board-managed, non-empty values and
     * returns how many entries changed. Example: "a.b" with query "b" and replacement "c" becomes
     * "a.c".
     */
    public int replace(String query, String replacement) {
        String search = FrequencyExpression.normalize(query);
        // The replacement only has its input symbols normalized here; each full result is
        // normalized again by validateFrequency.
        String replacementValue = FrequencyExpression.normalizeInputSymbols(
                replacement == null ? "" : replacement);
        if (search.isEmpty()) {
            throw new IllegalArgumentException(BlueprintText.message("error.search_text_cannot_be_empty"));
        }
        // Every new value is computed and validated before anything is written, so one invalid
        // result throws and leaves all entries as they were.
        Map<Frequency, String> updates = new LinkedHashMap<>();
        for (Frequency frequency : frequencies) {
            // Bridge channel strings are indexed as not board-managed, so bulk edits skip them;
            // only edit reaches them.
            if (!frequency.boardManaged || frequency.value().isEmpty()) continue;
            String value = frequency.value();
            if (!value.contains(search)) continue;
            String updated = validateFrequency(value.replace(search, replacementValue));
            if (!updated.equals(value)) {
                updates.put(frequency, updated);
            }
        }
        updates.forEach(BlueprintDocument::write);
        synchronizeBridgeFrequencies();
        return updates.size();
    }

    public int addPrefix(String prefix) {
        // Puts the layer in front of the whole value, e.g. prefix "x" turns "a.b" into "x.a.b".
        return transformBoardFrequencies(prefix, (value, layer) -> layer + "." + value);
    }

    public int setPrefix(String prefix) {
        // Replaces the first positive layer, e.g. "x" turns "a.b" into "x.b".
        return transformBoardFrequencies(prefix, (value, layer) -> replaceLayer(value, layer, true));
    }

    public int addSuffix(String suffix) {
        // Adds a layer after the last positive layer and any exclusion segments that follow it;
        // appendSuffix traces the cases.
        return transformBoardFrequencies(suffix, BlueprintDocument::appendSuffix);
    }

    public int setSuffix(String suffix) {
        // Replaces the last positive layer, keeping any "!" exclusion written inside it;
        // replaceLayer traces an example.
        return transformBoardFrequencies(suffix, (value, layer) -> replaceLayer(value, layer, false));
    }

    /**
     * Shared by the four prefix and suffix operations. The input must normalize to one non-empty,
     * valid layer with no dot. Every result is validated before any write, so a throw from a
     * transform or the validator leaves the document unchanged. Returns the number of entries that
     * changed.
     */
    private int transformBoardFrequencies(String input, FrequencyTransform transform) {
        String layer = FrequencyExpression.normalize(input);
        if (layer.isEmpty() || layer.indexOf('.') >= 0
                || !FrequencyExpression.validate(layer).valid()) {
            throw new IllegalArgumentException(BlueprintText.message("error.prefix_or_suffix_must_be_one_nonempty"));
        }
        Map<Frequency, String> updates = new LinkedHashMap<>();
        for (Frequency frequency : frequencies) {
            if (!frequency.boardManaged || frequency.value().isEmpty()) continue;
            String updated = validateFrequency(transform.apply(frequency.value(), layer));
            if (!updated.equals(frequency.value())) {
                updates.put(frequency, updated);
            }
        }
        updates.forEach(BlueprintDocument::write);
        synchronizeBridgeFrequencies();
        return updates.size();
    }

    /**
     * Swaps the text of the first or last positive layer up to its first "!" outside brackets, so
     * an exclusion written in the same layer survives. Example: if the last positive layer of
     * "a.b!c" is "b!c" (offsets 2 to 5), positiveEnd stops at 3, and "x" gives "a." + "x" + "!c" =
     * "a.x!c".
     */
    private static String replaceLayer(String frequency, String replacement, boolean first) {
        List<LayerSpan> layers = splitLayers(frequency);
        List<Integer> positive = positiveLayerIndices(frequency, layers);
        // A value whose positive layers cannot be matched makes the whole bulk operation throw.
        if (positive.isEmpty()) {
            throw new IllegalArgumentException(BlueprintText.message("error.invalid_frequency_syntax"));
        }
        LayerSpan layer = layers.get(positive.get(first ? 0 : positive.size() - 1));
        int tokenEnd = positiveEnd(frequency, layer);
        return frequency.substring(0, layer.start()) + replacement + frequency.substring(tokenEnd);
    }

    /**
     * Example of the marker form: in "a.b.!a" the ".!" at offset 3 passes legacyExclusionMarker,
     * so suffix "x" gives "a.b.x.!a", with the new layer before the marker. Otherwise the layer
     * goes after the last positive layer, and after any following segments that start with "!".
     */
    private static String appendSuffix(String frequency, String suffix) {
        List<LayerSpan> layers = splitLayers(frequency);
        List<Integer> positive = positiveLayerIndices(frequency, layers);
        if (positive.isEmpty()) {
            throw new IllegalArgumentException(BlueprintText.message("error.invalid_frequency_syntax"));
        }
        int legacyExclusion = legacyExclusionMarker(frequency);
        if (legacyExclusion >= 0) {
            return frequency.substring(0, legacyExclusion) + "."
                    + suffix + frequency.substring(legacyExclusion);
        }
        // getLast assumes a non-empty list, which the check above guarantees.
        int insertion = layers.get(positive.getLast()).end();
        // Example: if "a.b.!c" has positive layers a and b, insertion starts at 3. The segment at
        // 4 is "!c", so insertion moves to 6, the end of the string, and "x" gives "a.b.!c.x".
        while (insertion < frequency.length() && frequency.charAt(insertion) == '.') {
            int exclusion = segmentIndexStartingAt(layers, insertion + 1);
            if (exclusion < 0 || !layers.get(exclusion).text(frequency).startsWith("!")) {
                break;
            }
            insertion = layers.get(exclusion).end();
        }
        return frequency.substring(0, insertion) + "." + suffix + frequency.substring(insertion);
    }

    /**
     * Finds the first ".!" outside square brackets and returns its offset only in two cases: the
     * layer before it is "**", or that layer has no wildcard or bracket and the token after "!"
     * equals the first layer. Every other case, and a string with no such marker, gives -1. Only
     * the first marker is checked.
     */
    private static int legacyExclusionMarker(String frequency) {
        boolean regularExpression = false;
        // The loop stops one character early because each match needs a following character.
        for (int index = 0; index + 1 < frequency.length(); index++) {
            char symbol = frequency.charAt(index);
            if (symbol == '[') {
                regularExpression = true;
                continue;
            }
            if (symbol == ']') {
                regularExpression = false;
                continue;
            }
            if (regularExpression || symbol != '.' || frequency.charAt(index + 1) != '!') {
                continue;
            }
            // Everything before the marker is treated as the positive part, and its layers are
            // compared below.
            String positive = frequency.substring(0, index);
            List<LayerSpan> layers = splitLayers(positive);
            if (layers.isEmpty()) return -1;
            String previous = layers.getLast().text(positive);
            int tokenEnd = index + 2;
            regularExpression = false;
            // Reads the token after "!" up to the next "!" or "." outside brackets.
            while (tokenEnd < frequency.length()) {
                char current = frequency.charAt(tokenEnd);
                if (current == '[') {
                    regularExpression = true;
                } else if (current == ']') {
                    regularExpression = false;
                }
                if (!regularExpression && (current == '!' || current == '.')) break;
                tokenEnd++;
            }
            String first = frequency.substring(index + 2, tokenEnd);
            String firstLayer = layers.getFirst().text(positive);
            boolean pattern = previous.indexOf('*') >= 0
                    || previous.indexOf('?') >= 0
                    || previous.indexOf('[') >= 0;
            boolean globalClause = previous.equals("**");
            // Example: "a.b.!c" has previous "b", first "c" and first layer "a"; the names differ,
            // so the result is -1. For "a.b.!a" they match, so the result is 3.
            return !globalClause && (pattern || !first.equals(firstLayer)) ? -1 : index;
        }
        return -1;
    }

    /**
     * Maps the layers of FrequencyExpression.positivePath onto indices of the raw layers,
     * comparing each raw layer's text before its first unbracketed "!". Layers that begin with "!"
     * have an empty positive part and are skipped. Matching stops at a legacy marker. Any
     * mismatch, or fewer matches than expected, gives an empty list, which makes the callers
     * throw.
     */
    private static List<Integer> positiveLayerIndices(String frequency,
                                                      List<LayerSpan> layers) {
        String positive = FrequencyExpression.positivePath(frequency);
        if (positive.isEmpty()) return List.of();
        List<LayerSpan> expected = splitLayers(positive);
        List<Integer> result = new ArrayList<>(expected.size());
        int expectedIndex = 0;
        int stop = legacyExclusionMarker(frequency);
        for (int index = 0; index < layers.size() && expectedIndex < expected.size(); index++) {
            LayerSpan layer = layers.get(index);
            if (stop >= 0 && layer.start() >= stop) break;
            int end = positiveEnd(frequency, layer);
            if (end == layer.start()) continue;
            String value = frequency.substring(layer.start(), end);
            if (!value.equals(expected.get(expectedIndex).text(positive))) {
                return List.of();
            }
            result.add(index);
            expectedIndex++;
        }
        return expectedIndex == expected.size() ? result : List.of();
    }

    /**
     * Returns the offset of the first "!" outside brackets within the span, or the span's end when
     * there is none.
     */
    private static int positiveEnd(String frequency, LayerSpan layer) {
        boolean regularExpression = false;
        for (int index = layer.start(); index < layer.end(); index++) {
            char symbol = frequency.charAt(index);
            if (symbol == '[') regularExpression = true;
            else if (symbol == ']') regularExpression = false;
            else if (!regularExpression && symbol == '!') return index;
        }
        return layer.end();
    }

    /**
     * Linear search for the layer that begins exactly at the offset; -1 when none does, which ends
     * appendSuffix's loop.
     */
    private static int segmentIndexStartingAt(List<LayerSpan> layers, int start) {
        for (int index = 0; index < layers.size(); index++) {
            if (layers.get(index).start() == start) return index;
        }
        return -1;
    }

    /**
     * Splits on dots outside square brackets into half-open spans and always returns at least one
     * span, so "" gives [(0,0)]. Example: "a[.]b.c" gives (0,5) and (6,7). Brackets do not nest:
     * any "]" ends bracket mode.
     */
    private static List<LayerSpan> splitLayers(String frequency) {
        List<LayerSpan> result = new ArrayList<>();
        int start = 0;
        boolean regularExpression = false;
        for (int index = 0; index < frequency.length(); index++) {
            char symbol = frequency.charAt(index);
            if (symbol == '[') regularExpression = true;
            else if (symbol == ']') regularExpression = false;
            else if (!regularExpression && symbol == '.') {
                result.add(new LayerSpan(start, index));
                start = index + 1;
            }
        }
        result.add(new LayerSpan(start, frequency.length()));
        return result;
    }

    /**
     * Half-open offsets into the string the spans were split from; text must be given that same
     * string.
     */
    private record LayerSpan(int start, int end) {
        String text(String frequency) {
            return frequency.substring(start, end);
        }
    }

    @FunctionalInterface
    private interface FrequencyTransform {
        String apply(String frequency, String layer);
    }

    /**
     * Returns the normalized form so callers store exactly what was validated; an empty result
     * passes.
     */
    private static String validateFrequency(String value) {
        String normalized = FrequencyExpression.normalize(value);
        if (normalized.length() > 128) {
            throw new IllegalArgumentException(BlueprintText.message("error.frequency_is_too_long"));
        }
        if (!normalized.isEmpty() && !FrequencyExpression.validate(normalized).valid()) {
            throw new IllegalArgumentException(BlueprintText.message("error.invalid_frequency_syntax"));
        }
        return normalized;
    }

    /**
     * Writes the value straight into the live tag. For a bridge secondary string it also sets
     * secondary_mode to "none" when empty or "manual" otherwise, unless the mode is "auth", which
     * is kept as is.
     */
    private static void write(Frequency frequency, String value) {
        frequency.tag.putString(frequency.field, value);
        if (frequency.field.equals("secondary_frequency")
                && !frequency.tag.getString("secondary_mode").equals("auth")) {
            frequency.tag.putString("secondary_mode", value.isEmpty() ? "none" : "manual");
        }
    }

    private void synchronizeBridgeFrequencies() {
        for (FrequencyGroup group : groups) {
            group.synchronizeBridgeFrequencies();
        }
    }

    /**
     * Returns false when the index or slot is out of range or the group refuses the stack. On
     * success the frequency list is rebuilt, because setStack replaces compounds that existing
     * Frequency entries point into.
     */
    public boolean setGroupStack(int groupIndex, int slot, ItemStack stack,
                                 HolderLookup.Provider registries) {
        FrequencyGroup group = frequencyGroup(groupIndex);
        if (group == null || !group.setStack(slot, stack, registries)) return false;
        refreshFrequencyIndex();
        return true;
    }

    /**
     * For each slot whose auth board belongs to the editor, records the slot's location hash and
     * side under the device key. A null editor gives an empty map.
     */
    Map<String, ListTag> editorBindings(UUID editor) {
        Map<String, ListTag> result = new LinkedHashMap<>();
        if (editor == null) return result;
        for (FrequencyGroup group : groups) {
            for (int side = 0; side < group.slotCount(); side++) {
                if (!group.ownedBy(side, editor)) continue;
                CompoundTag row = new CompoundTag();
                row.putString("location", group.editorLocation());
                row.putInt("side", side);
                result.computeIfAbsent(group.device(), key -> new ListTag()).add(row);
            }
        }
        return result;
    }

    /**
     * Re-owns auth boards listed in a manifest's editorBindings to the given editor and returns
     * how many were rebound. Each binding is matched to a group slot by device key, location hash
     * and side. A change happens only when the block ids agree and the board is unowned or already
     * the editor's.
     */
    int restoreEditorBindings(CompoundTag extension, UUID editor, String name,
                              HolderLookup.Provider registries) {
        Map<BlueprintLocation, FrequencyGroup> groupsByLocation = new LinkedHashMap<>();
        Set<BlueprintLocation> duplicates = new HashSet<>();
        for (FrequencyGroup group : groups) {
            for (int slot = 0; slot < group.slotCount(); slot++) {
                BlueprintLocation location = new BlueprintLocation(
                        group.device(), group.editorLocation(), slot);
                // Groups with the same device, label and keys hash to the same location; such
                // locations are recorded as duplicates and never restored, since the binding
                // cannot tell them apart.
                if (groupsByLocation.putIfAbsent(location, group) != null) {
                    duplicates.add(location);
                }
            }
        }
        List<BlueprintUpdate> updates = new ArrayList<>();
        Set<BlueprintLocation> claimed = new HashSet<>();
        int entries = 0;
        ListTag manifest = extension.getList("devices", Tag.TAG_COMPOUND);
        if (manifest.size() > BlueprintConfig.maxDevices()) {
            throw new IllegalArgumentException(BlueprintText.message("error.too_many_afn_devices_in_the_blueprint"));
        }
        for (Tag deviceTag : manifest) {
            CompoundTag device = (CompoundTag) deviceTag;
            ListTag bindings = device.getList("editorBindings", Tag.TAG_COMPOUND);
            entries += bindings.size();
            // The cap counts bindings across all devices, checked as each device's list is added.
            if (entries > 2L * BlueprintConfig.maxEntries()) {
                throw new IllegalArgumentException(BlueprintText.message("error.too_many_blueprint_editor_bindings"));
            }
            for (Tag bindingTag : bindings) {
                CompoundTag binding = (CompoundTag) bindingTag;
                // Only rows with exactly the keys location (string) and side (int) are used; any
                // extra or mistyped key skips the row.
                if (!binding.getAllKeys().equals(Set.of("location", "side"))
                        || !binding.contains("location", Tag.TAG_STRING)
                        || !binding.contains("side", Tag.TAG_INT)) {
                    continue;
                }
                BlueprintLocation location = new BlueprintLocation(
                        device.getString("key"), binding.getString("location"),
                        binding.getInt("side"));
                FrequencyGroup group = groupsByLocation.get(location);
                if (group == null || !group.blockId().equals(device.getString("block"))
                        || duplicates.contains(location) || !claimed.add(location)) {
                    continue;
                }
                ItemStack stack = group.stack(location.side(), registries);
                if (!AFNItems.isAuthBoard(stack)) continue;
                BoardData board = BoardData.from(stack);
                // A board owned by someone else is left alone.
                if (board.owner().isPresent() && !board.owner().get().equals(editor)) continue;
                updates.add(new BlueprintUpdate(group, location.side(),
                        board.rebind(editor, name).applyTo(stack)));
            }
        }
        // Writes happen only after every row has been checked, so a throw from a limit check
        // leaves all stacks untouched.
        for (BlueprintUpdate update : updates) {
            update.group().setStack(update.side(), update.stack(), registries);
        }
        // The refresh is needed because setStack replaced the board compounds the old entries
        // referenced.
        if (!updates.isEmpty()) refreshFrequencyIndex();
        return updates.size();
    }

    /**
     * Walks a config tag and adds one FrequencyGroup per recognized slot holder, labelling each
     * with the path walked so far. Keys handled by a rule are added to consumed and not walked
     * again; board stacks and BridgeState compounds end the walk at that level. Nesting deeper
     * than 32 throws.
     */
    private void collectGroups(Device device, Tag tag, String path, int depth) {
        if (depth > 32) {
            throw new IllegalArgumentException(BlueprintText.message("error.blueprint_configuration_is_nested_too_deeply"));
        }
        if (tag instanceof CompoundTag compound) {
            Set<String> consumed = new HashSet<>();
            // At the top level, roots covered by patch entries are skipped so their data is not
            // also picked up from its raw location.
            if (depth == 0) consumed.addAll(device.supplementalRoots());
            if (BlueprintFrequencyPatches.isPatchConfig(compound)) {
                ListTag patchEntries = BlueprintFrequencyPatches.entries(compound);
                for (int index = 0; index < patchEntries.size(); index++) {
                    CompoundTag entry = patchEntries.getCompound(index);
                    String label = BlueprintFrequencyPatches.label(entry);
                    // Each patch entry becomes a group by its kind: board entries hold one item
                    // stack, portable entries hold terminal slots, and any other kind is a
                    // two-slot direct pair on "first" and "second" that also takes non-AFN stacks.
                    if (entry.getString("kind").equals("board")) {
                        addGroup(FrequencyGroup.item(groups.size(), device.key,
                                device.block, label, entry.getCompound("value")));
                    } else if (entry.getString("kind").equals("portable")) {
                        addGroup(FrequencyGroup.portable(groups.size(), device.key,
                                device.block, label,
                                entry.getCompound("create_afn:portable_terminal_data"),
                                "first", "second"));
                    } else {
                        addGroup(FrequencyGroup.direct(groups.size(), device.key,
                                device.block, label, entry, "first", "second", 2, true));
                    }
                }
                // A compound holding nothing but the patch data needs no further walk.
                if (compound.getAllKeys().size() == 1) return;
                consumed.add("AFNFrequencyPatches");
            }
            if (isFrequencyBoard(compound)) {
                // A whole board stack is a single one-slot group, and its contents are not
                // searched further.
                addGroup(FrequencyGroup.item(groups.size(), device.key, device.block, path, compound));
                return;
            }
            if (compound.contains("FrequencyFirst", Tag.TAG_COMPOUND)
                    || compound.contains("FrequencyLast", Tag.TAG_COMPOUND)) {
                addGroup(FrequencyGroup.direct(groups.size(), device.key, device.block, path,
                        compound, "FrequencyFirst", "FrequencyLast", 2));
                consumed.addAll(List.of("FrequencyFirst", "FrequencyLast"));
            }
            if (compound.contains("StockActivationFirst", Tag.TAG_COMPOUND)
                    || compound.contains("StockActivationSecond", Tag.TAG_COMPOUND)) {
                addGroup(FrequencyGroup.direct(groups.size(), device.key, device.block, path,
                        compound, "StockActivationFirst", "StockActivationSecond", 2));
                consumed.addAll(List.of("StockActivationFirst",
                        "StockActivationSecond"));
            }
            if (compound.contains("AuthBoard", Tag.TAG_COMPOUND)) {
                addGroup(FrequencyGroup.direct(groups.size(), device.key, device.block, path,
                        compound, "AuthBoard", null, 1));
                consumed.add("AuthBoard");
            }
            if (compound.contains("FirstItem", Tag.TAG_COMPOUND)
                    || compound.contains("SecondItem", Tag.TAG_COMPOUND)) {
                addGroup(FrequencyGroup.direct(groups.size(), device.key, device.block,
                        path + " · 绑定频段", compound, "FirstItem", "SecondItem", 2));
                consumed.addAll(List.of("FirstItem", "SecondItem"));
            }
            // The root config of a lectern controller always gets six button groups, even with no
            // ControllerData yet; so does any compound that has a ControllerData list.
            if (path.equals("配置") && device.block.equals("create:lectern_controller")
                    || compound.contains("ControllerData", Tag.TAG_LIST)) {
                ListTag controllerData = compound.getList("ControllerData", Tag.TAG_COMPOUND);
                // getList returns a new empty list when the key is absent; putting it into the
                // compound makes later setStack writes land in the stored tag.
                if (!compound.contains("ControllerData", Tag.TAG_LIST)) {
                    compound.put("ControllerData", controllerData);
                }
                for (int button = 0; button < 6; button++) {
                    // Button b covers controller slots 2b and 2b+1, so the six buttons cover slots
                    // 0 through 11.
                    addGroup(FrequencyGroup.controllerPair(
                            groups.size(), device.key, device.block,
                            "按键 " + (button + 1) + " · 主/副频", controllerData, button * 2));
                }
                consumed.add("ControllerData");
            }
            if (compound.contains("CurrentStack", Tag.TAG_COMPOUND)) {
                CompoundTag stackTag = compound.getCompound("CurrentStack");
                CompoundTag components = stackTag.getCompound("components");
                if (components.contains("create_afn:portable_terminal_data", Tag.TAG_COMPOUND)) {
                    CompoundTag portableTag = components.getCompound("create_afn:portable_terminal_data");
                    ListTag channels = BlueprintPortableTerminals.channels(portableTag);
                    // With a channel list, each channel is its own group, and the selected one
                    // also gets the terminal tag as its projection so slot edits are copied back
                    // there.
                    if (!channels.isEmpty()) {
                        int selectedIndex = BlueprintPortableTerminals.selected(portableTag, channels);
                        for (int index = 0; index < channels.size(); index++) {
                            FrequencyGroup group = FrequencyGroup.portable(
                                    groups.size(), device.key, device.block,
                                    path + ".channels[" + index + "]",
                                    channels.getCompound(index), "first", "second");
                            if (index == selectedIndex) group.portableProjection = portableTag;
                            addGroup(group);
                        }
                        consumed.add("CurrentStack");
                    } else if (portableTag.contains("first", Tag.TAG_COMPOUND)
                            || portableTag.contains("second", Tag.TAG_COMPOUND)) {
                        addGroup(FrequencyGroup.portable(groups.size(), device.key,
                                device.block, path, portableTag, "first", "second"));
                        consumed.add("CurrentStack");
                    }
                }
            }
            if (compound.contains("BridgeState", Tag.TAG_COMPOUND)) {
                ListTag channels = compound.getCompound("BridgeState").getList("channels", Tag.TAG_COMPOUND);
                for (int index = 0; index < channels.size(); index++) {
                    CompoundTag channel = channels.getCompound(index);
                    String mode = channel.getString("secondary_mode");
                    // A channel has two slots when it holds board compounds or its secondary mode
                    // is manual, otherwise one; e.g. mode "auth" with no boards gives one slot.
                    int slots = channel.contains("frequency_boards", Tag.TAG_COMPOUND)
                            || "manual".equalsIgnoreCase(mode) ? 2 : 1;
                    addGroup(FrequencyGroup.bridge(groups.size(), device.key, device.block,
                            path + ".channels[" + index + "]", channel, slots));
                }
                // Nothing else in a BridgeState holder is walked, including the hidden-face
                // First/Second check below.
                return;
            }
            // First and Second are treated as a slot pair only under a hidden-face path, not in
            // the root config.
            if (path.startsWith("隐藏面")
                    && (compound.contains("First", Tag.TAG_COMPOUND)
                    || compound.contains("Second", Tag.TAG_COMPOUND))) {
                addGroup(FrequencyGroup.direct(groups.size(), device.key, device.block, path,
                        compound, "First", "Second", 2));
                consumed.addAll(List.of("First", "Second"));
            }
            for (String key : List.copyOf(compound.getAllKeys())) {
                Tag value = compound.get(key);
                // Only compound and list values can hold groups; values are walked with the key
                // appended to the label path.
                if ((value instanceof CompoundTag || value instanceof ListTag)
                        && !consumed.contains(key)) {
                    collectGroups(device, value, path + "." + key, depth + 1);
                }
            }
        } else if (tag instanceof ListTag list) {
            for (int index = 0; index < list.size(); index++) {
                // List elements are labelled with their position, e.g. "…list[2]".
                collectGroups(device, list.get(index), path + "[" + index + "]", depth + 1);
            }
        }
    }

    /**
     * Rejects null groups and throws once the group count reaches the configured entry limit.
     */
    private void addGroup(FrequencyGroup group) {
        if (group != null && groups.size() < BlueprintConfig.maxEntries()) {
            groups.add(group);
            return;
        }
        throw new IllegalArgumentException(BlueprintText.message("error.too_many_frequency_groups"));
    }

    /**
     * Writes pending patch data into native tags, rebuilds the manifest in root's extension, and
     * returns a copy of root with patch data stripped from block tags. The proof and digest are
     * dropped and version is set to 1. root keeps its patch data, so the document can still be
     * edited and exported again.
     */
    public CompoundTag export() {
        // Bridge strings and portable projections are synced from their boards before they are
        // copied into the manifest.
        synchronizeBridgeFrequencies();
        CompoundTag ext = extension(root);
        ext.remove("proof");
        ext.remove("digest");
        ext.putInt("version", 1);
        ListTag manifest = new ListTag();
        for (Device device : devices.values()) {
            if (device.nativeConfig != null) {
                // nativeConfig is the block-entity tag inside root, so this writes the edited
                // config back into the structure itself.
                BlueprintFrequencyPatches.applyInto(device.nativeConfig, device.config);
                BlueprintFrequencyPatches.refreshExpectedTargets(device.nativeConfig, device.config);
            }
            CompoundTag row = new CompoundTag();
            row.putString("key", device.key);
            row.putIntArray("pos", device.pos);
            if (device.subLevel >= 0) row.putInt("subLevel", device.subLevel);
            row.putString("block", device.block);
            row.put("config", device.config.copy());
            row.put("hidden", device.hidden.copy());
            if (device.longSignal) row.putBoolean("longSignal", true);
            ListTag requested = BlueprintConfiguration.requestedBridgeChannels(device.config);
            // Channels requested by the current config win; the stored longChannels are used only
            // when the config requests none.
            row.put("longChannels", requested.isEmpty() ? device.longChannels.copy() : requested);
            manifest.add(row);
        }
        // The manifest is written into root's live extension, so root changes with each export.
        ext.put("devices", manifest);
        CompoundTag exported = root.copy();
        if (isSable(exported)) {
            CompoundTag global = exported.getCompound("global_extra_data");
            // The sub_levels layout also gets the extension under the older create_afn:blueprint
            // key in the exported copy; a reload merges and removes it again.
            global.put("create_afn:blueprint", ext.copy());
        }
        if (isSable(exported)) {
            // Patch data is removed from both places a sub-level can store block entities: the
            // shared block_entities list and inline nbt.
            for (Tag subTag : exported.getList("sub_levels", Tag.TAG_COMPOUND)) {
                for (Tag nbtTag : ((CompoundTag) subTag).getList("block_entities", Tag.TAG_COMPOUND)) {
                    ((CompoundTag) nbtTag).remove("AFNFrequencyPatches");
                }
                for (Tag blockTag : ((CompoundTag) subTag).getList("blocks", Tag.TAG_COMPOUND)) {
                    CompoundTag row = (CompoundTag) blockTag;
                    if (row.contains("nbt", Tag.TAG_COMPOUND)) {
                        row.getCompound("nbt").remove("AFNFrequencyPatches");
                    }
                }
            }
        } else {
            for (Tag blockTag : exported.getList("blocks", Tag.TAG_COMPOUND)) {
                ((CompoundTag) blockTag).getCompound("nbt").remove("AFNFrequencyPatches");
            }
        }
        return exported;
    }

    /**
     * Reads the flat block-list layout. The palette comes from "palette", or else from the first
     * list in "palettes". Blocks without nbt are skipped. An id is taken from the palette Name, or
     * from the nbt's own id when that is blank or the state is out of range.
     */
    private void readCreate() {
        ListTag palette = root.getList("palette", Tag.TAG_COMPOUND);
        if (palette.isEmpty()) {
            ListTag paletteList = root.getList("palettes", Tag.TAG_LIST);
            if (!paletteList.isEmpty() && paletteList.get(0) instanceof ListTag first) {
                palette = first;
            }
        }
        ListTag blocks = root.getList("blocks", Tag.TAG_COMPOUND);
        if (blocks.size() > BlueprintConfig.maxBlocks()) {
            throw new IllegalArgumentException(BlueprintText.message("error.too_many_blueprint_blocks"));
        }
        for (int index = 0; index < blocks.size(); index++) {
            CompoundTag block = blocks.getCompound(index);
            if (!block.contains("nbt", Tag.TAG_COMPOUND)) continue;
            int state = block.getInt("state");
            String id = state >= 0 && state < palette.size()
                    ? palette.getCompound(state).getString("Name") : "";
            // A position in any other shape throws and aborts the load.
            int[] position = position(block.get("pos"));
            CompoundTag nbt = block.getCompound("nbt");
            if (id.isBlank()) {
                id = nbt.getString("id");
            }
            String key = key(-1, position);
            boolean afn = containsAfn(nbt, 0)
                    || containsSupportedFrequencyData(id, nbt);
            if (afn || manifestDeviceKeys.contains(key)) {
                // The stored nbt is the live tag inside root, so configs built from it edit the
                // blueprint directly.
                nativeConfigurations.put(key, nbt);
            }
            if (afn) {
                add(new Device(key, position, -1, id, nbt));
            }
        }
    }

    /**
     * Reads the multi-sub-level layout. A block's data is inline nbt or an index into the
     * sub-level's block_entities list. The total block count across all sub-levels is capped, as
     * is the number of sub-levels at 1024.
     */
    private void readSable() {
        ListTag subLevels = root.getList("sub_levels", Tag.TAG_COMPOUND);
        if (subLevels.size() > 1024) {
            throw new IllegalArgumentException(BlueprintText.message("error.too_many_blueprint_substructures"));
        }
        long candidateBlocks = 0;
        for (int subLevelIndex = 0; subLevelIndex < subLevels.size(); subLevelIndex++) {
            CompoundTag subTag = subLevels.getCompound(subLevelIndex);
            ListTag palette = subTag.getList("block_palette", Tag.TAG_COMPOUND);
            if (palette.isEmpty()) palette = subTag.getList("palette", Tag.TAG_COMPOUND);
            ListTag entities = subTag.getList("block_entities", Tag.TAG_COMPOUND);
            ListTag blocks = subTag.getList("blocks", Tag.TAG_COMPOUND);
            candidateBlocks += blocks.size();
            if (candidateBlocks > BlueprintConfig.maxBlocks()) {
                throw new IllegalArgumentException(BlueprintText.message("error.too_many_blueprint_blocks"));
            }
            // Counts how many blocks point at each shared block-entity entry, so a captured block
            // can be given its own copy below.
            int[] entityReferences = new int[entities.size()];
            for (int index = 0; index < blocks.size(); index++) {
                CompoundTag block = blocks.getCompound(index);
                if (!block.contains("block_entity_data_id", Tag.TAG_INT)) continue;
                int id = block.getInt("block_entity_data_id");
                if (id >= 0 && id < entityReferences.length) {
                    entityReferences[id]++;
                }
            }
            for (int index = 0; index < blocks.size(); index++) {
                CompoundTag block = blocks.getCompound(index);
                boolean inline = block.contains("nbt", Tag.TAG_COMPOUND);
                int dataId = block.contains("block_entity_data_id", Tag.TAG_INT)
                        ? block.getInt("block_entity_data_id") : -1;
                if (!inline && (dataId < 0 || dataId >= entities.size())) continue;
                CompoundTag nbt = inline
                        ? block.getCompound("nbt") : entities.getCompound(dataId);
                int stateId = block.contains("palette_id", Tag.TAG_INT)
                        ? block.getInt("palette_id") : block.getInt("state");
                String id = stateId >= 0 && stateId < palette.size()
                        ? palette.getCompound(stateId).getString("Name") : "";
                if (id.isBlank()) id = nbt.getString("id");
                int subLevel = subTag.contains("id", Tag.TAG_INT)
                        ? subTag.getInt("id") : subLevelIndex;
                Tag positionTag = block.contains("local_pos")
                        ? block.get("local_pos") : block.get("pos");
                if (positionTag == null) continue;
                int[] position = position(positionTag);
                String key = key(subLevel, position);
                boolean afn = containsAfn(nbt, 0)
                        || containsSupportedFrequencyData(id, nbt);
                boolean captured = manifestDeviceKeys.contains(key);
                if (!afn && !captured) continue;
                CompoundTag mutableNative = nbt;
                // A captured block that shares its entry with others gets a copy appended to
                // block_entities and is pointed at it, so its edits stay out of the other blocks.
                // Example: entry 3 used by two blocks; the first captured block gets a copy at a
                // new index, the count drops to 1, and the second block keeps entry 3.
                if (!inline && entityReferences[dataId] > 1) {
                    mutableNative = nbt.copy();
                    block.putInt("block_entity_data_id", entities.size());
                    entities.add(mutableNative);
                    entityReferences[dataId]--;
                }
                nativeConfigurations.put(key, mutableNative);
                if (afn) {
                    add(new Device(key, position, subLevel, id, mutableNative));
                }
            }
        }
    }

    /**
     * Merges each well-formed manifest row into the device at its key or creates a device from the
     * row's config copy; two rows with the same key merge into one device rather than throwing.
     * Hidden faces, long-signal state and long channels always come from the row.
     */
    private void readManifest() {
        ListTag manifest = extension(root).getList("devices", Tag.TAG_COMPOUND);
        if (manifest.size() > BlueprintConfig.maxDevices()) {
            throw new IllegalArgumentException(BlueprintText.message("error.too_many_afn_devices_in_the_blueprint"));
        }
        for (int index = 0; index < manifest.size(); index++) {
            CompoundTag record = manifest.getCompound(index);
            int[] position = record.getIntArray("pos");
            if (position.length != 3) continue;
            int subLevel = record.contains("subLevel", Tag.TAG_INT) ? record.getInt("subLevel") : -1;
            String key = key(subLevel, position);
            Device device = devices.get(key);
            if (device == null) {
                device = new Device(key, position, subLevel, record.getString("block"),
                        record.getCompound("config").copy());
                // A manifest-only device is linked to a native tag only when its config is a patch
                // config.
                if (BlueprintFrequencyPatches.isPatchConfig(device.config)) {
                    device.nativeConfig = nativeConfigurations.get(key);
                }
                add(device);
            } else {
                CompoundTag manifestConfig = BlueprintConfiguration.editorManifestConfiguration(
                        device.block, record.getCompound("config"));
                // Patch data from the manifest goes into the live device config and links the
                // native tag; the remaining fields are copied over the structure's values, so the
                // manifest wins.
                if (BlueprintFrequencyPatches.isPatchConfig(manifestConfig)) {
                    CompoundTag patch = BlueprintFrequencyPatches.extract(manifestConfig);
                    if (!patch.isEmpty()) {
                        device.config.put("AFNFrequencyPatches",
                                patch.getCompound("AFNFrequencyPatches").copy());
                        device.nativeConfig = nativeConfigurations.get(key);
                    }
                    manifestConfig = manifestConfig.copy();
                    manifestConfig.remove("AFNFrequencyPatches");
                }
                for (String field : manifestConfig.getAllKeys()) {
                    device.config.put(field, manifestConfig.get(field).copy());
                }
            }
            device.hidden = record.getList("hidden", Tag.TAG_COMPOUND).copy();
            // The flag is set from the row or from what the merged config asks for.
            device.longSignal = record.getBoolean("longSignal")
                    || wantsLongSignal(device.config);
            device.longChannels = record.getList("longChannels", Tag.TAG_COMPOUND).copy();
        }
        // Devices found only in the structure, with no manifest row, still get their long-signal
        // flag from their config.
        for (Device device : devices.values()) {
            device.longSignal |= wantsLongSignal(device.config);
        }
    }

    /**
     * Throws when the device limit is reached or when a device already holds this key.
     */
    private void add(Device device) {
        if (devices.size() >= BlueprintConfig.maxDevices()) {
            throw new IllegalArgumentException(BlueprintText.message("error.too_many_afn_devices_in_the_blueprint"));
        }
        if (devices.containsKey(device.key)) {
            throw new IllegalArgumentException(BlueprintText.message("error.duplicate_blueprint_device_position"));
        }
        devices.put(device.key, device);
    }

    /**
     * Devices with a native tag come first, in block scan order, followed by manifest-only devices
     * in their existing order. putAll keeps the first positions because re-putting a key in a
     * LinkedHashMap does not move it.
     */
    private void orderDevicesByNativeBlocks() {
        Map<String, Device> ordered = new LinkedHashMap<>();
        for (String key : nativeConfigurations.keySet()) {
            Device device = devices.get(key);
            if (device != null) {
                ordered.put(key, device);
            }
        }
        ordered.putAll(devices);
        devices.clear();
        devices.putAll(ordered);
    }

    /**
     * Adds Frequency entries for every frequency field in the tag, recursing up to depth 32 and
     * throwing deeper. Board stacks and installed slots are board-managed; bridge channel strings
     * are not, so bulk edits skip them.
     */
    private void index(Device device, Tag tag, String path, int depth) {
        if (depth > 32) {
            throw new IllegalArgumentException(BlueprintText.message("error.blueprint_configuration_is_nested_too_deeply"));
        }
        if (tag instanceof CompoundTag compound) {
            String id = compound.getString("id");
            if (id.equals("create_afn:frequency_board")
                    || id.equals("create_afn:auth_frequency_board")) {
                // The components compound is created when absent so later writes land in the stack
                // tag instead of a detached compound.
                if (!compound.contains("components", Tag.TAG_COMPOUND)) {
                    compound.put("components", new CompoundTag());
                }
                addFrequency(device, path, compound.getCompound("components"),
                        "create_afn:frequency", id.endsWith("auth_frequency_board"), true);
                if (id.endsWith("auth_frequency_board")) authenticationBoards++;
                addAliases(device, path, compound.getCompound("components")
                        .getList("create_afn:aliases", Tag.TAG_COMPOUND), id.endsWith("auth_frequency_board"));
            }
            // An installed slot counts when it has a frequency or an auth key; its auth flag marks
            // the entry and adds to the auth count.
            if (compound.contains("installed", Tag.TAG_BYTE) && compound.getBoolean("installed")
                    && (compound.contains("frequency") || compound.contains("auth"))) {
                addFrequency(device, path, compound, "frequency", compound.getBoolean("auth"), true);
                if (compound.getBoolean("auth")) authenticationBoards++;
                addAliases(device, path, compound.getList("aliases", Tag.TAG_COMPOUND),
                        compound.getBoolean("auth"));
            }
            // List elements keep their parent's path (see below), so a compound inside a
            // "channels" list has a path ending in ".channels". Channels holding board compounds
            // are skipped here because their boards are indexed as boards.
            if (path.endsWith(".channels") && compound.contains("name", Tag.TAG_STRING)
                    && (compound.contains("primary_frequency", Tag.TAG_STRING)
                    || compound.contains("secondary_frequency", Tag.TAG_STRING))
                    && !compound.contains("frequency_boards", Tag.TAG_COMPOUND)) {
                addFrequency(device, compound.getString("name") + " · 主频",
                        compound, "primary_frequency", false);
                // An auth-mode secondary is not listed as an editable frequency.
                if (!compound.getString("secondary_mode").equals("auth")) {
                    addFrequency(device, compound.getString("name") + " · 副频",
                            compound, "secondary_frequency", false);
                }
            }
            for (String key : List.copyOf(compound.getAllKeys())) {
                // Skips top-level roots covered by patch entries, and a portable terminal's own
                // first and second slots when it has channels, so they are not indexed alongside
                // the channel entries.
                if ((depth == 0 && device.supplementalRoots().contains(key))
                        || path.endsWith(".create_afn:portable_terminal_data")
                        && (key.equals("first") || key.equals("second"))
                        && !BlueprintPortableTerminals.channels(compound).isEmpty()) {
                    continue;
                }
                Tag value = compound.get(key);
                if (value instanceof CompoundTag || value instanceof ListTag) {
                    index(device, value, path + "." + key, depth + 1);
                }
            }
        } else if (tag instanceof ListTag list) {
            for (int index = 0; index < list.size(); index++) {
                // Unlike collectGroups, list elements do not add an index to the path.
                index(device, list.get(index), path, depth + 1);
            }
        }
    }

    private void addFrequency(Device device, String label, CompoundTag tag,
                              String field, boolean authenticated) {
        addFrequency(device, label, tag, field, authenticated, false);
    }

    /**
     * Throws at the entry limit or when the stored value is already longer than 128 characters, so
     * a loaded document never holds a value that edit would refuse for length.
     */
    private void addFrequency(Device device, String label, CompoundTag tag,
                              String field, boolean authenticated, boolean boardManaged) {
        if (frequencies.size() >= BlueprintConfig.maxEntries()) {
            throw new IllegalArgumentException(BlueprintText.message("error.too_many_blueprint_frequencies"));
        }
        if (tag.getString(field).length() > 128) {
            throw new IllegalArgumentException(BlueprintText.message("error.blueprint_contains_an_overlong_frequency"));
        }
        frequencies.add(new Frequency(frequencies.size(), device.key, label,
                authenticated, boardManaged, tag, field));
    }

    private void addAliases(Device device, String label, ListTag aliases, boolean authenticated) {
        // Only the first five aliases are indexed, labelled 1 to 5.
        for (int index = 0; index < Math.min(5, aliases.size()); index++) {
            addFrequency(device, label + " · 别名 " + (index + 1), aliases.getCompound(index),
                    "value", authenticated, true);
        }
    }

    /**
     * True when the tag or anything nested in it has an id starting with create_afn:, a key with
     * that prefix, or a BridgeState or AuthBoard key. Past depth 32 it returns false instead of
     * throwing.
     */
    private static boolean containsAfn(Tag tag, int depth) {
        if (depth > 32) return false;
        if (tag instanceof CompoundTag compound) {
            if (compound.getString("id").startsWith("create_afn:")
                    || compound.contains("BridgeState") || compound.contains("AuthBoard")) {
                return true;
            }
            for (String key : compound.getAllKeys()) {
                if (key.startsWith("create_afn:") || containsAfn(compound.get(key), depth + 1)) {
                    return true;
                }
            }
        } else if (tag instanceof ListTag list) {
            for (Tag entry : list) {
                if (containsAfn(entry, depth + 1)) return true;
            }
        }
        return false;
    }

    private static boolean containsSupportedFrequencyData(String id, CompoundTag tag) {
        if (id == null) return false;
        // A lectern controller counts with any data, and a typewriter only when it has a Keys
        // list; && binds tighter than ||, so the Keys check applies only to the typewriter.
        return BlueprintFrequencyPatches.contains(tag)
                || (id.equals("create:redstone_link")
                && (tag.contains("FrequencyFirst", Tag.TAG_COMPOUND)
                || tag.contains("FrequencyLast", Tag.TAG_COMPOUND)))
                || id.equals("create:lectern_controller")
                || id.equals("simulated:linked_typewriter") && tag.contains("Keys", Tag.TAG_LIST);
    }

    /**
     * A stack tag counts when it has a non-blank id and a count that is absent or positive; e.g.
     * count 0 fails.
     */
    private static boolean isSerializedItemStack(CompoundTag tag) {
        return tag != null
                && !tag.getString("id").isBlank()
                && (!tag.contains("count", Tag.TAG_INT) || tag.getInt("count") > 0);
    }

    private static boolean isFrequencyBoard(CompoundTag tag) {
        String id = tag.getString("id");
        return id.equals("create_afn:frequency_board") || id.equals("create_afn:auth_frequency_board");
    }

    private static boolean wantsLongSignal(CompoundTag config) {
        return BlueprintConfiguration.wantsLongSignal(config);
    }

    /**
     * Reads a position from an {x,y,z} compound, a three-element list or a three-int array;
     * anything else throws.
     */
    private static int[] position(Tag tag) {
        if (tag instanceof CompoundTag compound) {
            return new int[]{compound.getInt("x"), compound.getInt("y"), compound.getInt("z")};
        }
        if (tag instanceof ListTag list && list.size() == 3) {
            return new int[]{list.getInt(0), list.getInt(1), list.getInt(2)};
        }
        if (tag instanceof IntArrayTag array && array.getAsIntArray().length == 3) {
            return array.getAsIntArray();
        }
        throw new IllegalArgumentException(BlueprintText.message("error.invalid_blueprint_block_position"));
    }

    /**
     * Example: (-1, [1,2,3]) gives "create:1,2,3", and (4, [1,2,3]) gives "sable:4:1,2,3"; any
     * negative sub-level uses the first form.
     */
    private static String key(int subLevel, int[] position) {
        return (subLevel < 0 ? "create:" : "sable:" + subLevel + ":")
                + position[0] + "," + position[1] + "," + position[2];
    }

    /**
     * Points at one string field of a live tag. value() reads it fresh each time, and write
     * changes it in place. The index is valid only until the next refresh.
     */
    public static final class Frequency {
        private final int index;
        private final String device;
        private final String label;
        private final boolean authenticated;
        /**
         * Board-managed entries are the only ones bulk replace and prefix/suffix operations touch.
         */
        private final boolean boardManaged;
        private final CompoundTag tag;
        private final String field;

        private Frequency(int index, String device, String label, boolean authenticated,
                          boolean boardManaged, CompoundTag tag, String field) {
            this.index = index;
            this.device = device;
            this.label = label;
            this.authenticated = authenticated;
            this.boardManaged = boardManaged;
            this.tag = tag;
            this.field = field;
        }

        public int index() {
            return index;
        }

        public String device() {
            return device;
        }

        public String label() {
            return label;
        }

        public boolean authenticated() {
            return authenticated;
        }

        public String value() {
            return tag.getString(field);
        }
    }

    /**
     * Views one to two item slots stored in a device tag. kind selects where the slots live: named
     * keys of a compound, terminal slot tags, bridge strings or boards, a whole stack tag, or rows
     * of a shared controller list. Reads and writes go straight to those tags.
     */
    public static final class FrequencyGroup {
        private enum Kind { DIRECT, PORTABLE, BRIDGE, ITEM, CONTROLLER_PAIR }

        private final int index;
        private final String device;
        private final String blockId;
        private final String label;
        private final Kind kind;
        /**
         * For controller pairs this is an unused empty compound; their data lives in
         * controllerData.
         */
        private final CompoundTag owner;
        private final String firstKey;
        private final String secondKey;
        private final int slotCount;
        /**
         * Not final because one direct factory can override the kind's default.
         */
        private boolean acceptsNative;
        private final ListTag controllerData;
        /**
         * The absolute controller slot of side 0, which is twice the button number.
         */
        private final int controllerFirstSlot;
        /**
         * Set only for the selected terminal channel; syncing copies this group's slots into it.
         */
        private CompoundTag portableProjection;

        private FrequencyGroup(int index, String device, String blockId, String label, Kind kind,
                               CompoundTag owner, String firstKey, String secondKey,
                               int slotCount) {
            this(index, device, blockId, label, kind, owner, firstKey, secondKey,
                    slotCount, null, -1);
        }

        private FrequencyGroup(int index, String device, String blockId, String label, Kind kind,
                               CompoundTag owner, String firstKey, String secondKey,
                               int slotCount, ListTag controllerData, int controllerFirstSlot) {
            this.index = index;
            this.device = device;
            this.blockId = blockId;
            this.label = label;
            this.kind = kind;
            this.owner = owner;
            this.firstKey = firstKey;
            this.secondKey = secondKey;
            this.slotCount = slotCount;
            this.controllerData = controllerData;
            this.controllerFirstSlot = controllerFirstSlot;
            // Direct, item and controller groups take non-board stacks by default; portable and
            // bridge groups take only boards.
            this.acceptsNative = kind == Kind.DIRECT || kind == Kind.ITEM
                    || kind == Kind.CONTROLLER_PAIR;
        }

        static FrequencyGroup direct(int index, String device, String blockId, String label,
                                     CompoundTag owner, String first, String second,
                                     int slotCount) {
            return new FrequencyGroup(index, device, blockId, label,
                    Kind.DIRECT, owner, first, second, slotCount);
        }

        static FrequencyGroup direct(int index, String device, String blockId, String label,
                                     CompoundTag owner, String first, String second,
                                     int slotCount, boolean acceptsNative) {
            FrequencyGroup group = direct(index, device, blockId, label,
                    owner, first, second, slotCount);
            group.acceptsNative = acceptsNative;
            return group;
        }

        static FrequencyGroup portable(int index, String device, String blockId, String label,
                                       CompoundTag owner, String first, String second) {
            return new FrequencyGroup(index, device, blockId, label,
                    Kind.PORTABLE, owner, first, second, 2);
        }

        static FrequencyGroup bridge(int index, String device, String blockId, String label,
                                     CompoundTag channel, int slotCount) {
            return new FrequencyGroup(index, device, blockId, label,
                    Kind.BRIDGE, channel, "primary_frequency", "secondary_frequency", slotCount);
        }

        static FrequencyGroup item(int index, String device, String blockId, String label,
                                   CompoundTag stack) {
            return new FrequencyGroup(index, device, blockId, label,
                    Kind.ITEM, stack, null, null, 1);
        }

        static FrequencyGroup controllerPair(int index, String device, String blockId,
                                             String label, ListTag controllerData,
                                             int firstSlot) {
            return new FrequencyGroup(index, device, blockId, label,
                    Kind.CONTROLLER_PAIR, new CompoundTag(), null, null, 2,
                    controllerData, firstSlot);
        }

        public int index() { return index; }
        public String device() { return device; }
        public String blockId() { return blockId; }
        public String label() { return label; }
        public String searchName() {
            // Only bridge channels and portable terminals have a name to search by; other kinds
            // return "".
            return kind == Kind.BRIDGE || kind == Kind.PORTABLE
                    ? owner.getString("name") : "";
        }
        public String searchLocation() {
            // Joins the label, kind and keys with fixed keyword sets per kind, so searches can
            // match by purpose as well as by path.
            String text = label + " " + kind.name() + " "
                    + (firstKey == null ? "" : firstKey) + " "
                    + (secondKey == null ? "" : secondKey);
            if ("StockActivationFirst".equals(firstKey)) text += " 激活 接收 输入";
            if ("AuthBoard".equals(firstKey)) text += " 鉴权 门禁";
            if ("FrequencyFirst".equals(firstKey)) {
                text += " 主频 副频 无线频率";
            }
            if (kind == Kind.BRIDGE) text += " 桥接器 信道";
            if (kind == Kind.PORTABLE) text += " 便携终端 导航台";
            if (kind == Kind.CONTROLLER_PAIR) {
                text += " 遥控器 讲台 按键 主频 副频";
            }
            if ("FirstItem".equals(firstKey)) {
                text += " 打字机 按键 主频 副频";
            }
            return text;
        }
        public int slotCount() { return slotCount; }
        public boolean hasSecond() { return slotCount > 1; }
        /** Whether stacks other than AFN frequency boards can be inserted. */
        public boolean acceptsNative() { return acceptsNative; }

        /**
         * Hashes kind, label, keys and controller slot. The device key and group index are left
         * out, so the value stays the same across loads and its slots can be compared between
         * documents.
         */
        private String editorLocation() {
            CompoundTag source = new CompoundTag();
            source.putString("kind", kind.name());
            source.putString("path", label);
            if (firstKey != null) source.putString("first", firstKey);
            if (secondKey != null) source.putString("second", secondKey);
            if (kind == Kind.CONTROLLER_PAIR) {
                source.putInt("controllerSlot", controllerFirstSlot);
            }
            return BlueprintRuntime.hash(source);
        }

        /**
         * A portable slot is owned when its auth flag is set and its owner UUID matches. Every
         * other kind needs an auth board id on the stored stack, and the owner UUID may sit in
         * components, on the stack, or under "owner". Bridges without board compounds never match.
         */
        private boolean ownedBy(int side, UUID editor) {
            if (kind == Kind.PORTABLE) {
                CompoundTag slot = owner.getCompound(side == 0 ? firstKey : secondKey);
                return slot.getBoolean("auth") && slot.hasUUID("owner")
                        && editor.equals(slot.getUUID("owner"));
            }
            CompoundTag stack;
            if (kind == Kind.ITEM) {
                stack = owner;
            } else if (kind == Kind.CONTROLLER_PAIR) {
                CompoundTag row = controllerRow(controllerFirstSlot + side);
                stack = row == null ? new CompoundTag() : row.getCompound("item");
            } else if (kind == Kind.DIRECT) {
                stack = owner.getCompound(side == 0 ? firstKey : secondKey);
            } else {
                if (kind != Kind.BRIDGE || !hasBridgeBoards()) return false;
                stack = owner.getCompound("frequency_boards")
                        .getCompound(side == 0 ? "primary" : "secondary");
            }
            if (!stack.getString("id").equals("create_afn:auth_frequency_board")) {
                return false;
            }
            CompoundTag components = stack.getCompound("components");
            return components.hasUUID("create_afn:owner")
                    && editor.equals(components.getUUID("create_afn:owner"))
                    || stack.hasUUID("create_afn:owner")
                    && editor.equals(stack.getUUID("create_afn:owner"))
                    || stack.hasUUID("owner")
                    && editor.equals(stack.getUUID("owner"));
        }

        public boolean acceptsStack(ItemStack stack) {
            // Empty and null stacks always pass so a slot can be cleared.
            return stack == null || stack.isEmpty() || acceptsNative || AFNItems.isBoard(stack);
        }

        public ItemStack first(HolderLookup.Provider registries) {
            return stack(0, registries);
        }

        public ItemStack second(HolderLookup.Provider registries) {
            return stack(1, registries);
        }

        /**
         * Returns a one-count copy of the slot's stack, or EMPTY for slots out of range. Bridge
         * channels without boards turn their stored string into a plain board, so callers see a
         * board either way.
         */
        private ItemStack stack(int slot, HolderLookup.Provider registries) {
            if (slot < 0 || slot >= slotCount) return ItemStack.EMPTY;
            if (kind == Kind.BRIDGE) {
                if (hasBridgeBoards()) {
                    return ItemStack.parseOptional(registries, owner.getCompound("frequency_boards")
                            .getCompound(slot == 0 ? "primary" : "secondary")).copyWithCount(1);
                }
                String frequency = owner.getString(slot == 0 ? firstKey : secondKey);
                return ordinary(frequency);
            }
            if (kind == Kind.PORTABLE) {
                Optional<PortableMapTerminalData.Slot> parsed =
                        PortableMapTerminalData.Slot.fromTag(
                                owner.getCompound(slot == 0 ? firstKey : secondKey));
                return parsed.isEmpty() || !parsed.get().present()
                        ? ItemStack.EMPTY
                        : parsed.get().toFrequency().getStack().copyWithCount(1);
            }
            if (kind == Kind.ITEM) {
                return ItemStack.parseOptional(registries, owner).copyWithCount(1);
            }
            if (kind == Kind.CONTROLLER_PAIR) {
                CompoundTag row = controllerRow(controllerFirstSlot + slot);
                return row == null
                        ? ItemStack.EMPTY
                        : ItemStack.parseOptional(registries, row.getCompound("item"))
                                .copyWithCount(1);
            }
            String key = slot == 0 ? firstKey : secondKey;
            return key != null && owner.contains(key, Tag.TAG_COMPOUND)
                    ? ItemStack.parseOptional(registries, owner.getCompound(key)).copyWithCount(1)
                    : ItemStack.EMPTY;
        }

        /**
         * Blank strings give EMPTY; otherwise a plain frequency board with the normalized
         * frequency.
         */
        private static ItemStack ordinary(String frequency) {
            if (frequency == null || frequency.isBlank()) return ItemStack.EMPTY;
            ItemStack result = new ItemStack(AFNItems.FREQUENCY_BOARD.get());
            return BoardData.empty()
                    .withFrequency(FrequencyExpression.normalize(frequency))
                    .applyTo(result);
        }

        /**
         * Stores a one-count copy of the stack, or clears the slot when the stack is empty.
         * Returns false for a slot out of range, a null stack, a stack this group refuses, or a
         * stack that does not save to a compound.
         */
        boolean setStack(int slot, ItemStack stack, HolderLookup.Provider registries) {
            if (slot < 0 || slot >= slotCount || stack == null || !acceptsStack(stack)) {
                return false;
            }
            ItemStack copy = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
            if (kind == Kind.BRIDGE) {
                // The first board edit on a string-only channel turns its current strings into
                // board compounds. The secondary is converted only in manual mode, so the other
                // slot keeps its value.
                if (!hasBridgeBoards()) {
                    CompoundTag boards = new CompoundTag();
                    putLegacyBridgeBoard(boards, "primary", owner.getString(firstKey));
                    if (owner.getString("secondary_mode").equalsIgnoreCase("manual")) {
                        putLegacyBridgeBoard(boards, "secondary", owner.getString(secondKey));
                    }
                    owner.put("frequency_boards", boards);
                }
                CompoundTag boards = owner.getCompound("frequency_boards");
                String key = slot == 0 ? "primary" : "secondary";
                if (copy.isEmpty()) boards.remove(key);
                else boards.put(key, copy.saveOptional(registries));
                // Setting the secondary slot also decides secondary_mode: "manual" when the board
                // carries a frequency, "none" when empty or frequency-less.
                if (slot == 1) {
                    owner.putString("secondary_mode", copy.isEmpty()
                            || BoardData.from(copy).frequency().isEmpty() ? "none" : "manual");
                }
                synchronizeBridgeFrequencies();
                return true;
            }
            String key = slot == 0 ? firstKey : secondKey;
            if (kind == Kind.PORTABLE) {
                owner.put(key, PortableMapTerminalData.Slot.fromBoardStack(copy).toTag());
                synchronizeBridgeFrequencies();
                return true;
            }
            if (kind == Kind.ITEM) {
                // The owner compound is reused rather than replaced, so the parent still points at
                // it. Slot and count keys from the old stack are carried over onto the new one.
                // Clearing removes every key, these included.
                Tag slotTag = owner.get("Slot");
                Tag lowerSlotTag = owner.get("slot");
                Tag countTag = owner.get("count");
                Tag legacyCountTag = owner.get("Count");
                for (String existingKey : List.copyOf(owner.getAllKeys())) {
                    owner.remove(existingKey);
                }
                if (!copy.isEmpty()) {
                    Tag saved = copy.saveOptional(registries);
                    if (!(saved instanceof CompoundTag savedCompound)) return false;
                    for (String savedKey : savedCompound.getAllKeys()) {
                        owner.put(savedKey, savedCompound.get(savedKey).copy());
                    }
                    if (slotTag != null) owner.put("Slot", slotTag.copy());
                    if (lowerSlotTag != null) {
                        owner.put("slot", lowerSlotTag.copy());
                    }
                    if (countTag != null) {
                        owner.put("count", countTag.copy());
                    }
                    if (legacyCountTag != null) {
                        owner.put("Count", legacyCountTag.copy());
                    }
                }
                return true;
            }
            if (kind == Kind.CONTROLLER_PAIR) {
                int absoluteSlot = controllerFirstSlot + slot;
                if (copy.isEmpty()) {
                    return setControllerStackTag(absoluteSlot, null);
                }
                Tag saved = copy.saveOptional(registries);
                return saved instanceof CompoundTag compound
                        && setControllerStackTag(absoluteSlot, compound);
            }
            // Portable-style "first"/"second" keys are cleared to an empty compound so the key
            // remains; other keys are removed.
            if (copy.isEmpty() && (key.equals("first") || key.equals("second"))) {
                owner.put(key, new CompoundTag());
            } else if (copy.isEmpty()) {
                owner.remove(key);
            } else {
                owner.put(key, copy.saveOptional(registries));
            }
            return true;
        }

        private boolean hasBridgeBoards() {
            return owner.contains("frequency_boards", Tag.TAG_COMPOUND);
        }

        /**
         * Portable groups copy their slots into the projection when they have one. Bridge groups
         * with boards overwrite both strings from the boards. secondary_mode becomes "manual" or
         * "none" unless the mode is "auth" and no secondary board exists.
         */
        private void synchronizeBridgeFrequencies() {
            if (kind == Kind.PORTABLE) {
                if (portableProjection != null) {
                    BlueprintPortableTerminals.copySlots(owner, portableProjection);
                }
                return;
            }
            if (kind != Kind.BRIDGE || !hasBridgeBoards()) return;
            CompoundTag boards = owner.getCompound("frequency_boards");
            owner.putString(firstKey, bridgeFrequency(boards, "primary"));
            String secondary = bridgeFrequency(boards, "secondary");
            owner.putString(secondKey, secondary);
            boolean retainedCredentialSecondary =
                    !boards.contains("secondary", Tag.TAG_COMPOUND)
                    && owner.getString("secondary_mode").equalsIgnoreCase("auth");
            if (!retainedCredentialSecondary) {
                owner.putString("secondary_mode", secondary.isEmpty() ? "none" : "manual");
            }
        }

        private static String bridgeFrequency(CompoundTag boards, String key) {
            // An absent board reads as "" before normalizing, which clears that string.
            return FrequencyExpression.normalize(boards.getCompound(key)
                    .getCompound("components").getString("create_afn:frequency"));
        }

        private static void putLegacyBridgeBoard(CompoundTag boards, String key, String frequency) {
            // Blank frequencies produce no board, so that slot stays empty.
            if (frequency.isBlank()) return;
            CompoundTag board = new CompoundTag();
            CompoundTag components = new CompoundTag();
            board.putString("id", "create_afn:frequency_board");
            board.putInt("count", 1);
            components.putString("create_afn:frequency", FrequencyExpression.normalize(frequency));
            board.put("components", components);
            boards.put(key, board);
        }


        /**
         * Returns null when no row has this slot, which callers treat as an empty slot.
         */
        private CompoundTag controllerRow(int absoluteSlot) {
            int index = controllerRowIndex(absoluteSlot);
            return index < 0 ? null : controllerData.getCompound(index);
        }

        /**
         * Returns a copy, so changes to it do not reach the controller list.
         */
        CompoundTag controllerStackTag(int absoluteSlot) {
            CompoundTag row = controllerRow(absoluteSlot);
            return row == null || !row.contains("item", Tag.TAG_COMPOUND)
                    ? null : row.getCompound("item").copy();
        }

        /**
         * Slots must be 0 through 11. A null or unusable stack tag removes the row and still
         * returns true. Otherwise an existing row is copied, updated and replaced, keeping its
         * other keys; a new row is inserted in slot order.
         */
        boolean setControllerStackTag(int absoluteSlot, CompoundTag stack) {
            if (absoluteSlot < 0 || absoluteSlot >= 12) return false;
            int index = controllerRowIndex(absoluteSlot);
            if (stack == null || !BlueprintDocument.isSerializedItemStack(stack)) {
                if (index >= 0) controllerData.remove(index);
                return true;
            }
            CompoundTag row = index >= 0
                    ? controllerData.getCompound(index).copy() : new CompoundTag();
            row.putInt("slot", absoluteSlot);
            row.put("item", stack.copy());
            if (index >= 0) controllerData.set(index, row);
            else insertControllerRow(row);
            return true;
        }

        /**
         * A row without a numeric slot is taken to hold the slot equal to its list position; e.g.
         * an unslotted row at position 3 answers slot 3.
         */
        private int controllerRowIndex(int absoluteSlot) {
            for (int index = 0; index < controllerData.size(); index++) {
                CompoundTag row = controllerData.getCompound(index);
                int slot = row.contains("slot", Tag.TAG_ANY_NUMERIC)
                        ? row.getInt("slot") : index;
                if (slot == absoluteSlot) return index;
            }
            return -1;
        }

        /**
         * Inserts before the first row with a larger slot, else appends. Example: rows for slots 0
         * and 4 with a new slot 2 give 0, 2, 4.
         */
        private void insertControllerRow(CompoundTag row) {
            int absoluteSlot = row.getInt("slot");
            for (int index = 0; index < controllerData.size(); index++) {
                CompoundTag current = controllerData.getCompound(index);
                int slot = current.contains("slot", Tag.TAG_ANY_NUMERIC)
                        ? current.getInt("slot") : index;
                if (slot > absoluteSlot) {
                    controllerData.add(index, row);
                    return;
                }
            }
            controllerData.add(row);
        }
    }

    /**
     * config is what the editor changes. nativeConfig, when set, is the block-entity tag that
     * export patches from config. For supported blocks both can be the same compound.
     */
    private static final class Device {
        final String key;
        final int[] pos;
        final int subLevel;
        final String block;
        final CompoundTag config;
        CompoundTag nativeConfig;
        private Set<String> supplementalRoots = Set.of();
        ListTag hidden = new ListTag();
        ListTag longChannels = new ListTag();
        boolean longSignal;

        /**
         * For an unsupported block with patch data, config holds only the extracted patches and
         * nativeConfig keeps the original, unless that original is itself a patch config.
         * Otherwise config is the native tag; extra patches for the block are stored into it,
         * which also makes it nativeConfig.
         */
        Device(String key, int[] pos, int subLevel, String block, CompoundTag config) {
            block = BlueprintConfiguration.canonicalBlockId(block);
            this.key = key;
            this.pos = pos;
            this.subLevel = subLevel;
            this.block = block;
            if (!BlueprintConfiguration.supportedId(block)
                    && BlueprintFrequencyPatches.contains(config)) {
                this.config = BlueprintFrequencyPatches.extract(config);
                this.nativeConfig = BlueprintFrequencyPatches.isPatchConfig(config)
                        ? null : config;
            } else {
                this.config = config;
                this.nativeConfig = null;
                CompoundTag patch = BlueprintConfiguration.additionalFrequencyPatches(block, config);
                if (BlueprintFrequencyPatches.isPatchConfig(patch)) {
                    config.put("AFNFrequencyPatches", patch.get("AFNFrequencyPatches"));
                    this.nativeConfig = config;
                }
            }
        }

        Set<String> supplementalRoots() {
            return supplementalRoots;
        }

        /**
         * Collects the first path key of each patch entry, for supported blocks whose config is a
         * patch config; otherwise the set is empty. Both tree walks skip these keys at the top
         * level.
         */
        void updateSupplementalRoots() {
            if (!BlueprintConfiguration.supportedId(block)
                    || !BlueprintFrequencyPatches.isPatchConfig(config)) {
                supplementalRoots = Set.of();
                return;
            }
            Set<String> roots = new HashSet<>();
            for (Tag tag : BlueprintFrequencyPatches.entries(config)) {
                ListTag path = ((CompoundTag) tag).getList("path", Tag.TAG_COMPOUND);
                if (!path.isEmpty() && path.getCompound(0).contains("key", Tag.TAG_STRING)) {
                    roots.add(path.getCompound(0).getString("key"));
                }
            }
            supplementalRoots = Set.copyOf(roots);
        }
    }
}

/*
 * Reads and writes a dynamic filter's settings, all kept in one CompoundTag under the
 * DYNAMIC_FILTER data component of an ItemStack: rule string lists, two frequency slots, a device
 * and channel identity pair, a status text and quota state. Every write copies the current tag,
 * edits the copy and hands it to store, which drops the component when the tag ends up empty.
 * Quotas live as four index-aligned lists (kind code, reference, limit, amount left) plus an
 * optional total limit and total left; quotaEntries decodes them and writeQuotas encodes them.
 * previewQuota checks a stack against the first matching quota with stock, and consumeQuota
 * repeats that check and then deducts the stack's count.
 */
package com.daltedex.dynamicfilter;

import com.daltedex.AFNDataComponents;
import com.daltedex.AFNItems;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.data.BoardData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class DynamicFilterData {

    public static final String NAMES = "names";
    public static final String ITEMS = "items";
    public static final String TAGS = "tags";
    private static final String LIMIT_KINDS = "limit_kinds";
    private static final String LIMIT_REFS = "limit_refs";
    private static final String LIMIT_MAX = "limit_max";
    private static final String LIMIT_LEFT = "limit_left";
    private static final String LIMIT_TOTAL_MAX = "limit_total_max";
    private static final String LIMIT_TOTAL_LEFT = "limit_total_left";
    private static final String FREQ_FIRST = "freq_first";
    private static final String FREQ_FIRST_CROSS = "freq_first_cross";
    private static final String FREQ_SECOND = "freq_second";
    private static final String FREQ_SECOND_CROSS = "freq_second_cross";
    private static final String DEVICE_ID = "device_id";
    private static final String CHANNEL_ID = "channel_id";
    private static final String STATUS = "status";

    private DynamicFilterData() {}

    /**
     * CompoundTag.copy gives a separate tag, so edits do not reach the stack until store sets it;
     * a missing component yields a fresh empty tag.
     */
    private static CompoundTag copyTag(ItemStack stack) {
        CompoundTag current = stack.get(AFNDataComponents.DYNAMIC_FILTER);
        return current == null ? new CompoundTag() : current.copy();
    }

    /**
     * Removing the last key therefore leaves the stack with no DYNAMIC_FILTER component at all,
     * which every reader treats the same as an empty tag.
     */
    private static void store(ItemStack stack, CompoundTag tag) {
        if (tag.isEmpty()) stack.remove(AFNDataComponents.DYNAMIC_FILTER);
        else stack.set(AFNDataComponents.DYNAMIC_FILTER, tag);
    }

    /**
     * Collects at most max non-blank strings, and blanks are skipped without counting toward max.
     * For example, stored ["a", "", "b", "c"] with max 2 gives ["a", "b"]. A missing component or
     * key gives an empty list, and the result is unmodifiable.
     */
    public static List<String> list(ItemStack stack, String key, int max) {
        CompoundTag tag = stack.get(AFNDataComponents.DYNAMIC_FILTER);
        if (tag == null || !tag.contains(key, Tag.TAG_LIST)) return List.of();
        ListTag list = tag.getList(key, Tag.TAG_STRING);
        List<String> values = new ArrayList<>(list.size());
        for (int i = 0; i < list.size() && values.size() < max; i++) {
            String value = list.getString(i);
            if (!value.isBlank()) values.add(value);
        }
        return List.copyOf(values);
    }

    /**
     * An empty list deletes the key rather than storing an empty ListTag. Values are written as
     * given, so blanks are only filtered out later by list.
     */
    public static void setList(ItemStack stack, String key, List<String> values) {
        CompoundTag tag = copyTag(stack);
        if (values.isEmpty()) {
            tag.remove(key);
        } else {
            ListTag list = new ListTag();
            for (String value : values) list.add(StringTag.valueOf(value));
            tag.put(key, list);
        }
        store(stack, tag);
    }

    /**
     * Writes all three rule lists in a single copy-and-store round, and each empty list removes
     * its key through putList.
     */
    public static void setLists(ItemStack stack, List<String> names, List<String> items,
                                List<String> tags) {
        CompoundTag tag = copyTag(stack);
        putList(tag, NAMES, names);
        putList(tag, ITEMS, items);
        putList(tag, TAGS, tags);
        store(stack, tag);
    }

    private static void putList(CompoundTag tag, String key, List<String> values) {
        if (values.isEmpty()) {
            tag.remove(key);
            return;
        }
        ListTag list = new ListTag();
        for (String value : values) list.add(StringTag.valueOf(value));
        tag.put(key, list);
    }

    /**
     * Looks only at the first frequency slot.
     */
    public static boolean hasFrequency(ItemStack stack) {
        CompoundTag tag = stack.get(AFNDataComponents.DYNAMIC_FILTER);
        return tag != null && !tag.getString(FREQ_FIRST).isBlank();
    }

    /**
     * Rebuilds frequency board stacks from the stored strings; a missing or blank slot becomes
     * ItemStack.EMPTY, and a missing cross flag reads as false.
     */
    public static ChannelFrequencyPair frequencies(ItemStack stack) {
        CompoundTag tag = stack.get(AFNDataComponents.DYNAMIC_FILTER);
        if (tag == null) return ChannelFrequencyPair.empty();
        return ChannelFrequencyPair.of(
                board(tag.getString(FREQ_FIRST), tag.getBoolean(FREQ_FIRST_CROSS)),
                board(tag.getString(FREQ_SECOND), tag.getBoolean(FREQ_SECOND_CROSS)));
    }

    private static ItemStack board(String frequency, boolean crossLayer) {
        if (frequency == null || frequency.isBlank()) return ItemStack.EMPTY;
        ItemStack board = new ItemStack(AFNItems.FREQUENCY_BOARD.get());
        board.set(AFNDataComponents.FREQUENCY, frequency);
        board.set(AFNDataComponents.CROSS_LAYER, crossLayer);
        return board;
    }

    /**
     * Index 0 selects the first slot and any other index selects the second. A null or empty board
     * clears both the frequency and its cross-layer flag for that slot; otherwise both values are
     * taken from BoardData.from.
     */
    public static void setFrequency(ItemStack filter, int index, ItemStack board) {
        CompoundTag tag = copyTag(filter);
        String key = index == 0 ? FREQ_FIRST : FREQ_SECOND;
        String crossKey = index == 0 ? FREQ_FIRST_CROSS : FREQ_SECOND_CROSS;
        if (board == null || board.isEmpty()) {
            tag.remove(key);
            tag.remove(crossKey);
        } else {
            BoardData data = BoardData.from(board);
            tag.putString(key, data.frequency());
            tag.putBoolean(crossKey, data.crossLayer());
        }
        store(filter, tag);
    }

    /**
     * Worked cases: "A" and "B" give "A / B"; only one set gives that one; a blank first slot
     * returns the second as stored, which may itself be blank.
     */
    public static String frequencyDescription(ItemStack stack) {
        CompoundTag tag = stack.get(AFNDataComponents.DYNAMIC_FILTER);
        if (tag == null) return "";
        String first = tag.getString(FREQ_FIRST);
        String second = tag.getString(FREQ_SECOND);
        if (first.isBlank()) return second;
        if (second.isBlank()) return first;
        return first + " / " + second;
    }

    /**
     * Reading can write: if either UUID is missing, malformed or all-zero bits, a new random pair
     * replaces both and is stored on the filter, so later calls return that same pair.
     */
    public static ChannelIdentity identity(ItemStack filter) {
        CompoundTag tag = filter.get(AFNDataComponents.DYNAMIC_FILTER);
        UUID stored = tag == null ? null : parseUuid(tag.getString(DEVICE_ID));
        UUID channel = tag == null ? null : parseUuid(tag.getString(CHANNEL_ID));
        if (stored != null && channel != null) return new ChannelIdentity(stored, channel);
        ChannelIdentity fresh = ChannelIdentity.random();
        CompoundTag updated = copyTag(filter);
        updated.putString(DEVICE_ID, fresh.deviceId().toString());
        updated.putString(CHANNEL_ID, fresh.channelId().toString());
        store(filter, updated);
        return fresh;
    }

    /**
     * Returns null for blank text, text UUID.fromString rejects, or a UUID whose bits are all
     * zero, so each of these counts as unset.
     */
    private static UUID parseUuid(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            UUID uuid = UUID.fromString(value);
            return uuid.getMostSignificantBits() == 0L && uuid.getLeastSignificantBits() == 0L ? null : uuid;
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public static String status(ItemStack stack) {
        CompoundTag tag = stack.get(AFNDataComponents.DYNAMIC_FILTER);
        return tag == null ? "" : tag.getString(STATUS);
    }

    /**
     * Null or empty removes the status; anything longer than 128 characters is cut to its first
     * 128. A whitespace-only status is still stored.
     */
    public static void setStatus(ItemStack stack, String status) {
        CompoundTag tag = copyTag(stack);
        if (status == null || status.isEmpty()) tag.remove(STATUS);
        else tag.putString(STATUS, status.length() > 128 ? status.substring(0, 128) : status);
        store(stack, tag);
    }

    /**
     * One decoded quota with its configured limit and the amount of that limit still unused.
     */
    public record QuotaLeft(DynamicFilterRules.QuotaKind kind, String ref, int limit, int left) {}

    public static boolean hasQuotas(ItemStack stack) {
        return hasQuotas(quotaTag(stack));
    }

    /**
     * Only checks that the reference list exists and is non-empty, so quotaEntries can still
     * return nothing when every entry has an invalid kind or limit.
     */
    public static boolean hasQuotas(CompoundTag tag) {
        return tag != null && tag.contains(LIMIT_REFS, Tag.TAG_LIST)
                && !tag.getList(LIMIT_REFS, Tag.TAG_STRING).isEmpty();
    }

    public static List<DynamicFilterRules.Quota> quotas(ItemStack stack) {
        return quotas(quotaTag(stack));
    }

    /**
     * Same entries and order as quotaEntries, with the remaining amounts dropped.
     */
    public static List<DynamicFilterRules.Quota> quotas(CompoundTag tag) {
        List<QuotaLeft> entries = quotaEntries(tag);
        List<DynamicFilterRules.Quota> out = new ArrayList<>(entries.size());
        for (QuotaLeft entry : entries) out.add(new DynamicFilterRules.Quota(entry.kind(), entry.ref(), entry.limit()));
        return List.copyOf(out);
    }

    public static List<QuotaLeft> quotaEntries(ItemStack stack) {
        return quotaEntries(quotaTag(stack));
    }

    /**
     * Reads index by index up to the shortest of the four lists and at most 32 entries. An unknown
     * kind code, blank reference or limit below 1 skips the entry, and a negative left is raised
     * to 0. Example: kinds [0, 5, 1], refs ["a", "b", "c"], maxes [4, 4, 0] keep only index 0.
     */
    public static List<QuotaLeft> quotaEntries(CompoundTag tag) {
        if (tag == null) return List.of();
        ListTag kinds = tag.getList(LIMIT_KINDS, Tag.TAG_INT);
        ListTag refs = tag.getList(LIMIT_REFS, Tag.TAG_STRING);
        ListTag maxes = tag.getList(LIMIT_MAX, Tag.TAG_INT);
        ListTag lefts = tag.getList(LIMIT_LEFT, Tag.TAG_INT);
        int size = Math.min(Math.min(kinds.size(), refs.size()), Math.min(maxes.size(), lefts.size()));
        size = Math.min(size, 32);
        List<QuotaLeft> entries = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Codes 0 to 3 must match the mapping in writeQuotas.
            DynamicFilterRules.QuotaKind kind = switch (kinds.getInt(i)) {
                case 0 -> DynamicFilterRules.QuotaKind.ITEM;
                case 1 -> DynamicFilterRules.QuotaKind.TAG;
                case 2 -> DynamicFilterRules.QuotaKind.NAME;
                case 3 -> DynamicFilterRules.QuotaKind.ATTRIBUTE;
                default -> null;
            };
            String ref = refs.getString(i);
            int max = maxes.getInt(i);
            if (kind == null || ref.isBlank() || max < 1) continue;
            entries.add(new QuotaLeft(kind, ref, max, Math.max(0, lefts.getInt(i))));
        }
        return order(entries);
    }

    /**
     * Groups ITEM, then TAG, NAME, ATTRIBUTE, keeping stored order within each kind. This order
     * decides which quota counts as the first match in previewQuota and consumeQuota.
     */
    private static List<QuotaLeft> order(List<QuotaLeft> entries) {
        List<QuotaLeft> ordered = new ArrayList<>(entries.size());
        for (DynamicFilterRules.QuotaKind kind : List.of(DynamicFilterRules.QuotaKind.ITEM,
                DynamicFilterRules.QuotaKind.TAG, DynamicFilterRules.QuotaKind.NAME,
                DynamicFilterRules.QuotaKind.ATTRIBUTE)) {
            for (QuotaLeft entry : entries) if (entry.kind() == kind) ordered.add(entry);
        }
        return List.copyOf(ordered);
    }

    /**
     * Largest amount that may be extracted at once: the smallest remaining stock among quotas
     * that still have some, capped by the total left. Unlimited without quotas, zero when all
     * quotas are used up.
     */
    public static int remainingExtractionBudget(ItemStack stack) {
        return remainingExtractionBudget(quotaTag(stack));
    }

    /**
     * Ignores which quota a stack would hit and uses the smallest positive left. Example: lefts 5,
     * 0, 3 with total left 2 give min 3, then 2. All lefts at 0 give 0.
     */
    public static int remainingExtractionBudget(CompoundTag tag) {
        if (!hasQuotas(tag)) return Integer.MAX_VALUE;
        int budget = Integer.MAX_VALUE;
        for (QuotaLeft entry : quotaEntries(tag)) {
            if (entry.left() > 0) budget = Math.min(budget, entry.left());
        }
        if (budget == Integer.MAX_VALUE) return 0;
        // A total limit of -1 means none is set, so the cap applies only when one exists.
        if (totalLimit(tag) >= 0) budget = Math.min(budget, Math.max(0, totalLeft(tag)));
        return Math.max(0, budget);
    }

    public static int totalLimit(ItemStack stack) {
        return totalLimit(quotaTag(stack));
    }

    /**
     * -1 marks an absent total limit; a stored negative value reads as 0.
     */
    public static int totalLimit(CompoundTag tag) {
        return tag != null && tag.contains(LIMIT_TOTAL_MAX) ? Math.max(0, tag.getInt(LIMIT_TOTAL_MAX)) : -1;
    }

    public static int totalLeft(ItemStack stack) {
        return totalLeft(quotaTag(stack));
    }

    /**
     * Same convention as totalLimit: -1 when absent, otherwise at least 0.
     */
    public static int totalLeft(CompoundTag tag) {
        return tag != null && tag.contains(LIMIT_TOTAL_LEFT) ? Math.max(0, tag.getInt(LIMIT_TOTAL_LEFT)) : -1;
    }

    public static void setQuotas(ItemStack stack, List<DynamicFilterRules.Quota> quotas, int totalLimit) {
        CompoundTag tag = copyTag(stack);
        setQuotas(tag, quotas, totalLimit);
        store(stack, tag);
    }

    /**
     * Resets every quota's left to its full limit and the total left to the total limit. Any
     * negative totalLimit becomes -1, which removes both total keys. Quotas are not validated
     * here, so invalid ones are stored but skipped when read back.
     */
    public static void setQuotas(CompoundTag tag, List<DynamicFilterRules.Quota> quotas, int totalLimit) {
        List<QuotaLeft> entries = new ArrayList<>(quotas.size());
        for (DynamicFilterRules.Quota quota : quotas) {
            entries.add(new QuotaLeft(quota.kind(), quota.ref(), quota.limit(), quota.limit()));
        }
        int total = totalLimit < 0 ? -1 : totalLimit;
        writeQuotas(tag, entries, total, total);
    }

    public static void clearQuotas(ItemStack stack) {
        CompoundTag tag = copyTag(stack);
        clearQuotas(tag);
        store(stack, tag);
    }

    /**
     * Removes all four quota lists and both total keys.
     */
    public static void clearQuotas(CompoundTag tag) {
        writeQuotas(tag, List.of(), -1, -1);
    }

    /**
     * Writes the four lists in one loop so they stay the same length and index-aligned. The two
     * total keys are written or removed together, with total left clamped to 0.
     */
    private static void writeQuotas(CompoundTag tag, List<QuotaLeft> entries, int totalLimit,
                                    int totalLeft) {
        if (entries.isEmpty()) {
            tag.remove(LIMIT_KINDS);
            tag.remove(LIMIT_REFS);
            tag.remove(LIMIT_MAX);
            tag.remove(LIMIT_LEFT);
        } else {
            ListTag kinds = new ListTag();
            ListTag refs = new ListTag();
            ListTag maxes = new ListTag();
            ListTag lefts = new ListTag();
            for (QuotaLeft entry : entries) {
                int kind = switch (entry.kind()) {
                    case ITEM -> 0;
                    case TAG -> 1;
                    case NAME -> 2;
                    case ATTRIBUTE -> 3;
                };
                kinds.add(IntTag.valueOf(kind));
                refs.add(StringTag.valueOf(entry.ref()));
                maxes.add(IntTag.valueOf(entry.limit()));
                lefts.add(IntTag.valueOf(entry.left()));
            }
            tag.put(LIMIT_KINDS, kinds);
            tag.put(LIMIT_REFS, refs);
            tag.put(LIMIT_MAX, maxes);
            tag.put(LIMIT_LEFT, lefts);
        }
        if (totalLimit < 0) {
            tag.remove(LIMIT_TOTAL_MAX);
            tag.remove(LIMIT_TOTAL_LEFT);
        } else {
            tag.putInt(LIMIT_TOTAL_MAX, totalLimit);
            tag.putInt(LIMIT_TOTAL_LEFT, Math.max(0, totalLeft));
        }
    }

    /** Can the whole stack's quantity still pass the first matching quota with stock left, and the total? */
    public static boolean previewQuota(ItemStack filter, ItemStack stack) {
        return previewQuota(null, filter, stack);
    }

    public static boolean previewQuota(@Nullable Level level, ItemStack filter, ItemStack stack) {
        return previewQuota(level, quotaTag(filter), stack);
    }

    public static boolean previewQuota(CompoundTag tag, ItemStack stack) {
        return previewQuota(null, tag, stack);
    }

    /**
     * Only the first quota, in kind order, that has stock and matches decides; later quotas are
     * never tried. The whole count must fit: 10 items against 8 left gives false, with no partial
     * pass. When a total is set, the count must also fit the total left. No matching quota with
     * stock, including no quotas at all, gives false.
     */
    public static boolean previewQuota(@Nullable Level level, CompoundTag tag, ItemStack stack) {
        if (stack.isEmpty()) return false;
        int count = stack.getCount();
        int totalLimit = totalLimit(tag);
        int totalLeft = totalLeft(tag);
        for (QuotaLeft entry : quotaEntries(tag)) {
            if (entry.left() <= 0 || !matches(entry, level, stack)) continue;
            if (count > entry.left()) return false;
            return totalLimit < 0 || count <= totalLeft;
        }
        return false;
    }

    /** Consume a whole stack's quantity from its quota and return whether it fit. */
    public static boolean consumeQuota(ItemStack filter, ItemStack stack) {
        return consumeQuota(null, filter, stack);
    }

    /**
     * Charges a copy and stores it only on success, so a rejected stack leaves the filter
     * unchanged.
     */
    public static boolean consumeQuota(@Nullable Level level, ItemStack filter, ItemStack stack) {
        CompoundTag tag = copyTag(filter);
        if (!consumeQuota(level, tag, stack)) return false;
        store(filter, tag);
        return true;
    }

    public static boolean consumeQuota(CompoundTag tag, ItemStack stack) {
        return consumeQuota(null, tag, stack);
    }

    /**
     * Picks the quota the same way as previewQuota, then lowers its left and the total left (when
     * set) by count. Example: quota left 8, total left 20, stack of 5 give 3 and 15. Entries are
     * rewritten in their sorted order.
     */
    public static boolean consumeQuota(@Nullable Level level, CompoundTag tag, ItemStack stack) {
        if (stack.isEmpty()) return false;
        int count = stack.getCount();
        int totalLimit = totalLimit(tag);
        int totalLeft = totalLeft(tag);
        List<QuotaLeft> entries = quotaEntries(tag);
        if (entries.isEmpty()) return false;
        int hit = -1;
        for (int i = 0; i < entries.size(); i++) {
            QuotaLeft entry = entries.get(i);
            if (entry.left() <= 0 || !matches(entry, level, stack)) continue;
            if (count > entry.left() || totalLimit >= 0 && count > totalLeft) return false;
            hit = i;
            break;
        }
        if (hit < 0) return false;
        // quotaEntries returns an unmodifiable list, so a mutable copy is needed before replacing
        // the hit entry.
        List<QuotaLeft> updated = new ArrayList<>(entries);
        QuotaLeft entry = entries.get(hit);
        updated.set(hit, new QuotaLeft(entry.kind(), entry.ref(), entry.limit(), entry.left() - count));
        int updatedTotalLeft = totalLimit < 0 ? -1 : totalLeft - count;
        writeQuotas(tag, updated, totalLimit, updatedTotalLeft);
        return true;
    }

    /**
     * Returns the stack's own tag, not a copy, so it serves only reads; a missing component gives
     * an empty tag, which reads as having no quotas.
     */
    private static CompoundTag quotaTag(ItemStack stack) {
        CompoundTag tag = stack.get(AFNDataComponents.DYNAMIC_FILTER);
        return tag == null ? new CompoundTag() : tag;
    }

    /**
     * Rebuilds a Quota from the entry for DynamicFilterRules.matchesQuota; level is null when
     * reached through the overloads that take none.
     */
    private static boolean matches(QuotaLeft entry, @Nullable Level level, ItemStack stack) {
        return DynamicFilterRules.matchesQuota(new DynamicFilterRules.Quota(entry.kind(), entry.ref(), entry.limit()),
                level, stack);
    }
}

/*
 * Counts how many of each filtered item a container or a logistics network holds, and shapes the
 * result into rows with totals and stack-group counts. fromInventory and fromNetwork sample only
 * the items in a Settings filter. The catalog methods list every item present, and select later
 * picks the filtered rows out of a catalog. All paths build rows through addRow and sum them in
 * totals with saturating addition, so counts stop at Long.MAX_VALUE instead of wrapping.
 * displayName separately resolves readable item names and caches them per ReadoutText context.
 */
package com.daltedex.stock;

import com.daltedex.text.ReadoutText;
import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.content.logistics.packager.InventorySummary;
import com.simibubi.create.content.logistics.packagerLink.LogisticsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.items.IItemHandler;

public final class StockMailboxSampler {
   /**
    * After unwanted characters are dropped, display names are cut to this many code points.
    */
   private static final int MAX_DISPLAY_NAME_CODE_POINTS = 128;

   private record NameCache(ReadoutText.Context context, Map<ResourceLocation, String> values) {
   }

   /**
    * Volatile so that a cache swapped in under the class lock is seen by other threads without
    * locking on every read.
    */
   private static volatile NameCache displayNames;

   private StockMailboxSampler() {
   }

   /**
    * groups is the number of default-size stacks needed to hold count.
    */
   public record Entry(ResourceLocation itemId, long count, long groups) {
   }
   public record Snapshot(List<Entry> items, long total, long groups) {
      /**
       * Copies the rows into an immutable list and raises negative totals to zero.
       */
      public Snapshot {
         items = List.copyOf(items == null ? List.of() : items);
         total = Math.max(0L, total);
         groups = Math.max(0L, groups);
      }
   }

   /**
    * truncated is true when the source had more than MAX_CATALOG_TYPES item types and the list was
    * cut.
    */
   public record Catalog(Snapshot snapshot, boolean truncated) {
      public Catalog {
         snapshot = snapshot == null ? new Snapshot(List.of(), 0L, 0L) : snapshot;
      }
   }

   /**
    * Returns one row per filter item in filter order, including zero rows for items not found.
    * Stacks of items outside the filter are ignored.
    */
   public static Snapshot fromInventory(IItemHandler inventory, StockMailboxData.Settings settings) {
      Map<Item, Long> counts = new HashMap<>();
      List<Item> selected = selectedItems(settings);
      if (selected.isEmpty()) {
         return snapshot(counts, false, selected);
      }
      if (inventory == null) {
         return snapshot(counts, false, selected);
      }
      Set<Item> accepted = Set.copyOf(selected);
      for (int slot = 0; slot < inventory.getSlots(); slot++) {
         ItemStack stack = inventory.getStackInSlot(slot);
         if (stack.isEmpty() || !accepted.contains(stack.getItem())) {
            continue;
         }
         counts.merge(stack.getItem(), (long)stack.getCount(), StockMailboxSampler::saturatingAdd);
      }
      return snapshot(counts, false, selected);
   }

   public static Snapshot fromNetwork(UUID networkId, StockMailboxData.Settings settings) {
      Map<Item, Long> counts = new HashMap<>();
      List<Item> selected = selectedItems(settings);
      if (selected.isEmpty()) {
         return snapshot(counts, false, selected);
      }
      if (networkId == null) {
         return snapshot(counts, false, selected);
      }
      // Reads the network summary once and sums the BigItemStack counts listed under each filter
      // item. An unknown network or missing summary yields zero rows for every filter item.
      InventorySummary summary = LogisticsManager.getSummaryOfNetwork(networkId, false);
      if (summary == null) {
         return snapshot(counts, false, selected);
      }

      Map<Item, List<BigItemStack>> byItem = summary.getItemMap();
      for (Item item : selected) {
         counts.put(item, count(byItem.get(item)));
      }
      return snapshot(counts, false, selected);
   }

   /**
    * Counts every non-empty slot regardless of settings, so select can narrow the result later.
    */
   public static Catalog catalogFromInventory(IItemHandler inventory) {
      Map<Item, Long> counts = new HashMap<>();
      if (inventory != null) {
         for (int slot = 0; slot < inventory.getSlots(); slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if (!stack.isEmpty()) {
               counts.merge(stack.getItem(), (long)stack.getCount(), StockMailboxSampler::saturatingAdd);
            }
         }
      }
      return catalog(counts);
   }

   public static Catalog catalogFromNetwork(UUID networkId) {
      Map<Item, Long> counts = new HashMap<>();
      if (networkId != null) {
         InventorySummary summary = LogisticsManager.getSummaryOfNetwork(networkId, false);
         if (summary != null) {
            for (Map.Entry<Item, List<BigItemStack>> entry : summary.getItemMap().entrySet()) {
               long value = count(entry.getValue());
               if (value > 0) {
                  counts.put(entry.getKey(), value);
               }
            }
         }
      }
      return catalog(counts);
   }

   /**
    * Rows follow the filter order. A filter item absent from the catalog, including one dropped by
    * truncation, appears with count zero.
    */
   public static Snapshot select(Catalog catalog, StockMailboxData.Settings settings) {
      List<Item> selected = selectedItems(settings);
      if (selected.isEmpty()) {
         return new Snapshot(List.of(), 0, 0);
      }
      Map<ResourceLocation, Entry> available = new HashMap<>();
      if (catalog != null) {
         for (Entry entry : catalog.snapshot().items()) {
            available.put(entry.itemId(), entry);
         }
      }
      ArrayList<Entry> rows = new ArrayList<>(selected.size());
      for (Item item : selected) {
         ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
         Entry entry = id == null ? null : available.get(id);
         if (entry == null) {
            addRow(rows, item, 0);
         } else {
            rows.add(entry);
         }
      }
      return totals(rows);
   }

   private static Catalog catalog(Map<Item, Long> counts) {
      ArrayList<Entry> rows = new ArrayList<>(counts.size());
      for (Map.Entry<Item, Long> entry : counts.entrySet()) {
         if (entry.getValue() > 0) {
            addRow(rows, entry.getKey(), entry.getValue());
         }
      }
      // Sorting by id string before truncating makes the kept 512 rows the alphabetically first
      // ones, so the cut is deterministic.
      rows.sort((left, right) -> left.itemId().toString().compareTo(right.itemId().toString()));
      boolean truncated = rows.size() > StockMailboxData.MAX_CATALOG_TYPES;
      if (truncated) {
         rows.subList(StockMailboxData.MAX_CATALOG_TYPES, rows.size()).clear();
      }
      return new Catalog(totals(rows), truncated);
   }

   /**
    * Null lists, null stacks and stacks with non-positive counts add nothing.
    */
   private static long count(List<BigItemStack> stacks) {
      long count = 0L;
      if (stacks == null) {
         return count;
      }
      for (BigItemStack stack : stacks) {
         if (stack != null && stack.count > 0) {
            count = saturatingAdd(count, stack.count);
         }
      }
      return count;
   }

   /**
    * The filter path keeps filter order. The allItems path sorts by id string, because map
    * iteration order is arbitrary.
    */
   private static Snapshot snapshot(Map<Item, Long> counts, boolean allItems, List<Item> selected) {
      ArrayList<Entry> rows = new ArrayList<>(allItems ? counts.size() : selected.size());
      if (!allItems) {
         for (Item item : selected) {
            addRow(rows, item, counts.getOrDefault(item, 0L));
         }
      } else {
         for (Map.Entry<Item, Long> value : counts.entrySet()) {
            addRow(rows, value.getKey(), value.getValue());
         }
         rows.sort((left, right) -> left.itemId().toString().compareTo(right.itemId().toString()));
      }
      return totals(rows);
   }

   private static Snapshot totals(List<Entry> rows) {
      long total = 0L;
      long groups = 0L;
      for (Entry row : rows) {
         total = saturatingAdd(total, row.count());
         groups = saturatingAdd(groups, row.groups());
      }
      return new Snapshot(rows, total, groups);
   }

   /**
    * Groups come from a ceiling division. For example, 130 items with a max stack size of 64 give
    * 2 full stacks plus 1 partial, so 3 groups, and 0 items give 0 groups. The stack size is
    * floored at 1 to avoid dividing by zero, and items without a registry id get no row.
    */
   private static void addRow(List<Entry> rows, Item item, long requestedCount) {
      ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
      if (id == null) {
         return;
      }
      long count = Math.max(0L, requestedCount);
      int stackSize = Math.max(1, item.getDefaultMaxStackSize());
      long groups = count / stackSize + (count % stackSize == 0L ? 0L : 1L);
      rows.add(new Entry(id, count, groups));
   }

   /**
    * The cache is rebuilt whenever ReadoutText.context() returns a different object, so names
    * resolved in one context are never reused in another. The second check inside the lock keeps
    * two threads from each replacing the cache for the same context.
    */
   public static String displayName(ResourceLocation itemId) {
      if (itemId == null) {
         return "";
      }
      ReadoutText.Context context = ReadoutText.context();
      NameCache cache = displayNames;
      if (cache == null || cache.context() != context) {
         synchronized (StockMailboxSampler.class) {
            cache = displayNames;
            if (cache == null || cache.context() != context) {
               cache = new NameCache(context, new ConcurrentHashMap<>());
               displayNames = cache;
            }
         }
      }
      return cache.values().computeIfAbsent(itemId, key -> resolveDisplayName(key, context));
   }

   /**
    * Falls back to the id string in three cases: the id resolves to air but is not air's own id,
    * the name is blank after cleaning, or the lookup throws.
    */
   private static String resolveDisplayName(ResourceLocation itemId, ReadoutText.Context context) {
      String fallback = itemId.toString();
      try {
         var item = BuiltInRegistries.ITEM.get(itemId);
         if (item == null || (item == Items.AIR && !itemId.equals(BuiltInRegistries.ITEM.getKey(Items.AIR)))) {
            return fallback;
         }
         String resolved = cleanDisplayName(context.getString(new ItemStack(item).getHoverName()));
         return resolved.isBlank() ? fallback : resolved;
      } catch (RuntimeException | LinkageError exception) {
         return fallback;
      }
   }

   private static String cleanDisplayName(String value) {
      if (value == null || value.isBlank()) {
         return "";
      }
      StringBuilder clean = new StringBuilder(Math.min(value.length(), MAX_DISPLAY_NAME_CODE_POINTS));
      int accepted = 0;
      // The loop stops after 128 kept code points, so a long name is cut before trimming, and
      // trimming may then shorten it further.
      for (int offset = 0; offset < value.length() && accepted < MAX_DISPLAY_NAME_CODE_POINTS;) {
         int codePoint = value.codePointAt(offset);
         offset += Character.charCount(codePoint);
         int type = Character.getType(codePoint);
         // Drops section-sign formatting codes, control, format and surrogate characters.
         if (codePoint == 167
            || Character.isISOControl(codePoint)
            || type == Character.FORMAT
            || type == Character.SURROGATE) {
            continue;
         }
         clean.appendCodePoint(codePoint);
         accepted++;
      }
      return clean.toString().trim();
   }

   private static List<Item> selectedItems(StockMailboxData.Settings settings) {
      if (settings == null) {
         return List.of();
      }
      return settings.filters().stream().map(ItemStack::getItem).toList();
   }

   /**
    * Only positive overflow is guarded. For example, Long.MAX_VALUE - 5 plus 10 returns
    * Long.MAX_VALUE.
    */
   private static long saturatingAdd(long left, long right) {
      if (right > 0 && left > Long.MAX_VALUE - right) {
         return Long.MAX_VALUE;
      }
      return left + right;
   }

}

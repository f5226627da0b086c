/*
 * Defines the stock mailbox configuration record and its NBT form, keeping filters, interval and
 * enum choices inside fixed limits. Every Settings construction passes through the compact
 * constructor, which normalizes filters, clamps the interval and fills null choices, so any
 * Settings value already meets most of valid's checks. toTag writes filters as item id strings.
 * fromTag and fromPersistedTag both go through decode, which rebuilds a Settings and keeps it only
 * if valid accepts it. fromPersistedTag differs only in switching an over-long array configuration
 * to JSON instead of rejecting it.
 */
package com.daltedex.stock;

import com.daltedex.mailbox.SignalActivationSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class StockMailboxData {
   /**
    * Upper bound on distinct filter items, enforced by normalizeFilters, valid and decode.
    */
   public static final int MAX_FILTER_TYPES = 256;
   /**
    * Interval bounds in ticks; the Settings constructor clamps every interval into this range.
    */
   public static final int MAX_INTERVAL_TICKS = 72_000;
   public static final int MIN_INTERVAL_TICKS = 20;

   /**
    * Row cap that StockMailboxSampler applies when cataloguing every item in a source.
    */
   public static final int MAX_CATALOG_TYPES = 512;

   private StockMailboxData() {
   }

   /**
    * The array format is capped at 128 filters unless allItems is set. For example, 200 filters
    * with ARRAY fail, while the same 200 filters with JSON pass.
    */
   public static boolean valid(Settings settings) {
      return settings != null
         && settings.filters().size() <= 256
         && settings.intervalTicks() >= 20
         && settings.intervalTicks() <= 72_000
         && settings.outputFormat() != null
         && (settings.allItems() || settings.outputFormat() != OutputFormat.ARRAY || settings.filters().size() <= 128);
   }

   /**
    * Compares every setting field. Filters match by item and position only, so the same items in a
    * different order count as different settings.
    */
   public static boolean equivalent(Settings left, Settings right) {
      if (left == right) {
         return true;
      }
      if (left == null || right == null
         || left.allItems() != right.allItems()
         || left.periodicEnabled() != right.periodicEnabled()
         || left.intervalTicks() != right.intervalTicks()
         || left.outputFormat() != right.outputFormat()
         || left.displayNames() != right.displayNames()
         || left.groups() != right.groups()
         || left.sourceMode() != right.sourceMode()
         || !left.activation().equals(right.activation())) {
         return false;
      }

      List<ItemStack> a = left.filters();
      List<ItemStack> b = right.filters();
      if (a.size() != b.size()) {
         return false;
      }
      for (int index = 0; index < a.size(); index++) {
         if (a.get(index).getItem() != b.get(index).getItem()) {
            return false;
         }
      }
      return true;
   }

   /**
    * A null argument is written as the default settings. Filters are stored as registry id
    * strings, one per item, with air left out.
    */
   public static CompoundTag toTag(Settings settings) {
      Settings safe = settings == null ? Settings.defaults() : settings;
      CompoundTag tag = new CompoundTag();
      tag.putBoolean("all_items", false);
      tag.putBoolean("periodic", safe.periodicEnabled());
      tag.putInt("interval", safe.intervalTicks());
      tag.putString("format", safe.outputFormat().name());
      tag.putBoolean("display_names", safe.displayNames());
      tag.putBoolean("groups", safe.groups());
      tag.putString("source_mode", safe.sourceMode().name());
      tag.put("activation", safe.activation().toTag());
      ListTag filters = new ListTag();
      for (ItemStack stack : safe.filters()) {
         ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
         if (id != null && stack.getItem() != Items.AIR) {
            filters.add(StringTag.valueOf(id.toString()));
         }
      }
      tag.put("filters", filters);
      return tag;
   }

   public static Optional<Settings> fromTag(CompoundTag tag) {
      return decode(tag, false);
   }

   public static Optional<Settings> fromPersistedTag(CompoundTag tag) {
      return decode(tag, true);
   }

   /**
    * An encoded list over 256 entries or a malformed activation compound makes the whole tag
    * decode to empty rather than partially loading.
    */
   private static Optional<Settings> decode(CompoundTag tag, boolean migrateLegacyArray) {
      if (tag == null) {
         return Optional.empty();
      }
      ListTag encoded = tag.getList("filters", Tag.TAG_STRING);
      if (encoded.size() > 256) {
         return Optional.empty();
      }
      List<ItemStack> filters = new ArrayList<>(encoded.size());
      // Ids that fail to parse or resolve to air are skipped silently, so unknown items shrink the
      // filter list instead of failing the decode.
      for (int index = 0; index < encoded.size(); index++) {
         ResourceLocation id = ResourceLocation.tryParse(encoded.getString(index));
         if (id == null) {
            continue;
         }
         var item = BuiltInRegistries.ITEM.get(id);
         if (item != Items.AIR) {
            filters.add(new ItemStack(item));
         }
      }
      boolean allItems = false;
      OutputFormat format = OutputFormat.parse(tag.getString("format"));
      // Saved array settings with too many filters for the array format switch to JSON.
      if (migrateLegacyArray && !allItems && format == OutputFormat.ARRAY && filters.size() > 128) {
         format = OutputFormat.JSON;
      }
      SignalActivationSettings activation;
      try {
         activation = SignalActivationSettings.fromTag(tag.getCompound("activation"));
      } catch (IllegalArgumentException malformed) {
         return Optional.empty();
      }
      // A missing interval defaults to the minimum. Unknown format or source names fall back
      // through the parse methods to ARRAY and AUTO.
      Settings decoded = new Settings(
         allItems, filters,
         tag.getBoolean("periodic"),
         tag.contains("interval", Tag.TAG_INT) ? tag.getInt("interval") : MIN_INTERVAL_TICKS,
         format,
         tag.getBoolean("display_names"),
         tag.getBoolean("groups"),
         SourceMode.parse(tag.getString("source_mode")),
         activation
      );
      return valid(decoded) ? Optional.of(decoded) : Optional.empty();
   }

   /**
    * Keeps the first occurrence of each item, in request order, as a fresh single-count stack.
    * Null, empty and air stacks are skipped, and the list stops at 256 entries and is returned
    * immutable. For example, stone, dirt, stone becomes stone, dirt.
    */
   private static List<ItemStack> normalizeFilters(List<ItemStack> requested) {
      if (requested == null || requested.isEmpty()) {
         return List.of();
      }
      ArrayList<ItemStack> result = new ArrayList<>(Math.min(requested.size(), 256));
      Set<Item> seen = new HashSet<>();
      for (ItemStack stack : requested) {
         if (result.size() >= 256) {
            break;
         }
         if (stack == null || stack.isEmpty() || stack.getItem() == Items.AIR || !seen.add(stack.getItem())) {
            continue;
         }
         result.add(new ItemStack(stack.getItem()));
      }
      return List.copyOf(result);
   }

   public enum OutputFormat {
      ARRAY,
      JSON,
      MAP;

      /**
       * Matches case-insensitively; a null or unrecognized name yields ARRAY.
       */
      public static OutputFormat parse(String name) {
         if (name != null) {
            for (OutputFormat value : values()) {
               if (value.name().equalsIgnoreCase(name)) {
                  return value;
               }
            }
         }
         return ARRAY;
      }
   }

   public enum SourceMode {
      AUTO,
      NETWORK,
      CONTAINER,
      NONE;

      /**
       * Same lookup as OutputFormat.parse, with AUTO as the fallback.
       */
      public static SourceMode parse(String name) {
         if (name != null) {
            for (SourceMode value : values()) {
               if (value.name().equalsIgnoreCase(name)) {
                  return value;
               }
            }
         }
         return AUTO;
      }
   }

   public record Settings(
      boolean allItems,
      List<ItemStack> filters,
      boolean periodicEnabled,
      int intervalTicks,
      OutputFormat outputFormat,
      boolean displayNames,
      boolean groups,
      SourceMode sourceMode,
      SignalActivationSettings activation
   ) {
      /**
       * allItems is always stored as false, whatever value is passed in. The clamp turns an
       * interval of 5 into 20 and 100000 into 72000.
       */
      public Settings {
         allItems = false;
         filters = StockMailboxData.normalizeFilters(filters);
         intervalTicks = Math.clamp(intervalTicks, MIN_INTERVAL_TICKS, MAX_INTERVAL_TICKS);
         outputFormat = outputFormat == null ? OutputFormat.ARRAY : outputFormat;
         sourceMode = sourceMode == null ? SourceMode.AUTO : sourceMode;
         activation = activation == null ? SignalActivationSettings.DEFAULT : activation;
      }

      public Settings(boolean allItems, List<ItemStack> filters, boolean periodicEnabled, int intervalTicks, OutputFormat outputFormat) {
         this(allItems, filters, periodicEnabled, intervalTicks, outputFormat, false, false, SourceMode.AUTO);
      }

      public Settings(boolean allItems, List<ItemStack> filters, boolean periodicEnabled, int intervalTicks, OutputFormat outputFormat,
                      boolean displayNames, boolean groups) {
         this(allItems, filters, periodicEnabled, intervalTicks, outputFormat, displayNames, groups, SourceMode.AUTO);
      }

      public Settings(boolean allItems, List<ItemStack> filters, boolean periodicEnabled, int intervalTicks, OutputFormat outputFormat,
                      boolean displayNames, boolean groups, SourceMode sourceMode) {
         this(allItems, filters, periodicEnabled, intervalTicks, outputFormat, displayNames, groups, sourceMode,
            SignalActivationSettings.DEFAULT);
      }

      /**
       * Goes through the canonical constructor, so normalization runs again on the copied values.
       */
      public Settings withActivation(SignalActivationSettings value) {
         return new Settings(allItems, filters, periodicEnabled, intervalTicks, outputFormat, displayNames, groups, sourceMode, value);
      }

      /**
       * Returns copies of the stored stacks, so changing a returned stack does not change the
       * record's filters.
       */
      @Override
      public List<ItemStack> filters() {
         return this.filters.stream().map(ItemStack::copy).toList();
      }

      /**
       * Empty filters, periodic sampling off, minimum interval, array output, automatic source and
       * default activation.
       */
      public static Settings defaults() {
         return new Settings(false, List.of(), false, MIN_INTERVAL_TICKS, OutputFormat.ARRAY, false, false, SourceMode.AUTO);
      }
   }
}

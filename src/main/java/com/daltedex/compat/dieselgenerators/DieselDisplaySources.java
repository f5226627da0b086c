/*
 * Registers one Create display source per DieselReading in the create_afn namespace and attaches
 * them to Diesel Generators block-entity types, so display links can show those values. READINGS
 * is filled while the class initialises, so every source is queued on SOURCES before register
 * hands the deferred register to the mod bus. attach must run after registries are populated,
 * because it resolves block-entity types by id and calls get() on the holders. The registered flag
 * gates attach, and ATTACHED records the kinds already handled. Each Source reads its value
 * through DieselReadout and shows it as one line of raw text.
 */
package com.daltedex.compat.dieselgenerators;

import com.daltedex.mailbox.display.MailboxRawDisplaySource;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.registry.CreateRegistries;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class DieselDisplaySources {
  public static final String MOD_ID = "createdieselgenerators";
  /**
   * Source ids come from DieselReading.id(), so ENGINE_SPEED registers as
   * create_afn:diesel_engine_speed.
   */
  private static final DeferredRegister<DisplaySource> SOURCES =
      DeferredRegister.create(CreateRegistries.DISPLAY_SOURCE, "create_afn");
  /**
   * Built eagerly during class initialisation, so every reading is queued before register runs;
   * the result is an immutable copy keyed by reading.
   */
  private static final Map<DieselReading, DeferredHolder<DisplaySource, Source>> READINGS =
      sources();
  private static final Set<DieselReadout.Kind> ATTACHED =
      new HashSet<>();
  /**
   * Set only after the deferred register has been added to the bus; attach does nothing until
   * then, since the holders would never be filled.
   */
  private static boolean registered;

  private DieselDisplaySources() {}

  private static Map<DieselReading, DeferredHolder<DisplaySource, Source>> sources() {
    Map<DieselReading, DeferredHolder<DisplaySource, Source>> sources =
        new EnumMap<>(DieselReading.class);
    for (DieselReading reading : DieselReading.values()) {
      sources.put(
          reading,
          SOURCES.register(reading.id(), () -> new Source(reading)));
    }
    return Map.copyOf(sources);
  }

  public static void register(IEventBus modBus) {
    // Only register the sources when Diesel Generators is loaded.
    ModList mods = ModList.get();
    // Repeat calls return early, so the deferred register joins the bus at most once; a missing
    // mod list is treated like the mod being absent.
    if (registered || mods == null || !mods.isLoaded(MOD_ID)) {
      return;
    }
    SOURCES.register(modBus);
    registered = true;
  }

  public static void attach() {
    // Idempotent: attaches every block-entity kind that is registered and
    // not attached yet, so it can safely be called again later.
    if (!registered) {
      return;
    }
    for (DieselReadout.Kind kind : DieselReadout.Kind.values()) {
      if (ATTACHED.contains(kind)) {
        continue;
      }
      // Resolves createdieselgenerators:<typeId>; a type that is not registered is skipped without
      // marking the kind, so a later call retries it.
      BlockEntityType<?> type =
          BuiltInRegistries.BLOCK_ENTITY_TYPE
              .getOptional(
                  ResourceLocation.fromNamespaceAndPath(
                      MOD_ID, kind.typeId))
              .orElse(null);
      if (type == null) {
        continue;
      }
      // Every reading the kind supports is offered on it.
      for (DieselReading reading : DieselReading.values()) {
        if (kind.supports(reading)) {
          DisplaySource.BY_BLOCK_ENTITY.add(
              type, READINGS.get(reading).get());
        }
      }
      // A kind is marked only after all its readings have been added, which keeps repeat calls
      // from adding the same source to a type twice.
      ATTACHED.add(kind);
    }
  }

  private static final class Source extends DisplaySource
      implements MailboxRawDisplaySource {
    private final DieselReading reading;

    private Source(DieselReading reading) {
      this.reading = reading;
    }

    @Override
    public String readRaw(DisplayLinkContext context) {
      try {
        if (context == null || !(context.level() instanceof ServerLevel level)) {
          return "";
        }
        // Never read (and thereby load) a chunk that is not loaded.
        BlockPos pos = context.getSourcePos();
        // Shifting block coordinates right by 4 gives chunk coordinates, for example x = 35 gives
        // chunk 2 and x = -1 gives chunk -1.
        if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
          return "";
        }
        return DieselReadout.read(level.getBlockEntity(pos), reading);
      } catch (RuntimeException | LinkageError failure) {
        return "";
      }
    }

    @Override
    public List<MutableComponent> provideText(
        DisplayLinkContext context, DisplayTargetStats stats) {
      // Always exactly one line, which is empty when the reading is unavailable.
      return List.of(Component.literal(readRaw(context)));
    }

    @Override
    public Component getName() {
      return Component.translatable(reading.translationKey());
    }

    @Override
    public int getPassiveRefreshTicks() {
      // The source is re-read every 20 ticks.
      return 20;
    }
  }
}

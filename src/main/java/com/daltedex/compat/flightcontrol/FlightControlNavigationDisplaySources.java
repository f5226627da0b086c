/*
 * Defines four Create display sources under the create_afn namespace, one per Kind, and each reads
 * one navigation value from a Flight Control navigation terminal as a plain string. register hands
 * the deferred register to the mod bus, and attach later binds all four sources to the terminal's
 * block entity type. attach does this only once, and only after
 * FlightControlNavigationReadout.resolve succeeds. When a display link reads a source, readRaw
 * finds the block entity at the link's source position on the server and delegates to the matching
 * readout method. provideText wraps that string as a single line of text.
 */
package com.daltedex.compat.flightcontrol;

import com.daltedex.mailbox.display.MailboxRawDisplaySource;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.registry.CreateRegistries;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Read-only display sources for the Flight Control navigation terminal. */
public final class FlightControlNavigationDisplaySources {
  /**
   * Entries are bound to Create's display source registry; the holders below can only be resolved
   * after this register is on the mod bus and registration has run.
   */
  private static final DeferredRegister<DisplaySource> SOURCES =
      DeferredRegister.create(CreateRegistries.DISPLAY_SOURCE,
          "create_afn");
  private static final DeferredHolder<DisplaySource, NavigationSource>
      WAYPOINT = SOURCES.register("flight_navigation_waypoint",
          () -> new NavigationSource(Kind.WAYPOINT));
  private static final DeferredHolder<DisplaySource, NavigationSource>
      TARGET = SOURCES.register("flight_navigation_target",
          () -> new NavigationSource(Kind.TARGET));
  private static final DeferredHolder<DisplaySource, NavigationSource>
      PROGRESS = SOURCES.register("flight_navigation_progress",
          () -> new NavigationSource(Kind.PROGRESS));
  private static final DeferredHolder<DisplaySource, NavigationSource>
      PATHS = SOURCES.register("flight_navigation_paths",
          () -> new NavigationSource(Kind.PATHS));
  /**
   * Both flags turn repeated calls into no-ops, so the register is added to the bus once and the
   * sources are attached once.
   */
  private static boolean registered;
  private static boolean attached;

  private enum Kind { WAYPOINT, TARGET, PROGRESS, PATHS }

  private FlightControlNavigationDisplaySources() {}

  public static void register(IEventBus modBus) {
    if (registered) {
      return;
    }
    SOURCES.register(modBus);
    registered = true;
  }

  public static void attach(BlockEntityType<?> type) {
    // resolve caches its outcome, so if the first resolution fails, attached stays false and every
    // later attach also returns here.
    if (attached || !FlightControlNavigationReadout.resolve()) {
      return;
    }
    // Calling get() on each holder requires the registration from register(modBus) to have
    // completed.
    DisplaySource.BY_BLOCK_ENTITY.add(type, WAYPOINT.get());
    DisplaySource.BY_BLOCK_ENTITY.add(type, TARGET.get());
    DisplaySource.BY_BLOCK_ENTITY.add(type, PROGRESS.get());
    DisplaySource.BY_BLOCK_ENTITY.add(type, PATHS.get());
    attached = true;
  }

  private static final class NavigationSource extends DisplaySource
      implements MailboxRawDisplaySource {
    private final Kind kind;

    private NavigationSource(Kind kind) {
      this.kind = kind;
    }

    @Override
    public String readRaw(DisplayLinkContext context) {
      try {
        // A null context or a client-side level gives an empty reading; telemetry is read only
        // from a ServerLevel.
        if (context == null
            || !(context.level() instanceof ServerLevel level)) {
          return "";
        }
        BlockPos sourcePosition = context.getSourcePos();
        // Block coordinates shift right by 4 to chunk coordinates, e.g. x = 37 gives chunk 2 and x
        // = -1 gives chunk -1, because the arithmetic shift rounds toward negative infinity.
        if (!level.hasChunk(sourcePosition.getX() >> 4,
            sourcePosition.getZ() >> 4)) {
          return ""; // Skip unloaded chunks rather than loading them.
        }
        BlockEntity source = level.getBlockEntity(context.getSourcePos());
        // The switch covers every Kind, so each source maps to exactly one readout method.
        return switch (kind) {
          case WAYPOINT -> FlightControlNavigationReadout.waypoint(source);
          case TARGET -> FlightControlNavigationReadout.target(source);
          case PROGRESS -> FlightControlNavigationReadout.progress(source);
          case PATHS -> FlightControlNavigationReadout.paths(source);
        };
      } catch (RuntimeException | LinkageError unavailable) {
        // A runtime error or a class-linkage failure inside the readout becomes an empty reading
        // instead of propagating into the display link.
        return "";
      }
    }

    public List<MutableComponent> provideText(
        DisplayLinkContext context, DisplayTargetStats stats) {
      // There is always exactly one line, and it is empty when readRaw returns an empty string.
      return List.of(Component.literal(readRaw(context)));
    }

    @Override
    public int getPassiveRefreshTicks() {
      // The link refreshes every 20 ticks, which is once per second at the standard tick rate.
      return 20;
    }
  }
}

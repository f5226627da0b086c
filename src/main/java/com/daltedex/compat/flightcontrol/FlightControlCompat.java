/*
 * Enables an optional integration only when a mod with id create_flight_control is loaded at
 * version 0.8.3 or newer. Each public entry point checks isAvailable again before touching any
 * adapter or display-source class. register wires the motion and display adapters. The navigation
 * display sources take two calls in order: registerNavigationDisplaySources adds their deferred
 * register to the mod bus, and attachNavigationDisplaySources runs later, once registries are
 * populated, because it reads the registered entries.
 */
package com.daltedex.compat.flightcontrol;

import com.daltedex.compat.flightcontrol.machineconfig.FlightControlDisplayAdapters;
import com.daltedex.compat.flightcontrol.machineconfig.FlightControlMotionAdapters;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/** Optional Flight Control integration, enabled only for supported versions. */
public final class FlightControlCompat {
  public static final String MOD_ID = "create_flight_control";

  /** Oldest Flight Control version the integration accepts. */
  private static final DefaultArtifactVersion MINIMUM_VERSION =
      new DefaultArtifactVersion("0.8.3");

  private FlightControlCompat() {}

  /**
   * Null or blank versions are rejected before parsing. Otherwise Maven artifact ordering applies:
   * "0.8.3" and "0.10" pass, while "0.8.2" fails.
   */
  public static boolean supportsVersion(String version) {
    return version != null && !version.isBlank()
        && new DefaultArtifactVersion(version).compareTo(MINIMUM_VERSION) >= 0;
  }

  public static boolean isAvailable() {
    ModList mods = ModList.get();
    // A null ModList counts as unavailable, as does a loaded mod whose version fails
    // supportsVersion.
    return mods != null && mods.getModContainerById(MOD_ID)
        .filter(container -> supportsVersion(
            container.getModInfo().getVersion().toString()))
        .isPresent();
  }

  public static void register() {
    if (!isAvailable()) {
      return;
    }
    FlightControlMotionAdapters.register();
    FlightControlDisplayAdapters.register();
  }

  public static void registerNavigationDisplaySources(IEventBus modBus) {
    if (isAvailable()) {
      FlightControlNavigationDisplaySources.register(modBus);
    }
  }

  public static void attachNavigationDisplaySources() {
    if (!isAvailable()) {
      return;
    }
    // The terminal type is looked up by the id create_flight_control:navigation_terminal; if that
    // id is absent, nothing is attached.
    Optional<BlockEntityType<?>> terminal = BuiltInRegistries.BLOCK_ENTITY_TYPE
        .getOptional(ResourceLocation.fromNamespaceAndPath(
            MOD_ID, "navigation_terminal"));
    if (terminal.isPresent()) {
      FlightControlNavigationDisplaySources.attach(terminal.get());
    }
  }
}

/*
 * Reads Flight Control navigation state from a terminal block entity through reflection, so this
 * class loads and runs whether or not that mod is present. resolve finds the terminal and
 * telemetry classes, two private fields and their accessor methods once, and caches the handles in
 * static fields. Every reader first goes through matches, which calls resolve. waypoint, target
 * and progress also require the telemetry to be enabled and in the RUNNING or HOLDING phase. paths
 * uses a second set of handles that the nested Routes class discovers lazily. All four readers
 * return an empty string instead of throwing when a lookup or call fails.
 */
package com.daltedex.compat.flightcontrol;

import com.daltedex.DalteDex;
import com.daltedex.api.channel.ChannelTextLimits;
import com.daltedex.mailbox.display.MailboxRawDisplaySource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.level.block.entity.BlockEntity;

/** Reflective reader for Flight Control's navigation goggle telemetry. */
final class FlightControlNavigationReadout {
  private static final String TERMINAL_CLASS =
      "ace.flight.block.NavigationTerminalBlockEntity";
  private static final String TELEMETRY_CLASS =
      "ace.flight.navigation.NavigationGoggleTelemetry";
  /**
   * The handles are written before the finally block sets this volatile flag, so any thread that
   * sees resolved as true also sees those handles; the lock makes the lookup happen only once.
   */
  private static volatile boolean resolved;
  private static Class<?> terminalType;
  private static Field telemetryField, targetField;
  private static Method enabled, phase, waypointNumber, waypointCount;
  private static Method progressKind, percent, vectorX, vectorY, vectorZ;

  private FlightControlNavigationReadout() {}

  static boolean resolve() {
    if (resolved) {
      // A non-null terminalType means every lookup succeeded, because the catch block resets it
      // after any partial failure.
      return terminalType != null;
    }
    synchronized (FlightControlNavigationReadout.class) {
      if (resolved) {
        return terminalType != null;
      }
      try {
        ClassLoader loader = FlightControlNavigationReadout.class.getClassLoader();
        // Passing false loads the class without running its static initializers.
        terminalType = Class.forName(TERMINAL_CLASS, false, loader);
        telemetryField = accessibleField(terminalType, "goggleTelemetry");
        targetField = accessibleField(terminalType, "visualTargetWorld");
        Class<?> telemetryType = Class.forName(TELEMETRY_CLASS, false, loader);
        enabled = telemetryType.getMethod("enabled");
        phase = telemetryType.getMethod("phase");
        waypointNumber = telemetryType.getMethod("waypointNumber");
        waypointCount = telemetryType.getMethod("waypointCount");
        progressKind = telemetryType.getMethod("progressKind");
        percent = telemetryType.getMethod("percent");
        // The x, y and z accessors are looked up on the declared type of visualTargetWorld,
        // whatever class that turns out to be.
        Class<?> vectorType = targetField.getType();
        vectorX = vectorType.getMethod("x");
        vectorY = vectorType.getMethod("y");
        vectorZ = vectorType.getMethod("z");
      } catch (ReflectiveOperationException | LinkageError
               | RuntimeException unavailable) {
        terminalType = null; // Flight Control absence or API drift is no-op.
        DalteDex.LOGGER.info(
            "[AFN] Flight Control navigation readout unavailable: {}",
            unavailable.getClass().getSimpleName());
      } finally {
        // resolved is set even on failure, so a failed lookup is cached and never retried.
        resolved = true;
      }
      return terminalType != null;
    }
  }

  static boolean matches(BlockEntity blockEntity) {
    return resolve() && blockEntity != null && terminalType.isInstance(blockEntity);
  }

  static String waypoint(BlockEntity blockEntity) {
    Object telemetry = telemetry(blockEntity);
    if (!active(telemetry)) {
      return "";
    }
    int current = integer(waypointNumber, telemetry);
    int total = integer(waypointCount, telemetry);
    // The value is shown only when it lies between 1 and the total: 3 of 5 gives "3", while 6 of 5
    // gives an empty string. If the number cannot be read, integer returns 0, which also gives an
    // empty string.
    return current > 0 && current <= total ? Integer.toString(current) : "";
  }

  static String target(BlockEntity blockEntity) {
    Object telemetry = telemetry(blockEntity);
    if (!active(telemetry)) {
      return "";
    }
    try {
      // The telemetry only decides whether a target is shown; the coordinates come from the
      // terminal's visualTargetWorld field.
      Object vector = targetField.get(blockEntity);
      if (vector == null) {
        return "";
      }
      double x = decimal(vectorX, vector);
      double y = decimal(vectorY, vector);
      double z = decimal(vectorZ, vector);
      // decimal returns NaN when an accessor fails, so a failed read or a non-finite value blanks
      // the whole target.
      if (!Double.isFinite(x) || !Double.isFinite(y)
          || !Double.isFinite(z)) {
        return "";
      }
      // Coordinates such as 12.50, 64.0 and -3.0 come out as "12.5,64,-3".
      return coordinate(x) + "," + coordinate(y) + "," + coordinate(z);
    } catch (ReflectiveOperationException | RuntimeException
             | LinkageError unavailable) {
      return "";
    }
  }

  static String progress(BlockEntity blockEntity) {
    Object telemetry = telemetry(blockEntity);
    if (!active(telemetry)
        || !"DISTANCE".equals(enumName(invoke(progressKind, telemetry)))) {
      return "";
    }
    double value = decimal(percent, telemetry);
    // The range is inclusive: 42.50 gives "42.5", 100.0 gives "100", and 100.5 gives an empty
    // string.
    return Double.isFinite(value) && value >= 0.0D && value <= 100.0D
        ? coordinate(value) : "";
  }

  /**
   * Lists the waypoint coordinates of the terminal's route as a JSON-style
   * array, preferring the follower's resolved route while navigation is active.
   */
  static String paths(BlockEntity blockEntity) {
    // matches runs first, so resolve has set terminalType before Routes.API triggers discover; if
    // the order were reversed, discover would fail and the route readout would stay off.
    if (!matches(blockEntity) || Routes.API == null) {
      return "";
    }
    try {
      Object snapshot = Routes.API.snapshot.invoke(blockEntity);
      Object definitionSlot = Routes.API.definition.invoke(snapshot);
      // The profile definition is an Optional; an empty slot means no route is configured.
      if (!(definitionSlot instanceof Optional<?> slot) || slot.isEmpty()) {
        return "";
      }
      Object payload = Routes.API.payload.invoke(slot.get());
      if (!Routes.API.routeType.isInstance(payload)) {
        return "";
      }
      // The follower's resolved route is used only while the telemetry is active, and only if that
      // route is also a WaypointRoute; a null route fails isInstance and leaves the saved route in
      // place.
      if (Routes.API.follower != null
          && active(telemetry(blockEntity))) {
        Object follower = Routes.API.follower.get(blockEntity);
        Object resolved = follower == null ? null
            : Routes.API.resolvedRoute.invoke(follower);
        if (Routes.API.routeType.isInstance(resolved)) {
          payload = resolved; // Prefer the route currently being followed.
        }
      }
      Object remaining = Routes.API.paths.invoke(payload);
      if (!(remaining instanceof List<?> paths)) {
        return "";
      }
      return formatPaths(paths, Routes.API.waypoint,
          Routes.API.x, Routes.API.y, Routes.API.z);
    } catch (ReflectiveOperationException | RuntimeException
             | LinkageError unavailable) {
      return "";
    }
  }

  /**
   * Writes each path's waypoint as [x,y,z] inside an outer array, e.g. [[1,64,2],[10.5,70,-3]]; an
   * empty list gives "[]".
   */
  static String formatPaths(List<?> paths, Method waypoint,
      Method x, Method y, Method z) throws ReflectiveOperationException {
    StringBuilder output = new StringBuilder("[");
    int written = 0;
    for (Object path : paths) {
      Object position = waypoint.invoke(path);
      double x1 = decimal(x, position);
      double y1 = decimal(y, position);
      double z1 = decimal(z, position);
      if (!Double.isFinite(x1) || !Double.isFinite(y1)
          || !Double.isFinite(z1)) {
        // A single non-finite coordinate discards the whole list rather than printing a partial
        // route.
        return "";
      }
      if (written++ > 0) {
        output.append(',');
      }
      output.append('[').append(coordinate(x1)).append(',')
          .append(coordinate(y1)).append(',').append(coordinate(z1))
          .append(']');
      // The extra 1 reserves room for the closing bracket. The output is ASCII only, so its char
      // length equals its code point count. Past the limit, an error object replaces the list.
      if (output.length() + 1 > ChannelTextLimits.maximumCodePoints()) {
        return "{\"error\":\"content_limit\"}";
      }
    }
    return MailboxRawDisplaySource.bounded(output.append(']').toString());
  }

  private static final class Routes {
    /**
     * discover runs once, when Routes is first initialized; a null result turns the route readout
     * off for the rest of the run.
     */
    private static final RouteAccess API = discover();

    private static RouteAccess discover() {
      try {
        ClassLoader loader =
            FlightControlNavigationReadout.class.getClassLoader();
        Method snapshot = terminalType.getMethod("getProfileSlotSnapshot");
        Method definition =
            snapshot.getReturnType().getMethod("definition");
        Class<?> profile = Class.forName(
            "ace.flight.navigation.NavigationProfileDefinition",
            false, loader);
        Class<?> route = Class.forName(
            "ace.flight.navigation.NavigationProfileDefinition"
                + "$WaypointRoute", false, loader);
        Class<?> entry = Class.forName(
            "ace.flight.navigation.NavigationProfileDefinition"
                + "$PathEntry", false, loader);
        Method waypoint = entry.getMethod("waypoint");
        Class<?> waypointType = waypoint.getReturnType();
        // The route follower is optional; without it, paths reports only the saved route
        // definition.
        Field follower = null;
        Method resolved = null;
        try {
          follower = accessibleField(terminalType, "routeFollower");
          resolved = follower.getType().getMethod("resolvedRoute");
        } catch (ReflectiveOperationException | RuntimeException
                 | LinkageError unsupported) {
          follower = null;
        }
        return new RouteAccess(snapshot,
            definition, profile.getMethod("payload"), route,
            route.getMethod("paths"), waypoint, waypointType.getMethod("x"),
            waypointType.getMethod("y"), waypointType.getMethod("z"),
            follower, resolved);
      } catch (ReflectiveOperationException | RuntimeException
               | LinkageError unavailable) {
        DalteDex.LOGGER.info(
            "[AFN] Flight Control route readout unavailable: {}",
            unavailable.getClass().getSimpleName());
        return null;
      }
    }
  }

  private record RouteAccess(Method snapshot, Method definition,
      Method payload, Class<?> routeType, Method paths, Method waypoint,
      Method x, Method y, Method z, Field follower,
      Method resolvedRoute) {}

  private static Field accessibleField(Class<?> owner, String name)
      throws NoSuchFieldException {
    Field field = owner.getDeclaredField(name);
    // setAccessible can throw a RuntimeException when access is refused, and the callers catch
    // that.
    field.setAccessible(true);
    return field;
  }

  private static Object telemetry(BlockEntity blockEntity) {
    if (!matches(blockEntity)) {
      return null;
    }
    try {
      return telemetryField.get(blockEntity);
    } catch (IllegalAccessException | RuntimeException
             | LinkageError unavailable) {
      return null;
    }
  }

  private static boolean active(Object snapshot) {
    // Boolean.TRUE.equals also handles the null that invoke returns after a failure.
    if (snapshot == null || !Boolean.TRUE.equals(invoke(enabled, snapshot))) {
      return false;
    }
    String value = enumName(invoke(phase, snapshot));
    return "RUNNING".equals(value) || "HOLDING".equals(value);
  }

  private static Object invoke(Method method, Object target) {
    // A null handle reads as a missing value, the same as a failed call.
    try { return method == null ? null : method.invoke(target); }
    catch (ReflectiveOperationException | RuntimeException
           | LinkageError unavailable) { return null; }
  }

  private static int integer(Method method, Object target) {
    Object value = invoke(method, target);
    // Missing or non-numeric results become 0, which waypoint treats as no waypoint.
    return value instanceof Number number ? number.intValue() : 0;
  }

  private static double decimal(Method method, Object target) {
    Object value = invoke(method, target);
    return value instanceof Number number ? number.doubleValue() : Double.NaN;
  }

  private static String enumName(Object value) {
    // A non-enum value becomes an empty string, which matches none of the phase or kind names.
    return value instanceof Enum<?> enumeration ? enumeration.name() : "";
  }

  private static String coordinate(double value) {
    // stripTrailingZeros with toPlainString drops zero fractions without switching to exponent
    // form, e.g. 100.0 gives "100" and 0.50 gives "0.5".
    return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
  }
}

/*
 * Names every value the Diesel Generators display sources can show. Each constant's id is
 * "diesel_" plus its suffix, and that id is used both as the registry path and inside the
 * translation key.
 */
package com.daltedex.compat.dieselgenerators;

public enum DieselReading {
  ENGINE_SPEED("engine_speed"),
  ENGINE_DIRECTION("engine_direction"),
  ENGINE_RUNNING("engine_running"),
  ENGINE_CAPACITY("engine_capacity"),
  FLUID_AMOUNT("fluid_amount"),
  FLUID_CAPACITY("fluid_capacity"),
  FLUID_NAME("fluid_name"),
  FLUID_ID("fluid_id"),
  TURRET_YAW("turret_yaw"),
  TURRET_PITCH("turret_pitch"),
  TURRET_TARGET_YAW("turret_target_yaw"),
  TURRET_TARGET_PITCH("turret_target_pitch"),
  TURRET_SPRAYING("turret_spraying"),
  BURNER_VALVE("burner_valve"),
  BURNER_HEAT("burner_heat"),
  BURNER_REDSTONE("burner_redstone");

  private final String id;

  DieselReading(String suffix) {
    this.id = "diesel_" + suffix;
  }

  public String id() {
    return id;
  }

  /**
   * For example, TURRET_YAW gives "create_afn.display_source.diesel_turret_yaw".
   */
  public String translationKey() {
    return "create_afn.display_source." + id;
  }
}

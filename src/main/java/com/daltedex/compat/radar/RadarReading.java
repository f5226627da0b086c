/*
 * Lists the readings a radar display source can offer, each with a fixed id and a translation key
 * derived from that id. Two package-private checks group the readings by their position in the
 * declaration order, so reordering the constants changes which readings those checks accept.
 */
package com.daltedex.compat.radar;

public enum RadarReading {
    POINTS_ARRAY("points_array"),
    POINTS_JSON("points_json"),
    TRACKS("tracks"),
    POINT_COUNT("point_count"),
    TOTAL_COUNT("total_count"),
    RETURNED_COUNT("returned_count"),
    TRUNCATED("truncated"),
    POINTS_SUMMARY("points_summary"),
    TARGET_POSITION("target_position"),
    TARGET_ID("target_id"),
    TARGET_VELOCITY("target_velocity"),
    TARGET_CATEGORY("target_category"),
    TARGET_FRIENDLY("target_friendly"),
    RUNNING("running"),
    RANGE("range"),
    ANGLE("angle"),
    ANGULAR_SPEED("angular_speed"),
    INPUT_SPEED("input_speed"),
    DISH_COUNT("dish_count"),
    ASSEMBLED("assembled"),
    STRUCTURE_VALID("structure_valid"),
    SENSOR_COUNT("sensor_count"),
    MANUAL_YAW("manual_yaw"),
    LINKED("linked"),
    RADAR_COUNT("radar_count"),
    MONITOR_COUNT("monitor_count"),
    WEAPON_COUNT("weapon_count"),
    TARGET_AUTOMATIC("target_automatic"),
    TARGET_ANGLE("target_angle"),
    REQUESTED_ANGLE("requested_angle"),
    AT_TARGET("at_target"),
    ALIGNED("aligned"),
    MIN_ANGLE("min_angle"),
    MAX_ANGLE("max_angle"),
    LIMIT_CONSTRAINED("limit_constrained"),
    ENGAGEMENT_RANGE("engagement_range"),
    FIRING("firing"),
    POWERED("powered"),
    RWR_SIGNAL("rwr_signal"),
    RWR_CONTACTS("rwr_contacts"),
    RWR_COUNT("rwr_count"),
    JAMMER_ENABLED("jammer_enabled"),
    JAMMER_DISCHARGING("jammer_discharging"),
    JAMMER_YAW("jammer_yaw"),
    JAMMER_PITCH("jammer_pitch"),
    JAMMER_TARGET_YAW("jammer_target_yaw"),
    JAMMER_TARGET_PITCH("jammer_target_pitch"),
    JAMMER_SOURCE("jammer_source"),
    JAMMER_POSITION("jammer_position"),
    JAMMER_PROFILE("jammer_profile"),
    JAMMER_LINKED("jammer_linked"),
    TRANSPONDER_NAME("transponder_name"),
    TRANSPONDER_REGISTERED("transponder_registered");

    private final String id;

    RadarReading(String suffix) {
        // The id is the suffix with radar_ in front, so points_array becomes radar_points_array.
        id = "radar_" + suffix;
    }

    public String id() {
        return id;
    }

    public String translationKey() {
        // Puts the display-source key prefix in front of the full id, radar_ part included.
        return "create_afn.display_source." + id;
    }

    boolean isPointReading() {
        // True for the first eight constants, POINTS_ARRAY through POINTS_SUMMARY; because it
        // compares ordinals, any new point reading must be declared inside that block.
        return ordinal() <= POINTS_SUMMARY.ordinal();
    }

    boolean isSelectedReading() {
        // True for the five constants from TARGET_POSITION to TARGET_FRIENDLY inclusive, also
        // decided by declaration order.
        return ordinal() >= TARGET_POSITION.ordinal()
                && ordinal() <= TARGET_FRIENDLY.ordinal();
    }
}

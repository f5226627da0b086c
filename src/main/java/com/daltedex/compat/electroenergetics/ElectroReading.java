/*
 * Names the values a display source can show. id() lowercases the name after an electro_ prefix,
 * e.g. CELL1_CHARGE gives electro_cell1_charge, and translationKey() places that id under
 * create_afn.display_source.
 */
package com.daltedex.compat.electroenergetics;

import java.util.Locale;

/** ElectroEnergetics display readings. */
public enum ElectroReading {
    SPEED, TARGET_SPEED, UNLOCKED, LOAD, VOLTAGE, CURRENT, POWER, TOTAL_ENERGY, DISCONNECTED,
    CHARGE, CAPACITY, SOC, CELL1_CHARGE, CELL2_CHARGE, RESISTANCE, CAPACITANCE,
    INDUCTANCE, TARGET_VOLTAGE, INPUT_VOLTAGE, OUTPUT_VOLTAGE, PRIMARY_VOLTAGE,
    SECONDARY_VOLTAGE, RATIO, TURNS, PROGRESS, FREQUENCY, PHASE,
    VALID_CONNECTION, CONNECTED, ARCING, FUSE_RATING;

    public String id() { return "electro_" + name().toLowerCase(Locale.ROOT); }
    public String translationKey() { return "create_afn.display_source." + id(); }
}

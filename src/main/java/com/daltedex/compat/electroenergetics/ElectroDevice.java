/*
 * Catalogues the add-on's block entity classes. For devices with a settable value it also records
 * the parameter name, the behaviour field that stores it, and how to convert it. A writable device
 * stores round(value × factor) as its raw setting within min and max, or, when factor is zero, an
 * index into a ratio table that ElectroAccess resolves. Read-only devices use the two-argument
 * constructor and carry only an id, a class and their display readings. The same constants drive
 * config adapters, reflective lookups and display source registration.
 */
package com.daltedex.compat.electroenergetics;

import java.util.List;

/** All addon targets with their configurable parameter and display readings. */
public enum ElectroDevice {
    /**
     * Arguments are id, class path under ROOT, parameter name, behaviour field name, factor, min
     * and max; motor speed uses factor 1, so it is stored unscaled.
     */
    MOTOR("electric_motor", "electric_motor.ElectricMotorBlockEntity",
            "speed", "generatedSpeed", 1, -256, 256),
    RESISTOR("resistor", "electronic_components.resistor.ResistorBlockEntity",
            "resistance", "resistance", 1000, 0, 1_000_000),
    POTENTIOMETER("potentiometer", "potentiometer.PotentiometerBlockEntity",
            "resistance", "resistance", 1000, 0, 1_000_000),
    REDSTONE_POTENTIOMETER("redstone_potentiometer", "potentiometer.RedstonePotentiometerBlockEntity",
            "resistance", "resistance", 1000, 0, 1_000_000),
    /**
     * Capacitance and inductance use factor 1e9 over 0 to 1, e.g. 0.000001 encodes to raw 1000 and
     * the maximum 1 encodes to 1e9, still within int range.
     */
    CAPACITOR("capacitor", "electronic_components.capacitor.CapacitorBlockEntity",
            "capacitance", "capacitance", 1_000_000_000, 0, 1),
    HV_CAPACITOR("high_voltage_capacitor",
            "transmission_distribution.hv_capacitor.HVCapacitorBlockEntity",
            "capacitance", "capacitance", 1_000_000_000, 0, 1),
    INDUCTOR("inductor", "electronic_components.inductor.InductorBlockEntity",
            "inductance", "inductance", 1_000_000_000, 0, 1),
    BATTERY("creative_battery", "creative_battery.CreativeBatteryBlockEntity",
            "voltage", "voltage", 1000, 0, 1_000_000),
    REGULATOR("voltage_regulator",
            "transmission_distribution.voltage_regulator.VoltageRegulatorBlockEntity",
            "voltage", "voltage", 1000, 0, 1_000_000),
    /**
     * Factor 0.1 stores tenths of the value, e.g. 4320 encodes to raw 432.
     */
    CONVERTER("converter", "converter.ConverterBlockEntity",
            "voltage", "voltage", 0.1, 0, 4320),
    /**
     * A zero factor selects the ratio table, so raw values are table indices and min and max only
     * bound the requested ratio.
     */
    TRANSFORMER("transformer", "transmission_distribution.transformer.TransformerBlockEntity",
            "ratio", "ratio", 0, 0.02, 50),
    CORE("transformer_core", "transmission_distribution.transformer.TransformerCoreBlockEntity",
            "turns", "turns", 1, 1, 100),
    VARIAC("variac", "variac.VariacBlockEntity", "ratio", "ratio", 0, 0.1, 2),
    REDSTONE_VARIAC("redstone_variac", "variac.RedstoneVariacBlockEntity",
            "ratio", "ratio", 0, 0.1, 2),

    METER("energy_meter", "energy_meter.EnergyMeterBlockEntity"),
    /**
     * The voltmeter and ammeter share one class, but display sources look up block entity types by
     * typeId, which differs.
     */
    VOLTMETER("voltmeter", "gauge.ElectricGaugeBlockEntity"),
    AMMETER("ammeter", "gauge.ElectricGaugeBlockEntity"),
    ACCUMULATOR("accumulator", "accumulator.AccumulatorBlockEntity"),
    BRUSHES("alternator_brushes", "rotor.AlternatorBrushesBlockEntity"),
    PUMP("electric_pump", "electric_pump.ElectricPumpBlockEntity"),
    FREQUENCY("frequency_meter", "frequency_meter.FrequencyMeterBlockEntity"),
    SYNCHROSCOPE("synchroscope", "synchroscope.SynchroscopeBlockEntity"),
    SWITCH("high_voltage_switch", "transmission_distribution.hv_switch.HVSwitchBlockEntity"),
    FUSE("fuse", "fuse.FuseBlockEntity");

    public static final String MOD_ID = "electroenergetics";
    /**
     * Prefix for every className; each constant supplies the rest of the fully qualified name.
     */
    public static final String ROOT = "com.george_vi." + MOD_ID + ".content.";
    public final String typeId;
    public final String className;
    public final String parameter;
    public final String behaviour;
    /**
     * Multiplier from a physical value to a raw setting; zero selects table lookup for writable
     * devices and is simply the default on read-only ones.
     */
    public final double factor;
    public final double min;
    public final double max;

    /**
     * An empty parameter makes writable() false, and the factor and bounds are zero.
     */
    ElectroDevice(String id, String type) {
        this(id, type, "", "", 0, 0, 0);
    }

    ElectroDevice(String id, String type, String parameter, String behaviour,
                  double factor, double min, double max) {
        this.typeId = id;
        this.className = ROOT + type;
        this.parameter = parameter;
        this.behaviour = behaviour;
        this.factor = factor;
        this.min = min;
        this.max = max;
    }

    public boolean writable() { return !parameter.isEmpty(); }

    /**
     * For example, RESISTOR gives electroenergetics.resistor.
     */
    public String adapterId() { return MOD_ID + "." + typeId; }

    /** Display readings offered for this device, in display order. */
    public List<ElectroReading> readings() {
        // A switch expression with no default must cover every constant, so a new device without a
        // readings case fails to compile. The list order is the order in which sources are
        // declared.
        return switch (this) {
            case MOTOR -> List.of(ElectroReading.SPEED, ElectroReading.TARGET_SPEED,
                    ElectroReading.UNLOCKED, ElectroReading.LOAD, ElectroReading.VOLTAGE);
            case RESISTOR -> List.of(ElectroReading.RESISTANCE);
            case POTENTIOMETER, REDSTONE_POTENTIOMETER ->
                    List.of(ElectroReading.RESISTANCE, ElectroReading.PROGRESS);
            case CAPACITOR, HV_CAPACITOR -> List.of(ElectroReading.CAPACITANCE);
            case INDUCTOR -> List.of(ElectroReading.INDUCTANCE);
            case BATTERY -> List.of(ElectroReading.TARGET_VOLTAGE);
            case REGULATOR -> List.of(ElectroReading.TARGET_VOLTAGE, ElectroReading.INPUT_VOLTAGE,
                    ElectroReading.OUTPUT_VOLTAGE, ElectroReading.POWER);
            case CONVERTER -> List.of(ElectroReading.TARGET_VOLTAGE, ElectroReading.POWER);
            case TRANSFORMER -> List.of(ElectroReading.RATIO, ElectroReading.PRIMARY_VOLTAGE,
                    ElectroReading.SECONDARY_VOLTAGE, ElectroReading.POWER);
            case CORE -> List.of(ElectroReading.TURNS, ElectroReading.PRIMARY_VOLTAGE,
                    ElectroReading.SECONDARY_VOLTAGE, ElectroReading.POWER);
            case VARIAC, REDSTONE_VARIAC -> List.of(ElectroReading.RATIO, ElectroReading.PROGRESS);
            case METER -> List.of(ElectroReading.POWER, ElectroReading.TOTAL_ENERGY, ElectroReading.DISCONNECTED);
            case VOLTMETER -> List.of(ElectroReading.VOLTAGE);
            case AMMETER -> List.of(ElectroReading.CURRENT);
            case ACCUMULATOR -> List.of(ElectroReading.CHARGE, ElectroReading.CAPACITY,
                    ElectroReading.SOC, ElectroReading.CELL1_CHARGE, ElectroReading.CELL2_CHARGE);
            case BRUSHES -> List.of(ElectroReading.SPEED, ElectroReading.VOLTAGE);
            case PUMP -> List.of(ElectroReading.VOLTAGE, ElectroReading.SPEED);
            case FREQUENCY -> List.of(ElectroReading.FREQUENCY);
            case SYNCHROSCOPE -> List.of(ElectroReading.PHASE, ElectroReading.VALID_CONNECTION);
            case SWITCH -> List.of(ElectroReading.CONNECTED, ElectroReading.ARCING);
            case FUSE -> List.of(ElectroReading.FUSE_RATING);
        };
    }
}

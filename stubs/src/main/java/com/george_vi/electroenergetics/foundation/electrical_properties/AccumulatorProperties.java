// Stand-in for Electro Energetics: the accumulator cells' electrical properties (the nominal charge of one cell).
package com.george_vi.electroenergetics.foundation.electrical_properties;

public final class AccumulatorProperties {
    private static double nominalCharge = 1000;

    private AccumulatorProperties() {}

    public static double getNominalCharge() { return nominalCharge; }

    public static void setNominalCharge(double charge) { nominalCharge = charge; }
}

// Stand-in for Electro Energetics: a running average of measured samples (the electric motor keeps its supply voltage in one).
package com.george_vi.electroenergetics.foundation.utility;

public class RollingAverage {
    private double sum;
    private int count;

    public void add(double sample) {
        sum += sample;
        count++;
    }

    public double get() { return count == 0 ? 0 : sum / count; }
}

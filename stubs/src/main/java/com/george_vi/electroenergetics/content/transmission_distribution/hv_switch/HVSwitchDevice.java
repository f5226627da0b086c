// Stand-in for Electro Energetics: the high voltage switch's device in the circuit simulation, whether it is closing the circuit.
package com.george_vi.electroenergetics.content.transmission_distribution.hv_switch;

public class HVSwitchDevice {
    public boolean isConnecting;
}

/*
 * Registers the package's machine-config adapters with MachineConfigRegistry and supplies their
 * field descriptions for help output. Each adapter's availability is read once into a static flag
 * when this class initialises, which also triggers that adapter class's own static lookups.
 * register adds only the adapters whose flag is true. helpFields describes every adapter in its
 * list regardless of availability and then appends the descriptions from
 * SimulatedExtrasConfigAdapters.
 */
package com.daltedex.compat.simulated.machineconfig;

import com.daltedex.machineconfig.MachineConfigFieldHost;
import com.daltedex.machineconfig.MachineConfigRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Single entry point for Simulated / Create Aeronautics machine config
 * adapters. Each adapter is registered only when its own
 * {@code isAvailable()} flag reports its target could be resolved.
 */
public final class SimulatedConfigAdapters {
    /**
     * Evaluated once, when this class initialises, so register uses the values computed then
     * rather than checking again.
     */
    private static final boolean NAMEPLATE = NameplateConfigAdapter.isAvailable();
    private static final boolean PORTABLE_ENGINE = PortableEngineConfigAdapter.isAvailable();
    private static final boolean WHEEL_MOUNT = WheelMountConfigAdapter.isAvailable();
    private static final boolean PROPELLER_BEARING = PropellerBearingConfigAdapter.isAvailable();
    private static final boolean GYROSCOPIC_PROPELLER_BEARING = GyroscopicPropellerBearingConfigAdapter.isAvailable();
    private static final boolean ADJUSTABLE_BURNER = AdjustableBurnerConfigAdapter.isAvailable();
    private static final boolean TORSION_SPRING = TorsionSpringConfigAdapter.isAvailable();
    private static final boolean STEERING_WHEEL = SteeringWheelConfigAdapter.isAvailable();
    private static final boolean LASER_POINTER = LaserPointerConfigAdapter.isAvailable();

    private SimulatedConfigAdapters() {
    }

    /**
     * Builds a mutable ArrayList so the extras can be appended; new adapter instances are created
     * here only to describe their fields. The result keeps this listing order, followed by the
     * extras.
     */
    public static List<MachineConfigFieldHost.Description> helpFields() {
        List<MachineConfigFieldHost.Description> fields = new ArrayList<>(List.of(
                new MachineConfigFieldHost.Description(new NameplateConfigAdapter()),
                new MachineConfigFieldHost.Description(new PortableEngineConfigAdapter()),
                new MachineConfigFieldHost.Description(new WheelMountConfigAdapter()),
                new MachineConfigFieldHost.Description(new PropellerBearingConfigAdapter()),
                new MachineConfigFieldHost.Description(new GyroscopicPropellerBearingConfigAdapter()),
                new MachineConfigFieldHost.Description(new AdjustableBurnerConfigAdapter()),
                new MachineConfigFieldHost.Description(new TorsionSpringConfigAdapter()),
                new MachineConfigFieldHost.Description(new SteeringWheelConfigAdapter()),
                new MachineConfigFieldHost.Description(new LaserPointerConfigAdapter())
        ));
        fields.addAll(SimulatedExtrasConfigAdapters.helpFields());
        return fields;
    }

    /**
     * Each call constructs new adapter instances; the flags decide only which adapters are
     * constructed and registered.
     */
    public static void register() {
        if (NAMEPLATE) {
            MachineConfigRegistry.register(new NameplateConfigAdapter());
        }
        if (PORTABLE_ENGINE) {
            MachineConfigRegistry.register(new PortableEngineConfigAdapter());
        }
        if (WHEEL_MOUNT) {
            MachineConfigRegistry.register(new WheelMountConfigAdapter());
        }
        if (PROPELLER_BEARING) {
            MachineConfigRegistry.register(new PropellerBearingConfigAdapter());
        }
        if (GYROSCOPIC_PROPELLER_BEARING) {
            MachineConfigRegistry.register(new GyroscopicPropellerBearingConfigAdapter());
        }
        if (ADJUSTABLE_BURNER) {
            MachineConfigRegistry.register(new AdjustableBurnerConfigAdapter());
        }
        if (TORSION_SPRING) {
            MachineConfigRegistry.register(new TorsionSpringConfigAdapter());
        }
        if (STEERING_WHEEL) {
            MachineConfigRegistry.register(new SteeringWheelConfigAdapter());
        }
        if (LASER_POINTER) {
            MachineConfigRegistry.register(new LaserPointerConfigAdapter());
        }
    }
}

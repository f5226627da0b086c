/*
 * Registers five more adapters, the cart assembler among them, all through the untyped register
 * call rather than the type-bound one.
 */
package com.daltedex.compat.create.machineconfig;

import com.daltedex.machineconfig.MachineConfigRegistry;

/** Registers the second set of Create adapters. */
public final class CreateConfigAdaptersB {
    private CreateConfigAdaptersB() {}

    public static void register() {
        MachineConfigRegistry.register(new WindmillBearingConfigAdapter());
        MachineConfigRegistry.register(new MechanicalBearingConfigAdapter());
        MachineConfigRegistry.register(new StickyPistonConfigAdapter());
        MachineConfigRegistry.register(new CartAssemblerConfigAdapter());
        MachineConfigRegistry.register(new MechanicalRollerConfigAdapter());
    }
}

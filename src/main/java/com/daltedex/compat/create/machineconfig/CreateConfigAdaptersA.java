/*
 * Registers seven Create adapters with the machine-config registry. Six of them are bound to a
 * specific Create block entity type taken from AllBlockEntityTypes, while the funnel adapter goes
 * through the untyped register call. The raw BlockEntityType casts drop the generic parameter so
 * each type can be passed to registerForType.
 */
package com.daltedex.compat.create.machineconfig;

import com.daltedex.machineconfig.MachineConfigRegistry;
import com.simibubi.create.AllBlockEntityTypes;

import net.minecraft.world.level.block.entity.BlockEntityType;

/** Registers the first set of Create adapters. */
public final class CreateConfigAdaptersA {
    /**
     * Private constructor: the class only offers the static register method.
     */
    private CreateConfigAdaptersA() {}

    public static void register() {
        MachineConfigRegistry.registerForType(
                (BlockEntityType) AllBlockEntityTypes.PACKAGE_FROGPORT.get(), new FrogportConfigAdapter());
        MachineConfigRegistry.registerForType(
                (BlockEntityType) AllBlockEntityTypes.PACKAGE_POSTBOX.get(), new PostboxConfigAdapter());
        MachineConfigRegistry.registerForType(
                (BlockEntityType) AllBlockEntityTypes.ROTATION_SPEED_CONTROLLER.get(),
                new RotationSpeedControllerConfigAdapter());
        MachineConfigRegistry.registerForType(
                (BlockEntityType) AllBlockEntityTypes.MOTOR.get(), new CreativeMotorConfigAdapter());
        // Unlike its neighbours, the funnel adapter is registered without a block entity type.
        MachineConfigRegistry.register(new FunnelConfigAdapter());
        MachineConfigRegistry.registerForType(
                (BlockEntityType) AllBlockEntityTypes.WEIGHTED_EJECTOR.get(), new WeightedEjectorConfigAdapter());
        MachineConfigRegistry.registerForType(
                (BlockEntityType) AllBlockEntityTypes.DEPLOYER.get(), new DeployerConfigAdapter());
    }
}

/*
 * Rebuilds the global machine-config registry from scratch. It empties the registry, registers the
 * ticket die adapter, and then has each integration's adapter group register its own adapters in a
 * fixed sequence. The packager and note block adapters are the only ones constructed and
 * registered here directly instead of through a group's register helper. Calling registerAll again
 * repeats the whole sequence after a fresh clear.
 */
package com.daltedex.machineconfig;

import com.daltedex.compat.bigcannons.BigCannonsCompat;
import com.daltedex.compat.create.machineconfig.CreateConfigAdaptersA;
import com.daltedex.compat.create.machineconfig.CreateConfigAdaptersB;
import com.daltedex.compat.create.machineconfig.CreateConfigAdaptersC;
import com.daltedex.compat.create.machineconfig.PackagerConfigAdapter;
import com.daltedex.compat.create.machineconfig.RecipeOutputFilterConfigAdapters;
import com.daltedex.compat.create.machineconfig.SequencedGearshiftConfigAdapter;
import com.daltedex.compat.create.machineconfig.StockNetworkConfigAdapters;
import com.daltedex.compat.create_connected.machineconfig.CreateConnectedConfigAdapters;
import com.daltedex.compat.createaddition.machineconfig.ElectricMotorConfigAdapter;
import com.daltedex.compat.dieselgenerators.machineconfig.DieselGeneratorsConfigAdapters;
import com.daltedex.compat.electroenergetics.ElectroConfigAdapters;
import com.daltedex.compat.flightcontrol.FlightControlCompat;
import com.daltedex.compat.netmusic.machineconfig.NetMusicConfigAdapters;
import com.daltedex.compat.propulsion.PropulsionConfigAdapters;
import com.daltedex.compat.radar.RadarCompat;
import com.daltedex.compat.simulated.machineconfig.SimulatedConfigAdapters;
import com.daltedex.compat.simulated.machineconfig.SimulatedExtrasConfigAdapters;
import com.daltedex.compat.vanilla.machineconfig.NoteBlockConfigAdapter;

public final class MachineConfigBootstrap {
    private MachineConfigBootstrap() {}

    public static void registerAll() {
        // Clearing first means a repeated call starts from an empty registry instead of adding to
        // the entries left by an earlier call.
        MachineConfigRegistry.clear();
        AFNTradingConfigAdapters.register();
        CreateConfigAdaptersA.register();
        CreateConfigAdaptersB.register();
        CreateConfigAdaptersC.register();
        SimulatedConfigAdapters.register();
        SimulatedExtrasConfigAdapters.register();
        CreateConnectedConfigAdapters.register();
        ElectricMotorConfigAdapter.register();
        DieselGeneratorsConfigAdapters.register();
        ElectroConfigAdapters.register();
        PropulsionConfigAdapters.register();
        NetMusicConfigAdapters.register();
        FlightControlCompat.register();
        BigCannonsCompat.register();
        RadarCompat.register();
        StockNetworkConfigAdapters.register();
        // Registered as one instance through the generic register call rather than through a group
        // helper.
        MachineConfigRegistry.register(new PackagerConfigAdapter());
        RecipeOutputFilterConfigAdapters.register();
        SequencedGearshiftConfigAdapter.register();
        // Goes through registerBlock rather than register, unlike every other adapter in this
        // list.
        MachineConfigRegistry.registerBlock(new NoteBlockConfigAdapter());
    }
}

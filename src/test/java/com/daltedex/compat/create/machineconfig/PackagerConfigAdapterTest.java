package com.daltedex.compat.create.machineconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigRegistry;
import com.daltedex.machineconfig.MachineConfigResult;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

class PackagerConfigAdapterTest {
    @Test
    void addressCommandIsAppliedThroughTheRegistry() {
        ServerLevel level = new MinecraftServer().overworld();
        PackagerBlockEntity packager = new PackagerBlockEntity(null, BlockPos.ZERO,
                AllBlocks.PACKAGER.get().defaultBlockState());
        packager.setLevel(level);
        MachineConfigRegistry.register(new PackagerConfigAdapter());

        MachineConfigAdapter adapter = MachineConfigRegistry.find(packager);
        assertInstanceOf(PackagerConfigAdapter.class, adapter);
        MachineConfigResult result = adapter.apply(level, packager, adapter.parseCommand("Depot-A").command());

        assertTrue(result.isAccepted(), result::toString);
        assertEquals("Depot-A", packager.signBasedAddress);
    }
}

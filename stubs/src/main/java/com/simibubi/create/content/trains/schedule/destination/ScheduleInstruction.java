// Stand-in for Create: a train schedule instruction (travel to, change title...), enough for the mod's code to run.
package com.simibubi.create.content.trains.schedule.destination;

import java.util.function.Supplier;

import com.simibubi.create.content.trains.graph.DiscoveredPath;
import com.simibubi.create.content.trains.schedule.Schedule;
import com.simibubi.create.content.trains.schedule.ScheduleDataEntry;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public abstract class ScheduleInstruction extends ScheduleDataEntry {
    public abstract boolean supportsConditions();

    /** Runs the instruction; a returned path makes the train travel, null means done or waiting. */
    public abstract DiscoveredPath start(ScheduleRuntime runtime, Level level);

    public static ScheduleInstruction fromTag(HolderLookup.Provider registries, CompoundTag tag) {
        ResourceLocation location = ResourceLocation.tryParse(tag.getString("Id"));
        Supplier<? extends ScheduleInstruction> supplier = null;
        for (Pair<ResourceLocation, Supplier<? extends ScheduleInstruction>> pair : Schedule.INSTRUCTION_TYPES)
            if (pair.getFirst().equals(location))
                supplier = pair.getSecond();
        // An unregistered id gives null in this stub; Create instead logs a warning and returns a
        // DestinationInstruction.
        if (supplier == null)
            return null;
        ScheduleInstruction scheduleDestination = supplier.get();
        scheduleDestination.setData(registries, tag.getCompound("Data"));
        return scheduleDestination;
    }
}

// Stand-in for Create: a condition a train waits for before its next schedule entry, enough for the mod's code to run.
package com.simibubi.create.content.trains.schedule.condition;

import java.util.function.Supplier;

import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.schedule.Schedule;
import com.simibubi.create.content.trains.schedule.ScheduleDataEntry;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public abstract class ScheduleWaitCondition extends ScheduleDataEntry {
    public abstract boolean tickCompletion(Level level, Train train, CompoundTag context);

    public abstract MutableComponent getWaitingStatus(Level level, Train train, CompoundTag tag);

    protected void requestStatusToUpdate(CompoundTag context) {
        context.putInt("StatusVersion", context.getInt("StatusVersion") + 1);
    }

    public static ScheduleWaitCondition fromTag(HolderLookup.Provider registries, CompoundTag tag) {
        ResourceLocation location = ResourceLocation.tryParse(tag.getString("Id"));
        Supplier<? extends ScheduleWaitCondition> supplier = null;
        for (Pair<ResourceLocation, Supplier<? extends ScheduleWaitCondition>> pair : Schedule.CONDITION_TYPES)
            if (pair.getFirst().equals(location))
                supplier = pair.getSecond();
        // An unregistered id gives null in this stub; Create instead logs a warning and returns a
        // ScheduledDelay.
        if (supplier == null)
            return null;
        ScheduleWaitCondition condition = supplier.get();
        condition.setData(registries, tag.getCompound("Data"));
        return condition;
    }
}

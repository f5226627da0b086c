// Stand-in for Create: a train schedule (entries, cyclic flag) and the registered instruction and condition types, enough for the mod's code to run.
package com.simibubi.create.content.trains.schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import com.simibubi.create.content.trains.schedule.condition.ScheduleWaitCondition;
import com.simibubi.create.content.trains.schedule.destination.ScheduleInstruction;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public class Schedule {
    /**
     * Both type lists start empty in this stub, so fromTag in ScheduleInstruction and
     * ScheduleWaitCondition finds nothing until types are added; Create fills them with its
     * built-in instructions and conditions when the class loads.
     */
    public static final List<Pair<ResourceLocation, Supplier<? extends ScheduleInstruction>>> INSTRUCTION_TYPES =
        new ArrayList<>();
    public static final List<Pair<ResourceLocation, Supplier<? extends ScheduleWaitCondition>>> CONDITION_TYPES =
        new ArrayList<>();

    public List<ScheduleEntry> entries;
    public boolean cyclic;
    public int savedProgress;

    public Schedule() {
        entries = new ArrayList<>();
        cyclic = true;
        savedProgress = 0;
    }

    public CompoundTag write(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (ScheduleEntry entry : entries)
            list.add(entry.write(registries));
        tag.put("Entries", list);
        tag.putBoolean("Cyclic", cyclic);
        if (savedProgress > 0)
            tag.putInt("Progress", savedProgress);
        return tag;
    }

    public static Schedule fromTag(HolderLookup.Provider registries, CompoundTag tag) {
        Schedule schedule = new Schedule();
        ListTag list = tag.getList("Entries", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            ScheduleEntry entry = ScheduleEntry.fromTag(registries, list.getCompound(i));
            if (entry.instruction != null)
                schedule.entries.add(entry);
        }
        schedule.cyclic = tag.getBoolean("Cyclic");
        if (tag.contains("Progress"))
            schedule.savedProgress = tag.getInt("Progress");
        return schedule;
    }
}

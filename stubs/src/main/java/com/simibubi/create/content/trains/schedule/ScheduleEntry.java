// Stand-in for Create: one entry of a train schedule (an instruction and its columns of wait conditions), enough for the mod's code to run.
package com.simibubi.create.content.trains.schedule;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.content.trains.schedule.condition.ScheduleWaitCondition;
import com.simibubi.create.content.trains.schedule.destination.ScheduleInstruction;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public class ScheduleEntry {
    public ScheduleInstruction instruction;
    public List<List<ScheduleWaitCondition>> conditions;

    public ScheduleEntry() {
        conditions = new ArrayList<>();
    }

    public ScheduleEntry clone(HolderLookup.Provider registries) {
        return fromTag(registries, write(registries));
    }

    public CompoundTag write(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        ListTag outer = new ListTag();
        tag.put("Instruction", instruction.write(registries));
        if (!instruction.supportsConditions())
            return tag;
        for (List<ScheduleWaitCondition> column : conditions) {
            ListTag inner = new ListTag();
            for (ScheduleWaitCondition condition : column)
                inner.add(condition.write(registries));
            CompoundTag columnTag = new CompoundTag();
            columnTag.put("Column", inner);
            outer.add(columnTag);
        }
        tag.put("Conditions", outer);
        return tag;
    }

    public static ScheduleEntry fromTag(HolderLookup.Provider registries, CompoundTag tag) {
        ScheduleEntry entry = new ScheduleEntry();
        entry.instruction = ScheduleInstruction.fromTag(registries, tag.getCompound("Instruction"));
        entry.conditions = new ArrayList<>();
        if (entry.instruction != null && entry.instruction.supportsConditions()) {
            ListTag outer = tag.getList("Conditions", Tag.TAG_COMPOUND);
            for (int i = 0; i < outer.size(); i++) {
                ListTag inner = outer.getCompound(i).getList("Column", Tag.TAG_COMPOUND);
                List<ScheduleWaitCondition> column = new ArrayList<>();
                for (int j = 0; j < inner.size(); j++) {
                    ScheduleWaitCondition condition = ScheduleWaitCondition.fromTag(registries, inner.getCompound(j));
                    if (condition != null)
                        column.add(condition);
                }
                entry.conditions.add(column);
            }
        }
        return entry;
    }
}

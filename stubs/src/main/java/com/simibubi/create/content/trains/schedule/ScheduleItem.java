// Stand-in for Create: the train schedule item, enough for the mod's code to run.
package com.simibubi.create.content.trains.schedule;

import com.simibubi.create.AllDataComponents;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Has no use or entity-click handling, unlike Create's item, which opens the editor and applies
 * schedules to trains.
 */
public class ScheduleItem extends Item {
    public ScheduleItem(Properties properties) {
        super(properties);
    }

    public static Schedule getSchedule(HolderLookup.Provider registries, ItemStack stack) {
        if (!stack.has(AllDataComponents.TRAIN_SCHEDULE))
            return null;
        CompoundTag tag = stack.get(AllDataComponents.TRAIN_SCHEDULE);
        return tag == null ? null : Schedule.fromTag(registries, tag);
    }
}

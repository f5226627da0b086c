// Stand-in for Create: the packet that saves an edited schedule onto the held schedule item, enough for the mod's code to run.
package com.simibubi.create.content.trains.schedule;

import com.simibubi.create.AllDataComponents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public record ScheduleEditPacket(Schedule schedule) {
    public void handle(ServerPlayer sender) {
        ItemStack mainHandItem = sender.getMainHandItem();
        if (!(mainHandItem.getItem() instanceof ScheduleItem))
            return;
        if (schedule.entries.isEmpty())
            mainHandItem.remove(AllDataComponents.TRAIN_SCHEDULE);
        else
            mainHandItem.set(AllDataComponents.TRAIN_SCHEDULE, schedule.write(sender.registryAccess()));
    }
}

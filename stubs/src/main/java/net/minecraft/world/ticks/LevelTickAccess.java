// Stand-in for Minecraft: the scheduled ticks of a level for one kind of thing (blocks or fluids).
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

public interface LevelTickAccess<T> {
    boolean hasScheduledTick(BlockPos pos, T type);

    boolean willTickThisTick(BlockPos pos, T type);
}

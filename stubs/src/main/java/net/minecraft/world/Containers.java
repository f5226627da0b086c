// Stand-in for Minecraft: drops item stacks into the world.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {}

    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        while (!stack.isEmpty()) {
            // Spawns whole stacks at the exact point; Minecraft scatters random 10–30 item chunks
            // with motion.
            ItemEntity entity = new ItemEntity(level, x, y, z, stack.split(Math.max(1, stack.getMaxStackSize())));
            level.addFreshEntity(entity);
        }
    }

    public static void dropContents(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), container.getItem(i));
        }
    }
}

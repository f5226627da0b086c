// Stand-in for Minecraft: the blaze mob.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft's Blaze, a Monster with flight and fireballs, this stub adds nothing over Mob.
 */
public class Blaze extends Mob implements Enemy {
    public Blaze(EntityType<? extends Blaze> type, Level level) {
        super(type, level);
    }
}

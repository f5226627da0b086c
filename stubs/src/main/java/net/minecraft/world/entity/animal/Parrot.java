// Stand-in for Minecraft: the parrot mob.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Extends Mob directly, unlike Minecraft's Parrot, which extends ShoulderRidingEntity.
 */
public class Parrot extends Mob {
    public Parrot(EntityType<? extends Parrot> type, Level level) {
        super(type, level);
    }
}

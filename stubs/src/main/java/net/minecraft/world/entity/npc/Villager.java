// Stand-in for Minecraft: the villager mob.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft's Villager, which extends AbstractVillager and trades, this stub adds nothing
 * over Mob.
 */
public class Villager extends Mob {
    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }
}

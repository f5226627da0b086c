// Stand-in for Create: which hat model an entity wears (none here; hats are client models).
package com.simibubi.create.content.equipment.hats;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import net.minecraft.world.entity.LivingEntity;

public class EntityHats {
    public static PartialModel getHatFor(LivingEntity entity) {
        return null;
    }
}

// Stand-in for Create: the entity that carries a contraption.
package com.simibubi.create.content.contraptions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractContraptionEntity extends Entity {
    protected Contraption contraption;

    public AbstractContraptionEntity(EntityType<?> entityTypeIn, Level worldIn) {
        super(entityTypeIn, worldIn);
    }

    public Contraption getContraption() { return contraption; }

    public void setContraption(Contraption contraption) {
        this.contraption = contraption;
        if (contraption != null) contraption.entity = this;
    }

    public Vec3 getAnchorVec() { return position(); }

    /** A position in the contraption's own space, placed in the world (this one does not turn). */
    public Vec3 toGlobalVector(Vec3 localVec, float partialTicks) {
        return localVec.add(getAnchorVec());
    }

    /**
     * Empty in this stub; Create's disassemble places the blocks back.
     */
    public void disassemble() {
    }
}

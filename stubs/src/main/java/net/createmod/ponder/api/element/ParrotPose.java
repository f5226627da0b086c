// Stand-in for Ponder: how a Ponder parrot moves each tick.
package net.createmod.ponder.api.element;

import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.phys.Vec3;

public abstract class ParrotPose {
    public abstract void tick(PonderScene scene, Parrot parrot, Vec3 location);

    public static class FacePointOfInterestPose extends ParrotPose {
        /**
         * Does nothing here; Ponder's turns the parrot toward the scene's point of interest.
         */
        @Override
        public void tick(PonderScene scene, Parrot parrot, Vec3 location) {
        }
    }
}

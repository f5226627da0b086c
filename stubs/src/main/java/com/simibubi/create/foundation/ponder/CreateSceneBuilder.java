// Stand-in for Create: Create's additions to Ponder's scene builder.
package com.simibubi.create.foundation.ponder;

import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.ParrotElement;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.Selection;
import net.createmod.ponder.foundation.PonderSceneBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * These world, effects and special instructions only record a line naming the call in the scene,
 * whereas Create's add instructions that animate or change the scene.
 */
public class CreateSceneBuilder extends PonderSceneBuilder {
    public CreateSceneBuilder(SceneBuilder baseSceneBuilder) {
        super(baseSceneBuilder.getScene());
        if (baseSceneBuilder instanceof PonderSceneBuilder base) setHolderLookupProvider(base.world().getHolderLookupProvider());
    }

    @Override
    public WorldInstructions world() { return new WorldInstructions(); }

    @Override
    public EffectInstructions effects() { return new EffectInstructions(); }

    @Override
    public SpecialInstructions special() { return new SpecialInstructions(); }

    public class WorldInstructions extends World {
        public void setKineticSpeed(Selection selection, float speed) { scene.record("setKineticSpeed " + speed); }
        public void animateBogey(BlockPos pos, float distance, int duration) { scene.record("animateBogey " + pos); }
        public void toggleControls(BlockPos position) { scene.record("toggleControls " + position); }
        public void animateTrainStation(BlockPos position, boolean trainPresent) { scene.record("animateTrainStation " + position); }
        public void flapFunnel(BlockPos position, boolean outward) { scene.record("flapFunnel " + position); }
        public void setFilterData(Selection selection, Class<? extends BlockEntity> beType, ItemStack filter) {
            scene.record("setFilterData " + beType.getSimpleName());
        }
    }

    public class EffectInstructions extends Effects {
        public void rotationSpeedIndicator(BlockPos pos) { scene.record("rotationSpeedIndicator " + pos); }
    }

    public class SpecialInstructions extends Special {
        public void conductorBirb(ElementLink<ParrotElement> birb, boolean conductor) { scene.record("conductorBirb " + conductor); }
    }
}

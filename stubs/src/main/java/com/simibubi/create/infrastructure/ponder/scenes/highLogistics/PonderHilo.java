// Stand-in for Create: shared steps of Create's high-logistics Ponder scenes.
package com.simibubi.create.infrastructure.ponder.scenes.highLogistics;

import com.simibubi.create.foundation.ponder.CreateSceneBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

public class PonderHilo {
    public static void linkEffect(CreateSceneBuilder scene, BlockPos pos) {
        scene.getScene().record("linkEffect " + pos);
    }

    public static void packagerCreate(CreateSceneBuilder scene, BlockPos pos, ItemStack box) {
        scene.getScene().record("packagerCreate " + pos);
    }

    public static void packagerClear(CreateSceneBuilder scene, BlockPos pos) {
        scene.getScene().record("packagerClear " + pos);
    }
}

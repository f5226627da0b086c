/*
 * Wraps a baked model for the adaptive bridge. When model data is requested, it adds the row width
 * computed by AdaptiveBridgeStructureModelData. When quads are requested, it returns the wrapped
 * model's quads without the ones that face up.
 */
package com.daltedex.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

final class AdaptiveBridgeStructureModel extends BakedModelWrapper<BakedModel> {
    AdaptiveBridgeStructureModel(BakedModel original) {
        super(original);
    }

    @Override
    public ModelData getModelData(
            BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
        // derive() keeps any entries already in the incoming data and adds or replaces only
        // PROPERTY.
        return data.derive()
                .with(
                        AdaptiveBridgeStructureModelData.PROPERTY,
                        AdaptiveBridgeStructureModelData.from(level, pos, state))
                .build();
    }

    @Override
    public List<BakedQuad> getQuads(
            BlockState state, Direction side, RandomSource random,
            ModelData data, RenderType renderType) {
        List<BakedQuad> quads = new ArrayList<>();
        // Drop the upward-facing quads; keep every other face.
        for (var quad : originalModel.getQuads(state, side, random, data, renderType)) {
            // The filter looks at the face direction of each quad, not the side being asked for.
            // So up-facing quads are also dropped from the general list requested with a null
            // side.
            if (quad.getDirection() != Direction.UP) {
                quads.add(quad);
            }
        }
        return quads;
    }
}

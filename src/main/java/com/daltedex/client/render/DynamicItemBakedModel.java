package com.daltedex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

/**
 * Wraps a resource model so that item drawing goes to a custom item renderer.
 * The wrapper keeps the source model's quads, particles, overrides, and display
 * transforms, while {@link #isCustomRenderer()} sends the actual drawing to the item renderer.
 */
public final class DynamicItemBakedModel extends BakedModelWrapper<BakedModel> {
    /**
     * Keyed by identity, so each override model gets exactly one wrapper; the map only grows and
     * is never cleared.
     */
    private final Map<BakedModel, BakedModel> wrappedOverrides = new IdentityHashMap<>();
    private final ItemOverrides overrides;

    public DynamicItemBakedModel(BakedModel originalModel) {
        super(originalModel);
        ItemOverrides delegate = originalModel.getOverrides();
        this.overrides = new ItemOverrides() {
            @Override
            public BakedModel resolve(BakedModel ignored, ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
                BakedModel resolved = delegate.resolve(originalModel, stack, level, entity, seed);
                // A missing override or one that resolves back to the source model keeps this
                // wrapper, so custom rendering still applies.
                if (resolved == null || resolved == originalModel) return DynamicItemBakedModel.this;
                // An override that is already a wrapper is returned as is, so wrappers never nest.
                if (resolved instanceof DynamicItemBakedModel) return resolved;
                // An override may return another resource model; wrap it once and reuse the wrapper.
                return wrappedOverrides.computeIfAbsent(resolved, DynamicItemBakedModel::new);
            }
        };
    }

    /**
     * Always true, so item drawing goes to the custom item renderer instead of this model's quads.
     */
    @Override public boolean isCustomRenderer() { return true; }

    @Override public ItemOverrides getOverrides() { return overrides; }

    /**
     * Returning this rather than the wrapped model's result keeps the custom renderer in charge
     * after the transform is applied.
     */
    @Override public BakedModel applyTransform(ItemDisplayContext displayContext, PoseStack poseStack, boolean applyLeftHandTransform) {
        // Apply the wrapped model's display transform but keep this wrapper as the model to render.
        originalModel.applyTransform(displayContext, poseStack, applyLeftHandTransform);
        return this;
    }

    public BakedModel originalModel() { return originalModel; }
}

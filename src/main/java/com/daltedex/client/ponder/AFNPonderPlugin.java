/*
 * Ponder plugin for the create_afn namespace that passes scene and tag registration on to
 * AFNPonderScenes and AFNPonderTags, each with the helper Ponder supplies.
 */
package com.daltedex.client.ponder;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.registration.PonderTagRegistrationHelper;
import net.minecraft.resources.ResourceLocation;

public final class AFNPonderPlugin implements PonderPlugin {
    @Override
    public String getModId() {
        // Same id as the @Mod annotation on AFNPonderClient.
        return "create_afn";
    }

    @Override
    public void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {
        AFNPonderScenes.register(helper);
    }

    @Override
    public void registerTags(PonderTagRegistrationHelper<ResourceLocation> helper) {
        AFNPonderTags.register(helper);
    }
}

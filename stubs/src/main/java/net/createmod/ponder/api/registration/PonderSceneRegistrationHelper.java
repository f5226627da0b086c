// Stand-in for Ponder: registers Ponder story boards for components.
package net.createmod.ponder.api.registration;

import net.createmod.ponder.api.scene.PonderStoryBoard;
import net.minecraft.resources.ResourceLocation;

public interface PonderSceneRegistrationHelper<T> {
    MultiSceneBuilder<T> forComponents(T... components);

    interface MultiSceneBuilder<T> {
        MultiSceneBuilder<T> addStoryBoard(ResourceLocation schematicLocation, PonderStoryBoard storyBoard, T... tags);
        MultiSceneBuilder<T> addStoryBoard(String schematicPath, PonderStoryBoard storyBoard, T... tags);
    }
}

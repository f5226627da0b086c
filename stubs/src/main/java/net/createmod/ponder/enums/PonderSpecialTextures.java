// Stand-in for Ponder: Ponder's special texture ids.
package net.createmod.ponder.enums;

import net.minecraft.resources.ResourceLocation;

public enum PonderSpecialTextures {
    BLANK("blank.png");

    private final ResourceLocation location;

    PonderSpecialTextures(String filename) {
        this.location = ResourceLocation.fromNamespaceAndPath("ponder", "textures/special/" + filename);
    }

    public ResourceLocation getLocation() { return location; }
}

// Stand-in for Minecraft: bakes models (bare type from the NeoForge family; members belong to MC client).
package net.minecraft.client.resources.model;

public class ModelBakery {
}

// Stand-in for Minecraft: bakes block and item models; only its type is used.
package net.minecraft.client.resources.model;

public class ModelBakery {
}

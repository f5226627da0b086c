// Stand-in for Create: the client helper that shows a package port's connection (drawing does nothing here).
package com.simibubi.create.content.logistics.packagePort;

import net.createmod.catnip.theme.Color;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public class PackagePortTargetSelectionHandler {
    public static void animateConnection(Minecraft mc, Vec3 source, Vec3 target, Color color) {}
}

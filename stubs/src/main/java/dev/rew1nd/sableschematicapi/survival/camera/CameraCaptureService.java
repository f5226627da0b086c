// Stand-in for Sable Schematic API: captures a blueprint from what a player's camera sees.
package dev.rew1nd.sableschematicapi.survival.camera;

import net.minecraft.network.chat.Component;

public final class CameraCaptureService {
    public record Result(boolean success, Component message) {
    }

    private CameraCaptureService() {
    }
}

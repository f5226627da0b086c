// Stand-in for Dashpanels: the module a player's cursor hit on a panel.
package moth.boxxed.panels.api.module;

import net.minecraft.world.phys.Vec3;

public record ModuleHitResult(Module module, Vec3 location) {
}

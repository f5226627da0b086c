// Stand-in for Dashpanels: the panel's ticker, ticking every module on it each game tick.
package moth.boxxed.panels.content.panel;

import java.util.List;
import moth.boxxed.panels.api.module.Module;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;

public class PanelTicker implements BlockEntityTicker<PanelBlockEntity> {
    @Override
    public void tick(Level level, BlockPos pos, BlockState state, PanelBlockEntity panel) {
        // A copy, so a module that adds or removes modules while ticking does not break the loop.
        for (Module module : List.copyOf(panel.getModules().values())) {
            module.tick(level, pos, state);
        }
    }
}

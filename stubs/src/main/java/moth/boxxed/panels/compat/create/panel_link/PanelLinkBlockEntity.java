// Stand-in for Dashpanels: a panel link block entity: a network member that bridges modules to Create redstone links.
package moth.boxxed.panels.compat.create.panel_link;

import moth.boxxed.panels.api.module.ModuleMap;
import moth.boxxed.panels.api.network.ModulesNetworkMember;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PanelLinkBlockEntity extends ModulesNetworkMember {
    private final ModuleLinkEntries moduleEntries = new ModuleLinkEntries();
    private final ModuleMap noModules = new ModuleMap();

    public PanelLinkBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ModuleLinkEntries getModuleEntries() {
        return moduleEntries;
    }

    @Override
    public ModuleMap getModules() {
        return noModules;
    }
}

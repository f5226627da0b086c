// Stand-in for Dashpanels: a panel link block entity: a network member that bridges modules to Create redstone links (block and type registered as dashpanels:panel_link).
package moth.boxxed.panels.compat.create.panel_link;

import moth.boxxed.panels.api.module.ModuleMap;
import moth.boxxed.panels.api.network.ModulesNetworkMember;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class PanelLinkBlockEntity extends ModulesNetworkMember {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("dashpanels", "panel_link");
    public static final Block BLOCK = Registry.register(BuiltInRegistries.BLOCK, ID, new BaseEntityBlock(BlockBehaviour.Properties.of()) {
        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new PanelLinkBlockEntity(TYPE, pos, state);
        }
    });
    public static final BlockEntityType<PanelLinkBlockEntity> TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ID,
            new BlockEntityType<>((pos, state) -> new PanelLinkBlockEntity(PanelLinkBlockEntity.TYPE, pos, state), Set.of(BLOCK), null));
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

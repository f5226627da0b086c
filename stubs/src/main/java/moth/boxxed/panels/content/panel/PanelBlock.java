// Stand-in for Dashpanels: the panel block, which carries a panel block entity and its ticker (registered as dashpanels:panel), registering the panel link beside it.
package moth.boxxed.panels.content.panel;

import moth.boxxed.panels.compat.create.panel_link.PanelLinkBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class PanelBlock extends Block implements EntityBlock {
    public static final PanelBlock PANEL = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("dashpanels", "panel"), new PanelBlock(BlockBehaviour.Properties.of()));
    public static final Block PANEL_LINK = PanelLinkBlockEntity.BLOCK;

    public PanelBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PanelBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return type == PanelBlockEntity.TYPE ? (BlockEntityTicker<T>) new PanelTicker() : null;
    }
}

// Stand-in for Dashpanels: a placed panel's block entity, holding its modules (registered as dashpanels:panel).
package moth.boxxed.panels.content.panel;

import java.util.Set;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PanelBlockEntity extends AbstractPanelBlockEntity {
    public static final BlockEntityType<PanelBlockEntity> TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("dashpanels", "panel"),
            new BlockEntityType<>(PanelBlockEntity::new, Set.of(), null));

    public PanelBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }
}

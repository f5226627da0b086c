// Stand-in for Create Flight Control: the navigation terminal, with its goggle telemetry and visual target (block and type registered as create_flight_control:navigation_terminal).
package ace.flight.block;

import ace.flight.navigation.NavigationGoggleTelemetry;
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
import net.minecraft.world.phys.Vec3;

public class NavigationTerminalBlockEntity extends BlockEntity {
    public static final Block BLOCK = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "navigation_terminal"), new BaseEntityBlock(BlockBehaviour.Properties.of()) {
                @Override
                public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
                    return new NavigationTerminalBlockEntity(pos, state);
                }
            });
    public static final BlockEntityType<NavigationTerminalBlockEntity> TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "navigation_terminal"),
            new BlockEntityType<>(NavigationTerminalBlockEntity::new, Set.of(BLOCK), null));
    private NavigationGoggleTelemetry goggleTelemetry = new NavigationGoggleTelemetry(false, NavigationGoggleTelemetry.Phase.IDLE, 0, 0, NavigationGoggleTelemetry.ProgressKind.NONE, 0);
    private Vec3 visualTargetWorld;

    public NavigationTerminalBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    public void setNavigation(NavigationGoggleTelemetry telemetry, Vec3 target) {
        goggleTelemetry = telemetry;
        visualTargetWorld = target;
        setChanged();
    }
}

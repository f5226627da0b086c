// Stand-in for Create Flight Control: its control blocks and block entity types (with the navigation terminal's), registered under create_flight_control ids when first used.
package ace.flight.registry;

import ace.flight.block.AltitudeHoldBlockEntity;
import ace.flight.block.AngularVelocityCouplerBlockEntity;
import ace.flight.block.AttitudeDisplayBlockEntity;
import ace.flight.block.AttitudeHoldBlockEntity;
import ace.flight.block.DistanceCouplerBlockEntity;
import ace.flight.block.HudProjectorBlockEntity;
import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.block.NavigationTerminalBlockEntity;
import ace.flight.block.VelocityCouplerBlockEntity;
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

public final class FlightControlRegistry {
    public static final BlockEntityType<NavigationTerminalBlockEntity> NAVIGATION_TERMINAL = NavigationTerminalBlockEntity.TYPE;
    public static final BlockEntityType<AttitudeHoldBlockEntity> ATTITUDE_HOLD = type("attitude_hold", AttitudeHoldBlockEntity::new);
    public static final BlockEntityType<AltitudeHoldBlockEntity> ALTITUDE_HOLD = type("altitude_hold", AltitudeHoldBlockEntity::new);
    public static final BlockEntityType<DistanceCouplerBlockEntity> DISTANCE_COUPLER = type("distance_coupler", DistanceCouplerBlockEntity::new);
    public static final BlockEntityType<VelocityCouplerBlockEntity> VELOCITY_COUPLER = type("velocity_coupler", VelocityCouplerBlockEntity::new);
    public static final BlockEntityType<AngularVelocityCouplerBlockEntity> ANGULAR_VELOCITY_COUPLER =
            type("angular_velocity_coupler", AngularVelocityCouplerBlockEntity::new);
    public static final BlockEntityType<MouseFlightControllerBlockEntity> MOUSE_FLIGHT_CONTROLLER =
            type("mouse_flight_controller", MouseFlightControllerBlockEntity::new);
    public static final BlockEntityType<AttitudeDisplayBlockEntity> ATTITUDE_DISPLAY = type("attitude_display", AttitudeDisplayBlockEntity::new);
    public static final BlockEntityType<HudProjectorBlockEntity> HUD_PROJECTOR = type("hud_projector", HudProjectorBlockEntity::new);

    private FlightControlRegistry() {}

    interface Factory<T extends BlockEntity> {
        T create(BlockEntityType<?> type, BlockPos pos, BlockState state);
    }

    /** Registers a block carrying the block entity and the type under the same id. */
    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> BlockEntityType<T> type(String path, Factory<T> factory) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("create_flight_control", path);
        BlockEntityType<?>[] holder = new BlockEntityType<?>[1];
        Block block = Registry.register(BuiltInRegistries.BLOCK, id, new BaseEntityBlock(BlockBehaviour.Properties.of()) {
            @Override
            public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
                return holder[0].create(pos, state);
            }
        });
        holder[0] = new BlockEntityType<T>((pos, state) -> factory.create(holder[0], pos, state), Set.of(block), null);
        return (BlockEntityType<T>) Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id, holder[0]);
    }
}

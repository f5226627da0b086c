// Stand-in for Create: Create's block entity types.
package com.simibubi.create;

import com.simibubi.create.content.kinetics.press.MechanicalPressBlockEntity;
import com.simibubi.create.content.logistics.depot.DepotBlockEntity;
import com.simibubi.create.content.kinetics.deployer.DeployerBlockEntity;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import com.simibubi.create.content.kinetics.speedController.SpeedControllerBlockEntity;
import com.simibubi.create.content.kinetics.transmission.sequencer.SequencedGearshiftBlockEntity;
import com.simibubi.create.content.logistics.depot.EjectorBlockEntity;
import com.simibubi.create.content.logistics.packagePort.frogport.FrogportBlockEntity;
import com.simibubi.create.content.logistics.packagePort.postbox.PostboxBlockEntity;
import com.simibubi.create.content.logistics.packagerLink.PackagerLinkBlockEntity;
import com.simibubi.create.content.logistics.stockTicker.StockTickerBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity;
import com.tterrag.registrate.util.entry.BlockEntityEntry;
import java.util.function.Supplier;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class AllBlockEntityTypes {
    public static final BlockEntityEntry<CreativeMotorBlockEntity> MOTOR = entry("motor",
            () -> BlockEntityType.Builder.of((pos, state) -> new CreativeMotorBlockEntity(AllBlockEntityTypes.MOTOR.get(), pos, state),
                    AllBlocks.CREATIVE_MOTOR.get()).build(null));
    public static final BlockEntityEntry<SpeedControllerBlockEntity> ROTATION_SPEED_CONTROLLER = entry("rotation_speed_controller",
            () -> BlockEntityType.Builder.of((pos, state) -> new SpeedControllerBlockEntity(AllBlockEntityTypes.ROTATION_SPEED_CONTROLLER.get(), pos, state),
                    AllBlocks.ROTATION_SPEED_CONTROLLER.get()).build(null));
    public static final BlockEntityEntry<DeployerBlockEntity> DEPLOYER = entry("deployer",
            () -> BlockEntityType.Builder.of((pos, state) -> new DeployerBlockEntity(AllBlockEntityTypes.DEPLOYER.get(), pos, state)).build(null));
    public static final BlockEntityEntry<SequencedGearshiftBlockEntity> SEQUENCED_GEARSHIFT = entry("sequenced_gearshift",
            () -> BlockEntityType.Builder.of((pos, state) -> new SequencedGearshiftBlockEntity(AllBlockEntityTypes.SEQUENCED_GEARSHIFT.get(), pos, state)).build(null));
    public static final BlockEntityEntry<DisplayLinkBlockEntity> DISPLAY_LINK = entry("display_link",
            () -> BlockEntityType.Builder.of((pos, state) -> new DisplayLinkBlockEntity(AllBlockEntityTypes.DISPLAY_LINK.get(), pos, state),
                    AllBlocks.DISPLAY_LINK.get()).build(null));
    public static final BlockEntityEntry<EjectorBlockEntity> WEIGHTED_EJECTOR = entry("weighted_ejector",
            () -> BlockEntityType.Builder.of((pos, state) -> new EjectorBlockEntity(AllBlockEntityTypes.WEIGHTED_EJECTOR.get(), pos, state)).build(null));
    public static final BlockEntityEntry<RedstoneLinkBlockEntity> REDSTONE_LINK = entry("redstone_link",
            () -> BlockEntityType.Builder.of((pos, state) -> new RedstoneLinkBlockEntity(AllBlockEntityTypes.REDSTONE_LINK.get(), pos, state),
                    AllBlocks.REDSTONE_LINK.get()).build(null));
    public static final BlockEntityEntry<StockTickerBlockEntity> STOCK_TICKER = entry("stock_ticker",
            () -> BlockEntityType.Builder.of((pos, state) -> new StockTickerBlockEntity(AllBlockEntityTypes.STOCK_TICKER.get(), pos, state),
                    AllBlocks.STOCK_TICKER.get()).build(null));
    public static final BlockEntityEntry<PostboxBlockEntity> PACKAGE_POSTBOX = entry("package_postbox",
            () -> BlockEntityType.Builder.of((pos, state) -> new PostboxBlockEntity(AllBlockEntityTypes.PACKAGE_POSTBOX.get(), pos, state)).build(null));
    public static final BlockEntityEntry<FrogportBlockEntity> PACKAGE_FROGPORT = entry("package_frogport",
            () -> BlockEntityType.Builder.of((pos, state) -> new FrogportBlockEntity(AllBlockEntityTypes.PACKAGE_FROGPORT.get(), pos, state)).build(null));
    public static final BlockEntityEntry<PackagerLinkBlockEntity> PACKAGER_LINK = entry("packager_link",
            () -> BlockEntityType.Builder.of((pos, state) -> new PackagerLinkBlockEntity(AllBlockEntityTypes.PACKAGER_LINK.get(), pos, state),
                    AllBlocks.STOCK_LINK.get()).build(null));

    public static final BlockEntityEntry<MechanicalPressBlockEntity> MECHANICAL_PRESS = entry("mechanical_press",
            () -> BlockEntityType.Builder.of((pos, state) -> new MechanicalPressBlockEntity(AllBlockEntityTypes.MECHANICAL_PRESS.get(), pos, state),
                    AllBlocks.MECHANICAL_PRESS.get()).build(null));
    public static final BlockEntityEntry<DepotBlockEntity> DEPOT = entry("depot",
            () -> BlockEntityType.Builder.of((pos, state) -> new DepotBlockEntity(AllBlockEntityTypes.DEPOT.get(), pos, state),
                    AllBlocks.DEPOT.get()).build(null));

    private static <T extends BlockEntity> BlockEntityEntry<T> entry(String name, Supplier<BlockEntityType<T>> factory) {
        return new BlockEntityEntry<>(Create.asResource(name), factory);
    }
}

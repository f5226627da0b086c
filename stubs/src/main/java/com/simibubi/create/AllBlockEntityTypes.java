// Stand-in for Create: Create's block entity types.
package com.simibubi.create;

import com.simibubi.create.content.kinetics.press.MechanicalPressBlockEntity;
import com.simibubi.create.content.logistics.depot.DepotBlockEntity;
import com.simibubi.create.content.logistics.funnel.FunnelBlockEntity;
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
import com.simibubi.create.content.decoration.placard.PlacardBlockEntity;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.content.logistics.tableCloth.TableClothBlockEntity;
import com.simibubi.create.content.trains.display.FlapDisplayBlockEntity;
import com.simibubi.create.content.trains.station.StationBlockEntity;

import com.simibubi.create.content.kinetics.mechanicalArm.ArmBlockEntity;
import com.simibubi.create.content.kinetics.saw.SawBlockEntity;
import com.simibubi.create.content.logistics.tunnel.BrassTunnelBlockEntity;
import com.simibubi.create.content.processing.basin.BasinBlockEntity;
import com.simibubi.create.content.redstone.diodes.PulseRepeaterBlockEntity;
import com.tterrag.registrate.util.entry.BlockEntityEntry;
import com.tterrag.registrate.util.entry.RegistryEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class AllBlockEntityTypes {
    private static final List<BlockEntityEntry<?>> ENTRIES = new ArrayList<>();

    public static final BlockEntityEntry<CreativeMotorBlockEntity> MOTOR = entry("motor",
            () -> BlockEntityType.Builder.of((pos, state) -> new CreativeMotorBlockEntity(AllBlockEntityTypes.MOTOR.get(), pos, state),
                    AllBlocks.CREATIVE_MOTOR.get()).build(null));
    public static final BlockEntityEntry<SpeedControllerBlockEntity> ROTATION_SPEED_CONTROLLER = entry("rotation_speed_controller",
            () -> BlockEntityType.Builder.of((pos, state) -> new SpeedControllerBlockEntity(AllBlockEntityTypes.ROTATION_SPEED_CONTROLLER.get(), pos, state),
                    AllBlocks.ROTATION_SPEED_CONTROLLER.get()).build(null));
    public static final BlockEntityEntry<DeployerBlockEntity> DEPLOYER = entry("deployer",
            () -> BlockEntityType.Builder.of((pos, state) -> new DeployerBlockEntity(AllBlockEntityTypes.DEPLOYER.get(), pos, state), AllBlocks.DEPLOYER.get()).build(null));
    public static final BlockEntityEntry<SequencedGearshiftBlockEntity> SEQUENCED_GEARSHIFT = entry("sequenced_gearshift",
            () -> BlockEntityType.Builder.of((pos, state) -> new SequencedGearshiftBlockEntity(AllBlockEntityTypes.SEQUENCED_GEARSHIFT.get(), pos, state), AllBlocks.SEQUENCED_GEARSHIFT.get()).build(null));
    public static final BlockEntityEntry<DisplayLinkBlockEntity> DISPLAY_LINK = entry("display_link",
            () -> BlockEntityType.Builder.of((pos, state) -> new DisplayLinkBlockEntity(AllBlockEntityTypes.DISPLAY_LINK.get(), pos, state),
                    AllBlocks.DISPLAY_LINK.get()).build(null));
    public static final BlockEntityEntry<EjectorBlockEntity> WEIGHTED_EJECTOR = entry("weighted_ejector",
            () -> BlockEntityType.Builder.of((pos, state) -> new EjectorBlockEntity(AllBlockEntityTypes.WEIGHTED_EJECTOR.get(), pos, state),
                    AllBlocks.WEIGHTED_EJECTOR.get()).build(null));
    public static final BlockEntityEntry<RedstoneLinkBlockEntity> REDSTONE_LINK = entry("redstone_link",
            () -> BlockEntityType.Builder.of((pos, state) -> new RedstoneLinkBlockEntity(AllBlockEntityTypes.REDSTONE_LINK.get(), pos, state),
                    AllBlocks.REDSTONE_LINK.get()).build(null));
    public static final BlockEntityEntry<StockTickerBlockEntity> STOCK_TICKER = entry("stock_ticker",
            () -> BlockEntityType.Builder.of((pos, state) -> new StockTickerBlockEntity(AllBlockEntityTypes.STOCK_TICKER.get(), pos, state),
                    AllBlocks.STOCK_TICKER.get()).build(null));
    public static final BlockEntityEntry<PostboxBlockEntity> PACKAGE_POSTBOX = entry("package_postbox",
            () -> BlockEntityType.Builder.of((pos, state) -> new PostboxBlockEntity(AllBlockEntityTypes.PACKAGE_POSTBOX.get(), pos, state),
                    Arrays.stream(DyeColor.values()).map(color -> AllBlocks.PACKAGE_POSTBOXES.get(color).get()).toArray(Block[]::new)).build(null));
    public static final BlockEntityEntry<FrogportBlockEntity> PACKAGE_FROGPORT = entry("package_frogport",
            () -> BlockEntityType.Builder.of((pos, state) -> new FrogportBlockEntity(AllBlockEntityTypes.PACKAGE_FROGPORT.get(), pos, state),
                    AllBlocks.PACKAGE_FROGPORT.get()).build(null));
    public static final BlockEntityEntry<PackagerLinkBlockEntity> PACKAGER_LINK = entry("packager_link",
            () -> BlockEntityType.Builder.of((pos, state) -> new PackagerLinkBlockEntity(AllBlockEntityTypes.PACKAGER_LINK.get(), pos, state),
                    AllBlocks.STOCK_LINK.get()).build(null));

    public static final BlockEntityEntry<PackagerBlockEntity> PACKAGER = entry("packager",
            () -> BlockEntityType.Builder.of((pos, state) -> new PackagerBlockEntity(AllBlockEntityTypes.PACKAGER.get(), pos, state),
                    AllBlocks.PACKAGER.get()).build(null));
    public static final BlockEntityEntry<TableClothBlockEntity> TABLE_CLOTH = entry("table_cloth",
            () -> BlockEntityType.Builder.of((pos, state) -> new TableClothBlockEntity(AllBlockEntityTypes.TABLE_CLOTH.get(), pos, state),
                    Arrays.stream(DyeColor.values()).map(color -> AllBlocks.TABLE_CLOTHS.get(color).get()).toArray(Block[]::new)).build(null));
    public static final BlockEntityEntry<StationBlockEntity> TRACK_STATION = entry("track_station",
            () -> BlockEntityType.Builder.of((pos, state) -> new StationBlockEntity(AllBlockEntityTypes.TRACK_STATION.get(), pos, state),
                    AllBlocks.TRACK_STATION.get()).build(null));
    public static final BlockEntityEntry<PlacardBlockEntity> PLACARD = entry("placard",
            () -> BlockEntityType.Builder.of((pos, state) -> new PlacardBlockEntity(AllBlockEntityTypes.PLACARD.get(), pos, state),
                    AllBlocks.PLACARD.get()).build(null));
    public static final BlockEntityEntry<FlapDisplayBlockEntity> FLAP_DISPLAY = entry("flap_display",
            () -> BlockEntityType.Builder.of((pos, state) -> new FlapDisplayBlockEntity(AllBlockEntityTypes.FLAP_DISPLAY.get(), pos, state),
                    AllBlocks.DISPLAY_BOARD.get()).build(null));

    public static final BlockEntityEntry<MechanicalPressBlockEntity> MECHANICAL_PRESS = entry("mechanical_press",
            () -> BlockEntityType.Builder.of((pos, state) -> new MechanicalPressBlockEntity(AllBlockEntityTypes.MECHANICAL_PRESS.get(), pos, state),
                    AllBlocks.MECHANICAL_PRESS.get()).build(null));
    /**
     * Only the brass funnel is a valid block here, whereas Create's funnel type also covers the
     * brass belt funnel and both andesite funnels.
     */
    public static final BlockEntityEntry<FunnelBlockEntity> FUNNEL = entry("funnel",
            () -> BlockEntityType.Builder.of((pos, state) -> new FunnelBlockEntity(AllBlockEntityTypes.FUNNEL.get(), pos, state),
                    AllBlocks.BRASS_FUNNEL.get()).build(null));
    public static final BlockEntityEntry<DepotBlockEntity> DEPOT = entry("depot",
            () -> BlockEntityType.Builder.of((pos, state) -> new DepotBlockEntity(AllBlockEntityTypes.DEPOT.get(), pos, state),
                    AllBlocks.DEPOT.get()).build(null));

    // Kinetic machines and contraption movers.
    public static final BlockEntityEntry<com.simibubi.create.content.kinetics.steamEngine.SteamEngineBlockEntity> STEAM_ENGINE = entry("steam_engine",
            () -> BlockEntityType.Builder.of((pos, state) -> new com.simibubi.create.content.kinetics.steamEngine.SteamEngineBlockEntity(AllBlockEntityTypes.STEAM_ENGINE.get(), pos, state),
                    AllBlocks.STEAM_ENGINE.get()).build(null));
    /**
     * Only the copper valve handle is a valid block here, whereas Create's valve handle type also
     * covers each dyed valve handle.
     */
    public static final BlockEntityEntry<com.simibubi.create.content.kinetics.crank.ValveHandleBlockEntity> VALVE_HANDLE = entry("valve_handle",
            () -> BlockEntityType.Builder.of((pos, state) -> new com.simibubi.create.content.kinetics.crank.ValveHandleBlockEntity(AllBlockEntityTypes.VALVE_HANDLE.get(), pos, state),
                    AllBlocks.COPPER_VALVE_HANDLE.get()).build(null));
    public static final BlockEntityEntry<com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity> MECHANICAL_BEARING = entry("mechanical_bearing",
            () -> BlockEntityType.Builder.of((pos, state) -> new com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity(AllBlockEntityTypes.MECHANICAL_BEARING.get(), pos, state),
                    AllBlocks.MECHANICAL_BEARING.get()).build(null));
    public static final BlockEntityEntry<com.simibubi.create.content.contraptions.bearing.WindmillBearingBlockEntity> WINDMILL_BEARING = entry("windmill_bearing",
            () -> BlockEntityType.Builder.of((pos, state) -> new com.simibubi.create.content.contraptions.bearing.WindmillBearingBlockEntity(AllBlockEntityTypes.WINDMILL_BEARING.get(), pos, state),
                    AllBlocks.WINDMILL_BEARING.get()).build(null));
    public static final BlockEntityEntry<com.simibubi.create.content.contraptions.bearing.ClockworkBearingBlockEntity> CLOCKWORK_BEARING = entry("clockwork_bearing",
            () -> BlockEntityType.Builder.of((pos, state) -> new com.simibubi.create.content.contraptions.bearing.ClockworkBearingBlockEntity(AllBlockEntityTypes.CLOCKWORK_BEARING.get(), pos, state),
                    AllBlocks.CLOCKWORK_BEARING.get()).build(null));
    /**
     * Only the sticky piston is a valid block here, whereas Create's mechanical piston type also
     * accepts the plain mechanical piston.
     */
    public static final BlockEntityEntry<com.simibubi.create.content.contraptions.piston.MechanicalPistonBlockEntity> MECHANICAL_PISTON = entry("mechanical_piston",
            () -> BlockEntityType.Builder.of((pos, state) -> new com.simibubi.create.content.contraptions.piston.MechanicalPistonBlockEntity(AllBlockEntityTypes.MECHANICAL_PISTON.get(), pos, state),
                    AllBlocks.STICKY_MECHANICAL_PISTON.get()).build(null));
    public static final BlockEntityEntry<com.simibubi.create.content.contraptions.mounted.CartAssemblerBlockEntity> CART_ASSEMBLER = entry("cart_assembler",
            () -> BlockEntityType.Builder.of((pos, state) -> new com.simibubi.create.content.contraptions.mounted.CartAssemblerBlockEntity(AllBlockEntityTypes.CART_ASSEMBLER.get(), pos, state),
                    AllBlocks.CART_ASSEMBLER.get()).build(null));
    public static final BlockEntityEntry<com.simibubi.create.content.contraptions.actors.roller.RollerBlockEntity> MECHANICAL_ROLLER = entry("mechanical_roller",
            () -> BlockEntityType.Builder.of((pos, state) -> new com.simibubi.create.content.contraptions.actors.roller.RollerBlockEntity(AllBlockEntityTypes.MECHANICAL_ROLLER.get(), pos, state),
                    AllBlocks.MECHANICAL_ROLLER.get()).build(null));

    public static final BlockEntityEntry<PulseRepeaterBlockEntity> PULSE_REPEATER = entry("pulse_repeater",
            () -> BlockEntityType.Builder.of((pos, state) -> new PulseRepeaterBlockEntity(AllBlockEntityTypes.PULSE_REPEATER.get(), pos, state),
                    AllBlocks.PULSE_REPEATER.get()).build(null));
    public static final BlockEntityEntry<BrassTunnelBlockEntity> BRASS_TUNNEL = entry("brass_tunnel",
            () -> BlockEntityType.Builder.of((pos, state) -> new BrassTunnelBlockEntity(AllBlockEntityTypes.BRASS_TUNNEL.get(), pos, state),
                    AllBlocks.BRASS_TUNNEL.get()).build(null));
    public static final BlockEntityEntry<ArmBlockEntity> MECHANICAL_ARM = entry("mechanical_arm",
            () -> BlockEntityType.Builder.of((pos, state) -> new ArmBlockEntity(AllBlockEntityTypes.MECHANICAL_ARM.get(), pos, state),
                    AllBlocks.MECHANICAL_ARM.get()).build(null));
    public static final BlockEntityEntry<SawBlockEntity> SAW = entry("saw",
            () -> BlockEntityType.Builder.of((pos, state) -> new SawBlockEntity(AllBlockEntityTypes.SAW.get(), pos, state),
                    AllBlocks.MECHANICAL_SAW.get()).build(null));
    public static final BlockEntityEntry<BasinBlockEntity> BASIN = entry("basin",
            () -> BlockEntityType.Builder.of((pos, state) -> new BasinBlockEntity(AllBlockEntityTypes.BASIN.get(), pos, state),
                    AllBlocks.BASIN.get()).build(null));

    // Every type is made and registered under create:<name> as soon as Create's block entity types are first used.
    static {
        // Every entry is built and put into the registry as soon as this class is loaded, whereas
        // Create hands its types to Registrate, which registers them during the registry event.
        ENTRIES.forEach(RegistryEntry::get);
    }

    private static <T extends BlockEntity> BlockEntityEntry<T> entry(String name, Supplier<BlockEntityType<T>> factory) {
        ResourceLocation id = Create.asResource(name);
        BlockEntityEntry<T> entry = new BlockEntityEntry<>(id, () -> Create.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id, factory.get()));
        ENTRIES.add(entry);
        return entry;
    }
}

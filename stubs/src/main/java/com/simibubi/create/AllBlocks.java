// Stand-in for Create: Create's blocks.
package com.simibubi.create;

import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.content.logistics.packager.PackagerBlock;
import com.simibubi.create.content.decoration.placard.PlacardBlock;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBlockItem;
import com.simibubi.create.content.logistics.packagerLink.PackagerLinkBlock;
import com.simibubi.create.content.logistics.stockTicker.StockTickerBlock;
import com.simibubi.create.content.logistics.tableCloth.TableClothBlock;
import com.simibubi.create.content.logistics.tableCloth.TableClothBlockItem;
import com.simibubi.create.content.trains.station.StationBlock;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlock;
import com.simibubi.create.content.trains.display.FlapDisplayBlock;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;
import com.simibubi.create.content.kinetics.speedController.SpeedControllerBlock;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.foundation.block.DyedBlockList;
import com.simibubi.create.content.kinetics.press.MechanicalPressBlock;
import com.simibubi.create.content.logistics.depot.DepotBlock;
import com.simibubi.create.content.logistics.funnel.BrassFunnelBlock;

import com.simibubi.create.content.kinetics.mechanicalArm.ArmBlock;
import com.simibubi.create.content.kinetics.saw.SawBlock;
import com.simibubi.create.content.logistics.depot.EjectorBlock;
import com.simibubi.create.content.logistics.packagePort.frogport.FrogportBlock;
import com.simibubi.create.content.logistics.packagePort.postbox.PostboxBlock;
import com.simibubi.create.content.logistics.tunnel.BrassTunnelBlock;
import com.simibubi.create.content.processing.basin.BasinBlock;
import com.simibubi.create.content.redstone.diodes.BrassDiodeBlock;
import com.tterrag.registrate.util.entry.BlockEntry;
import com.tterrag.registrate.util.entry.RegistryEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class AllBlocks {
    private static final List<BlockEntry<?>> ENTRIES = new ArrayList<>();

    /**
     * A plain rotated pillar block stands in for the shaft here, while in Create the shaft is its
     * own ShaftBlock class with kinetic behaviour.
     */
    public static final BlockEntry<RotatedPillarBlock> SHAFT = entry("shaft", () -> new RotatedPillarBlock(BlockBehaviour.Properties.of()));
    /**
     * plain() gives a bare Block with no behaviour of its own, whereas in Create the large
     * cogwheel, speedometer, metal girder, nixie tube, item vault and clipboard are each their own
     * block class.
     */
    public static final BlockEntry<Block> LARGE_COGWHEEL = plain("large_cogwheel");
    public static final BlockEntry<CreativeMotorBlock> CREATIVE_MOTOR =
            entry("creative_motor", () -> new CreativeMotorBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<SpeedControllerBlock> ROTATION_SPEED_CONTROLLER =
            entry("rotation_speed_controller", () -> new SpeedControllerBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<BlazeBurnerBlock> BLAZE_BURNER =
            entry("blaze_burner", () -> new BlazeBurnerBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<Block> SPEEDOMETER = plain("speedometer");
    public static final BlockEntry<Block> METAL_GIRDER = plain("metal_girder");
    public static final BlockEntry<DepotBlock> DEPOT = entry("depot", () -> new DepotBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<MechanicalPressBlock> MECHANICAL_PRESS = entry("mechanical_press", () -> new MechanicalPressBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<RedstoneLinkBlock> REDSTONE_LINK = entry("redstone_link", () -> new RedstoneLinkBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<DisplayLinkBlock> DISPLAY_LINK = entry("display_link", () -> new DisplayLinkBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<FlapDisplayBlock> DISPLAY_BOARD = entry("display_board", () -> new FlapDisplayBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<Block> ORANGE_NIXIE_TUBE = plain("orange_nixie_tube");
    public static final BlockEntry<PackagerBlock> PACKAGER = entry("packager", () -> new PackagerBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<PackagerLinkBlock> STOCK_LINK = entry("stock_link", () -> new PackagerLinkBlock(BlockBehaviour.Properties.of()),
            LogisticallyLinkedBlockItem::new);
    public static final BlockEntry<StockTickerBlock> STOCK_TICKER = entry("stock_ticker", () -> new StockTickerBlock(BlockBehaviour.Properties.of()),
            LogisticallyLinkedBlockItem::new);
    public static final BlockEntry<Block> ITEM_VAULT = plain("item_vault");
    public static final BlockEntry<Block> CLIPBOARD = plain("clipboard");
    public static final BlockEntry<StationBlock> TRACK_STATION = entry("track_station", () -> new StationBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<BrassFunnelBlock> BRASS_FUNNEL = entry("brass_funnel", () -> new BrassFunnelBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<Block> BRASS_BELT_FUNNEL = entry("brass_belt_funnel", () -> new Block(BlockBehaviour.Properties.of()), null);
    public static final BlockEntry<PlacardBlock> PLACARD = entry("placard", () -> new PlacardBlock(BlockBehaviour.Properties.of()));
    public static final DyedBlockList<TableClothBlock> TABLE_CLOTHS =
            new DyedBlockList<>(color -> entry(color.getSerializedName() + "_table_cloth",
                    () -> new TableClothBlock(BlockBehaviour.Properties.of()), TableClothBlockItem::new));
    // Kinetic machines and contraption movers.
    public static final BlockEntry<com.simibubi.create.content.kinetics.deployer.DeployerBlock> DEPLOYER =
            entry("deployer", () -> new com.simibubi.create.content.kinetics.deployer.DeployerBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<com.simibubi.create.content.kinetics.transmission.sequencer.SequencedGearshiftBlock> SEQUENCED_GEARSHIFT =
            entry("sequenced_gearshift", () -> new com.simibubi.create.content.kinetics.transmission.sequencer.SequencedGearshiftBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<com.simibubi.create.content.kinetics.steamEngine.SteamEngineBlock> STEAM_ENGINE =
            entry("steam_engine", () -> new com.simibubi.create.content.kinetics.steamEngine.SteamEngineBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<com.simibubi.create.content.kinetics.crank.ValveHandleBlock> COPPER_VALVE_HANDLE =
            entry("copper_valve_handle", () -> new com.simibubi.create.content.kinetics.crank.ValveHandleBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlock> MECHANICAL_BEARING =
            entry("mechanical_bearing", () -> new com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<com.simibubi.create.content.contraptions.bearing.WindmillBearingBlock> WINDMILL_BEARING =
            entry("windmill_bearing", () -> new com.simibubi.create.content.contraptions.bearing.WindmillBearingBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<com.simibubi.create.content.contraptions.bearing.ClockworkBearingBlock> CLOCKWORK_BEARING =
            entry("clockwork_bearing", () -> new com.simibubi.create.content.contraptions.bearing.ClockworkBearingBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<com.simibubi.create.content.contraptions.piston.MechanicalPistonBlock> STICKY_MECHANICAL_PISTON =
            entry("sticky_mechanical_piston", () -> new com.simibubi.create.content.contraptions.piston.MechanicalPistonBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<com.simibubi.create.content.contraptions.mounted.CartAssemblerBlock> CART_ASSEMBLER =
            entry("cart_assembler", () -> new com.simibubi.create.content.contraptions.mounted.CartAssemblerBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<com.simibubi.create.content.contraptions.actors.roller.RollerBlock> MECHANICAL_ROLLER =
            entry("mechanical_roller", () -> new com.simibubi.create.content.contraptions.actors.roller.RollerBlock(BlockBehaviour.Properties.of()));

    public static final BlockEntry<EjectorBlock> WEIGHTED_EJECTOR = entry("weighted_ejector", () -> new EjectorBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<BrassDiodeBlock> PULSE_REPEATER = entry("pulse_repeater", () -> new BrassDiodeBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<BrassTunnelBlock> BRASS_TUNNEL = entry("brass_tunnel", () -> new BrassTunnelBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<ArmBlock> MECHANICAL_ARM = entry("mechanical_arm", () -> new ArmBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<SawBlock> MECHANICAL_SAW = entry("mechanical_saw", () -> new SawBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<BasinBlock> BASIN = entry("basin", () -> new BasinBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<FrogportBlock> PACKAGE_FROGPORT = entry("package_frogport", () -> new FrogportBlock(BlockBehaviour.Properties.of()));
    public static final DyedBlockList<PostboxBlock> PACKAGE_POSTBOXES =
            new DyedBlockList<>(color -> entry(color.getSerializedName() + "_postbox", () -> new PostboxBlock(BlockBehaviour.Properties.of())));

    // Every block (with its item) is made and registered under create:<name> as soon as Create's blocks are first used.
    static {
        // Every block and its item are built and registered the moment this class is loaded,
        // whereas Create registers them through Registrate during the game's registry events.
        ENTRIES.forEach(RegistryEntry::get);
        // The display board is a Display Link target by its block.
        DisplayTarget.BY_BLOCK.register(DISPLAY_BOARD.get(), AllDisplayTargets.DISPLAY_BOARD.get());
    }

    private static BlockEntry<Block> plain(String name) {
        return entry(name, () -> new Block(BlockBehaviour.Properties.of()));
    }

    /**
     * Each block built here gets default BlockBehaviour properties and, unless told otherwise, a
     * plain BlockItem, while Create sets strength, sound and other properties per block and gives
     * some blocks, such as the blaze burner, their own item classes.
     */
    private static <T extends Block> BlockEntry<T> entry(String name, Supplier<T> factory) {
        return entry(name, factory, BlockItem::new);
    }

    /** A block, registered with its item made by itemFactory (none when null). */
    private static <T extends Block> BlockEntry<T> entry(String name, Supplier<T> factory,
            BiFunction<Block, Item.Properties, ? extends BlockItem> itemFactory) {
        ResourceLocation id = Create.asResource(name);
        BlockEntry<T> entry = new BlockEntry<>(id, () -> {
            T block = Create.register(BuiltInRegistries.BLOCK, id, factory.get());
            if (itemFactory != null) {
                BlockItem item = Create.register(BuiltInRegistries.ITEM, id, itemFactory.apply(block, new Item.Properties()));
                item.registerBlocks(Item.BY_BLOCK, item);
            }
            return block;
        });
        ENTRIES.add(entry);
        return entry;
    }
}

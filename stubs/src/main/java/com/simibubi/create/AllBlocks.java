// Stand-in for Create: Create's blocks.
package com.simibubi.create;

import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.content.logistics.packager.PackagerBlock;
import com.simibubi.create.content.logistics.packagerLink.PackagerLinkBlock;
import com.simibubi.create.content.logistics.stockTicker.StockTickerBlock;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlock;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;
import com.simibubi.create.content.kinetics.speedController.SpeedControllerBlock;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.foundation.block.DyedBlockList;
import com.simibubi.create.content.kinetics.press.MechanicalPressBlock;
import com.simibubi.create.content.logistics.depot.DepotBlock;
import com.tterrag.registrate.util.entry.BlockEntry;
import java.util.function.Supplier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class AllBlocks {
    public static final BlockEntry<RotatedPillarBlock> SHAFT = entry("shaft", () -> new RotatedPillarBlock(BlockBehaviour.Properties.of()));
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
    public static final BlockEntry<Block> ORANGE_NIXIE_TUBE = plain("orange_nixie_tube");
    public static final BlockEntry<PackagerBlock> PACKAGER = entry("packager", () -> new PackagerBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<PackagerLinkBlock> STOCK_LINK = entry("stock_link", () -> new PackagerLinkBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<StockTickerBlock> STOCK_TICKER = entry("stock_ticker", () -> new StockTickerBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<Block> ITEM_VAULT = plain("item_vault");
    public static final BlockEntry<Block> CLIPBOARD = plain("clipboard");
    public static final BlockEntry<Block> TRACK_STATION = plain("track_station");
    public static final BlockEntry<Block> BRASS_FUNNEL = plain("brass_funnel");
    public static final BlockEntry<Block> BRASS_BELT_FUNNEL = plain("brass_belt_funnel");
    public static final DyedBlockList<Block> TABLE_CLOTHS =
            new DyedBlockList<>(color -> plain(color.getSerializedName() + "_table_cloth"));

    private static BlockEntry<Block> plain(String name) {
        return entry(name, () -> new Block(BlockBehaviour.Properties.of()));
    }

    private static <T extends Block> BlockEntry<T> entry(String name, Supplier<T> factory) {
        return new BlockEntry<>(Create.asResource(name), factory);
    }
}

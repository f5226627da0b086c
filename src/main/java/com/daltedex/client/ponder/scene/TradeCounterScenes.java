/*
 * Builds the Ponder tutorial scenes for the Trade Counter: owner setup and a sale, automatic
 * trading at a train station, locked storage, and order updates sent through a Mailbox. Each
 * public scene starts from a shared stage (bench here, or TrainTradeScenes.platform), places
 * blocks, and then writes the counter's NBT and inventories directly to show what the real block
 * would do. Captions, overlays and idle ticks set the pacing between these writes. assignOwner and
 * order both merge into the same "AfnTradeCounter" compound, and the mailbox scene edits the keys
 * they leave behind.
 */
package com.daltedex.client.ponder.scene;

import com.daltedex.AFNBlocks;
import com.daltedex.AFNItems;
import com.daltedex.block.MailboxMode;
import com.daltedex.block.TicketingFrequencySlot;
import com.daltedex.ticket.TicketType;
import com.daltedex.trading.counter.TradeCounterBlockEntity;
import com.simibubi.create.foundation.gui.AllIcons;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ParrotPose;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TradeCounterScenes {
    /**
     * Counter position for the bench scenes, at the middle of the 5x5 plate that bench shows from
     * (1,0,1) to (5,0,5).
     */
    private static final BlockPos COUNTER = new BlockPos(3, 1, 3);
    /**
     * Counter position used only by the automatic scene, which is staged on the TrainTradeScenes
     * platform.
     */
    private static final BlockPos PLATFORM_COUNTER = new BlockPos(5, 1, 2);
    /**
     * Spawn points of the parrots that act as the visiting buyer and as the counter's owner.
     */
    private static final Vec3 VISITOR = new Vec3(2.4, 1.0, 1.8);
    private static final Vec3 OPERATOR = new Vec3(4.5, 1.0, 3.0);

    private TradeCounterScenes() {
    }

    /**
     * Shared opening for the bench scenes: sets the title, shows a 5x5 floor, then places the
     * counter. It waits 8 + 14 = 22 ticks in total, so callers start with the counter already in
     * view.
     */
    private static CreateSceneBuilder bench(final SceneBuilder builder, final SceneBuildingUtil util,
                                            final String id, final String title) {
        final CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title(id, title);
        scene.configureBasePlate(1, 1, 5);
        scene.scaleSceneView(1.25F);
        scene.world().showSection(util.select().fromTo(1, 0, 1, 5, 0, 5), Direction.UP);
        scene.idle(8);
        TrainTradeScenes.place(scene, util, COUNTER, AFNBlocks.TRADE_COUNTER.get().defaultBlockState());
        scene.idle(14);
        return scene;
    }

    /**
     * The scenes that call this take counter.south() as the rear container, so moving the barrel
     * also means changing their rear position.
     */
    private static void barrel(final SceneBuilder scene, final SceneBuildingUtil util, final BlockPos counter) {
        // Container behind the counter, opening upward.
        TrainTradeScenes.place(scene, util, counter.south(), Blocks.BARREL.defaultBlockState()
            .setValue(BarrelBlock.FACING, Direction.UP));
    }

    /**
     * Anchor point for overlays and moving items, just above the block's centre: for COUNTER
     * (3,1,3) the centre (3.5,1.5,3.5) becomes (3.5,1.8,3.5).
     */
    private static Vec3 surface(final BlockPos pos) {
        return pos.getCenter().add(0.0, 0.3, 0.0);
    }

    /**
     * Builds a new authentication board for Eve on each call. The counter's frequency and the
     * mailbox's frequency both come from this method, so they carry the same board.
     */
    private static ItemStack ownerBoard() {
        return AFNPonderSceneSupport.authBoard("market.counter", "", AFNPonderSceneSupport.VISITOR_EVE, "Eve");
    }

    /**
     * Marks Eve as the counter's owner by storing the saved board as the counter's first frequency
     * item, plus her UUID and display name in the counter's config.
     */
    static void assignOwner(final SceneBuilder scene, final SceneBuildingUtil util, final BlockPos counter) {
        final HolderLookup.Provider registries = scene.world().getHolderLookupProvider();
        scene.world().modifyBlockEntityNBT(util.select().position(counter), TradeCounterBlockEntity.class, tag -> {
            tag.put("FrequencyFirst", ownerBoard().save(registries));
            final CompoundTag config = tag.getCompound("AfnTradeCounter");
            config.putUUID("Owner", AFNPonderSceneSupport.VISITOR_EVE);
            config.putString("OwnerName", "访客 Eve");
            // getCompound hands back a detached empty compound when the key is missing, so the
            // config has to be put back or the owner fields would be lost.
            tag.put("AfnTradeCounter", config);
        });
    }

    /**
     * Sets up a buy order for 4 copper ingots at price "1", stored as a string, and marks it
     * enabled and ready. With atStation set it also binds the order to the train station and
     * enables automatic trading. Existing config keys such as the owner are kept, because the
     * compound is read and then written back.
     */
    static void order(final SceneBuilder scene, final SceneBuildingUtil util, final BlockPos counter,
                      final boolean atStation) {
        final HolderLookup.Provider registries = scene.world().getHolderLookupProvider();
        scene.world().modifyBlockEntityNBT(util.select().position(counter), TradeCounterBlockEntity.class, tag -> {
            final CompoundTag config = tag.getCompound("AfnTradeCounter");
            config.put("Goods", new ItemStack(Items.COPPER_INGOT).save(registries));
            config.putInt("Goal", 4);
            config.putString("Price", "1");
            config.putBoolean("Enabled", true);
            config.putBoolean("TradeReady", true);
            if (atStation) {
                config.putLong("Station", TrainTradeScenes.STATION.asLong());
                config.putBoolean("Automatic", true);
            }
            tag.put("AfnTradeCounter", config);
        });
        // Four currency notes at a price of 1 fund the whole goal: 4 × 1 = 4.
        final ItemStack funding = TrainTradeScenes.note(TicketType.CURRENCY).copyWithCount(4);
        // A copy goes into the slot, so the inventory and the local funding stack never share one
        // instance.
        scene.world().modifyBlockEntity(counter, TradeCounterBlockEntity.class, be -> be.cash().setStackInSlot(0, funding.copy()));
    }

    /**
     * Puts a copy of the goods into the given barrel slot. The automatic scene uses slot 0 for
     * copper and slot 1 for wheat, so both deliveries stay visible side by side.
     */
    private static void receive(final SceneBuilder scene, final BlockPos rear, final int slot, final ItemStack goods) {
        scene.world().modifyBlockEntity(rear, BarrelBlockEntity.class, be -> be.setItem(slot, goods.copy()));
    }

    public static void configuration(final SceneBuilder builder, final SceneBuildingUtil util) {
        final CreateSceneBuilder scene = bench(builder, util, "trade_counter_configuration", "Configuration");
        final TicketingFrequencySlot contact = TicketingFrequencySlot.COUNTER_A;
        // Position of the frequency socket on the counter: the slot's x, face and z values are in
        // sixteenths of a block and are added to the counter's lower corner.
        final Vec3 socket = Vec3.atLowerCornerOf(COUNTER).add(contact.x() / 16.0, contact.face() / 16.0, contact.z() / 16.0);

        scene.special().createBirb(OPERATOR, ParrotPose.FacePointOfInterestPose::new);
        scene.special().movePointOfInterest(socket);
        TrainTradeScenes.caption(scene,
            "Once an authentication frequency is set, the Trade Counter has an owner who can set the price and purchase order.",
            socket, 114);
        scene.overlay().showControls(socket, Pointing.DOWN, 30).rightClick().withItem(ownerBoard());
        scene.idle(22);
        // Ownership is written once the 22-tick right-click with the board has played, so the
        // success effect follows the click.
        assignOwner(scene, util, COUNTER);
        scene.effects().indicateSuccess(COUNTER);
        scene.idle(18);

        scene.overlay().showControls(surface(COUNTER), Pointing.DOWN, 32).rightClick();
        TrainTradeScenes.moveItem(scene, TrainTradeScenes.note(TicketType.CURRENCY), OPERATOR.add(0.0, 0.55, 0.0), surface(COUNTER));
        // This also fills the cash slot, which the sale below draws from.
        order(scene, util, COUNTER, false);
        scene.overlay().showControls(surface(COUNTER), Pointing.DOWN, 38).withItem(new ItemStack(Items.COPPER_INGOT));
        scene.idle(62);

        scene.special().createBirb(VISITOR, ParrotPose.FacePointOfInterestPose::new);
        TrainTradeScenes.caption(scene, "Other players can exchange goods directly for money.", surface(COUNTER), 96);
        final ItemStack copper = new ItemStack(Items.COPPER_INGOT);
        scene.overlay().showControls(surface(COUNTER), Pointing.DOWN, 33).rightClick().withItem(copper);
        scene.idle(16);
        TrainTradeScenes.moveItem(scene, copper, VISITOR.add(0.0, 0.5, 0.0), surface(COUNTER));
        // The sale itself: one ingot goes into the cargo slot and one note is taken from the cash,
        // leaving 3 of the 4 notes, which matches the price of 1.
        scene.world().modifyBlockEntity(COUNTER, TradeCounterBlockEntity.class, be -> {
            be.cargo().setStackInSlot(0, copper.copy());
            be.cash().extractItem(0, 1, false);
        });
        TrainTradeScenes.moveItem(scene, TrainTradeScenes.note(TicketType.CURRENCY), surface(COUNTER), VISITOR.add(0.0, 0.5, 0.0));
        scene.effects().indicateSuccess(BlockPos.containing(VISITOR));
        scene.idle(50);
    }

    /**
     * Same order as the configuration scene, but placed on the train platform and bound to the
     * station, so goods and notes move between the train's hold and the counter without a player.
     */
    public static void automatic(final SceneBuilder builder, final SceneBuildingUtil util) {
        final CreateSceneBuilder scene = TrainTradeScenes.platform(builder, util, "trade_counter_automatic", "Automatic trading");
        final BlockPos counter = PLATFORM_COUNTER;
        final Vec3 station = surface(TrainTradeScenes.STATION);
        final Vec3 hold = surface(TrainTradeScenes.HOLD);
        final BlockPos rear = counter.south();
        TrainTradeScenes.caption(scene, "Bind a Trade Counter to a station to trade automatically with the train's trader.",
            station, 143);
        scene.overlay().showControls(station, Pointing.DOWN, 30).rightClick().withItem(AFNItems.TRADE_COUNTER.toStack());
        scene.idle(18);
        TrainTradeScenes.place(scene, util, counter, AFNBlocks.TRADE_COUNTER.get().defaultBlockState());
        barrel(scene, util, counter);
        assignOwner(scene, util, counter);
        order(scene, util, counter, true);
        // The green line shows the counter's binding to the station while the train arrives.
        scene.overlay().showLine(PonderPalette.GREEN, station, surface(counter), 62);
        TrainTradeScenes.arrive(scene, util, true);
        final ItemStack copper = new ItemStack(Items.COPPER_INGOT);
        // The delivered copper goes into the rear barrel, not the counter, and the payment note
        // moves from the counter to the hold.
        TrainTradeScenes.moveItem(scene, copper, hold, surface(rear));
        receive(scene, rear, 0, copper);
        TrainTradeScenes.moveItem(scene, TrainTradeScenes.note(TicketType.CURRENCY), surface(counter), hold);
        scene.idle(54);

        TrainTradeScenes.caption(scene,
            "Once bound to a station, the Trade Counter can also be configured to redeem futures automatically from trains.",
            surface(counter), 120);
        // A future ticket is put into the futures slot and then taken out as it moves to the hold.
        // The 8 wheat it redeems is then delivered to barrel slot 1.
        final ItemStack claim = TrainTradeScenes.note(TicketType.FUTURE);
        scene.overlay().showControls(surface(counter), Pointing.DOWN, 42).withItem(claim);
        scene.world().modifyBlockEntity(counter, TradeCounterBlockEntity.class, be -> be.futures().setStackInSlot(0, claim.copy()));
        scene.idle(36);
        TrainTradeScenes.moveItem(scene, claim, surface(counter), hold);
        scene.world().modifyBlockEntity(counter, TradeCounterBlockEntity.class, be -> be.futures().extractItem(0, 1, false));
        final ItemStack wheat = new ItemStack(Items.WHEAT, 8);
        TrainTradeScenes.moveItem(scene, wheat, hold, surface(rear));
        receive(scene, rear, 1, wheat);
        scene.effects().indicateSuccess(rear);
        scene.idle(52);
    }

    /**
     * Shows that an owned counter and its rear barrel cannot be opened by others. No order is set
     * up here, only ownership, the lock icon and a link line to the barrel.
     */
    public static void storage(final SceneBuilder builder, final SceneBuildingUtil util) {
        final CreateSceneBuilder scene = bench(builder, util, "trade_counter_storage", "Storage and locking");
        final BlockPos rear = COUNTER.south();
        barrel(scene, util, COUNTER);
        assignOwner(scene, util, COUNTER);
        scene.overlay().showControls(surface(COUNTER), Pointing.DOWN, 35).showing(AllIcons.I_CONFIG_LOCKED);
        scene.overlay().showLine(PonderPalette.GREEN, surface(COUNTER), surface(rear), 35);
        scene.idle(40);

        scene.special().createBirb(VISITOR, ParrotPose.FacePointOfInterestPose::new);
        scene.special().movePointOfInterest(COUNTER);
        scene.idle(18);
        TrainTradeScenes.caption(scene, "Other players cannot open the Trade Counter or the container behind it.", surface(COUNTER), 118);
        scene.overlay().showControls(surface(COUNTER), Pointing.DOWN, 30).rightClick();
        // Red outlines mark each block that refuses the visitor's click, first the counter and
        // then the barrel.
        scene.overlay().chaseBoundingBoxOutline(PonderPalette.RED, COUNTER, new AABB(COUNTER), 105);
        scene.idle(44);
        scene.special().movePointOfInterest(rear);
        scene.overlay().showControls(surface(rear), Pointing.DOWN, 30).rightClick();
        scene.overlay().chaseBoundingBoxOutline(PonderPalette.RED, rear, new AABB(rear), 62);
        scene.idle(80);
    }

    /**
     * Drives the counter from a Mailbox two blocks west, with a floor lever to its north. The
     * owner's board is installed as the mailbox frequency so its signal passes the counter's
     * authentication check.
     */
    public static void mailbox(final SceneBuilder builder, final SceneBuildingUtil util) {
        final CreateSceneBuilder scene = bench(builder, util, "trade_counter_mailbox", "Refreshing orders and changing prices");
        final BlockPos sender = COUNTER.west(2);
        TrainTradeScenes.place(scene, util, sender, AFNBlocks.MAILBOX.get().defaultBlockState());
        TrainTradeScenes.place(scene, util, sender.north(), Blocks.LEVER.defaultBlockState()
            .setValue(LeverBlock.FACE, AttachFace.FLOOR));
        assignOwner(scene, util, COUNTER);
        order(scene, util, COUNTER, false);
        AFNPonderSceneSupport.installMailboxFrequency(scene, util, sender, true, ownerBoard());
        AFNPonderSceneSupport.setMailboxState(scene, sender, MailboxMode.TRANSMIT, false);
        // Received 4 equals the goal of 4, so the order starts out fully filled. This writes into
        // the compound in place and relies on order having already stored it; on a missing key the
        // write would land in a detached tag.
        scene.world().modifyBlockEntityNBT(util.select().position(COUNTER), TradeCounterBlockEntity.class,
            tag -> tag.getCompound("AfnTradeCounter").putInt("Received", 4));

        TrainTradeScenes.caption(scene, "Set a sending Mailbox to the counter's frequency. Its signal must pass the counter's authentication.",
            surface(sender), 95);
        scene.overlay().showLine(PonderPalette.BLUE, surface(sender), surface(COUNTER), 70);
        scene.idle(100);
        TrainTradeScenes.caption(scene, "Set the message to fresh and power the Mailbox. The counter can buy another four copper ingots.",
            surface(COUNTER), 100);
        sendOrder(scene, util, sender, "fresh");
        // After "fresh", Received drops back to 0, which allows another four ingots.
        scene.world().modifyBlockEntityNBT(util.select().position(COUNTER), TradeCounterBlockEntity.class,
            tag -> tag.getCompound("AfnTradeCounter").putInt("Received", 0));
        scene.overlay().showControls(surface(COUNTER), Pointing.DOWN, 35).withItem(new ItemStack(Items.COPPER_INGOT, 4));
        scene.idle(65);

        TrainTradeScenes.caption(scene, "Send {\"unit_price\":3} to raise the price from 1 to 3 per ingot. The order keeps its progress.",
            surface(COUNTER), 110);
        sendOrder(scene, util, sender, "{\"unit_price\":3}");
        // Only Price changes here, while Received stays as it was. A one-ingot sale now pays 3
        // notes instead of 1.
        scene.world().modifyBlockEntityNBT(util.select().position(COUNTER), TradeCounterBlockEntity.class,
            tag -> tag.getCompound("AfnTradeCounter").putString("Price", "3"));
        TrainTradeScenes.moveItem(scene, new ItemStack(Items.COPPER_INGOT), VISITOR.add(0.0, 0.5, 0.0), surface(COUNTER));
        TrainTradeScenes.moveItem(scene, TrainTradeScenes.note(TicketType.CURRENCY).copyWithCount(3), surface(COUNTER),
            VISITOR.add(0.0, 0.5, 0.0));
        scene.idle(65);
    }

    /**
     * Plays one mailbox transmission: the lever is reset to unpowered first, so the toggle always
     * turns it on. The second call depends on this, because the first call leaves the lever
     * powered. The link line and success effect always point at COUNTER.
     */
    private static void sendOrder(final SceneBuilder scene, final SceneBuildingUtil util,
                                  final BlockPos sender, final String message) {
        final Selection lever = util.select().position(sender.north());
        scene.world().modifyBlock(sender.north(), state -> state.setValue(LeverBlock.POWERED, false), false);
        AFNPonderSceneSupport.setMailboxState(scene, sender, MailboxMode.TRANSMIT, false);
        scene.overlay().showControls(surface(sender), Pointing.DOWN, 25).whileSneaking().rightClick();
        // The message is written during the sneak-click overlay, 30 ticks before the mailbox is
        // powered.
        AFNPonderSceneSupport.setMailboxContent(scene, util, sender, message);
        scene.idle(30);
        scene.world().toggleRedstonePower(lever);
        AFNPonderSceneSupport.setMailboxState(scene, sender, MailboxMode.TRANSMIT, true);
        scene.effects().indicateRedstone(sender);
        scene.overlay().showLine(PonderPalette.GREEN, surface(sender), surface(COUNTER), 25);
        scene.idle(10);
        scene.effects().indicateSuccess(COUNTER);
    }
}

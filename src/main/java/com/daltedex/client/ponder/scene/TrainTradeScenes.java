/*
 * Builds the Create Ponder tutorial scenes for train trading: appointing a trader, automatic
 * trading at station-bound blocks, trading with players, collecting futures and locking the train.
 * Each public scene method first calls platform for the shared base plate and station, and most
 * then call arrive to slide in the train with its conductor parrot. Item transfers are animated by
 * moveItem between the fixed positions held in the static fields. The ticket and schedule items
 * come from note and tradeSchedule, which both build on the same credential board for a single
 * frequency string.
 */
package com.daltedex.client.ponder.scene;

import com.daltedex.AFNBlocks;
import com.daltedex.AFNDataComponents;
import com.daltedex.AFNItems;
import com.daltedex.client.screen.InvoiceWorkbenchArt;
import com.daltedex.data.BoardData;
import com.daltedex.ticket.InvoiceSettings;
import com.daltedex.ticket.TicketData;
import com.daltedex.ticket.TicketFace;
import com.daltedex.ticket.TicketFutureOrder;
import com.daltedex.ticket.TicketType;
import com.daltedex.trading.counter.TradeCounterBlock;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.logistics.packager.PackagerBlock;
import com.simibubi.create.content.logistics.packagerLink.PackagerLinkBlock;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import java.util.List;
import java.util.UUID;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.EntityElement;
import net.createmod.ponder.api.element.ParrotElement;
import net.createmod.ponder.api.element.ParrotPose;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TrainTradeScenes {
    /**
     * Persistent-data key that CrewPose writes on the conductor parrot; true marks it as the
     * appointed trader.
     */
    public static final String TRADER_HAT = "AfnPonderTrader";

    /**
     * Station block revealed by platform and animated by arrive; bind draws its lines from the top
     * face of this block.
     */
    static final BlockPos STATION = new BlockPos(1, 1, 8);
    /**
     * Block inside the train section that stands for the train's container; items are moved to and
     * from its top face.
     */
    static final BlockPos HOLD = new BlockPos(5, 3, 5);
    private static final BlockPos CLOTH = new BlockPos(2, 2, 2);
    private static final BlockPos COUNTER = new BlockPos(6, 2, 2);
    /**
     * Conductor spot inside the train section before arrive's offset is applied; TRADER sits 0.6
     * above it so captions and controls point at the bird.
     */
    private static final Vec3 SEAT = new Vec3(3.5, 3.5, 5.5);
    private static final Vec3 TRADER = SEAT.add(0, 0.6, 0);
    /**
     * Spawn point of the customer parrot in playerTrade, and the start or end of the items it
     * hands over.
     */
    private static final Vec3 CUSTOMER = new Vec3(2.5, 1.2, 3.1);
    /**
     * Control frequency name shared by the credential board and by every ticket that note builds.
     */
    private static final String FREQUENCY = "metro.trade";

    private TrainTradeScenes() {
    }

    /**
     * Sets the title and a 9-block base plate offset one block on z, which matches the floor
     * selection from z 1 to z 9. It then reveals the floor, the track row at z 5 and the station,
     * and calls toggleControls on (2,3,5), a block inside the train section that arrive later
     * reveals. The two idles add up to 18 ticks before the caller's first instruction.
     */
    static CreateSceneBuilder platform(SceneBuilder builder, SceneBuildingUtil util,
            String sceneId, String title) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title(sceneId, title);
        scene.configureBasePlate(0, 1, 9);
        scene.scaleSceneView(0.85F);
        scene.setSceneOffsetY(-0.5F);
        scene.removeShadow();
        scene.world().showSection(util.select().fromTo(0, 0, 1, 8, 0, 9), Direction.UP);
        scene.idle(6);
        scene.world().showSection(util.select().fromTo(0, 1, 5, 8, 1, 5), Direction.DOWN);
        scene.world().showSection(util.select().position(STATION), Direction.DOWN);
        scene.world().toggleControls(new BlockPos(2, 3, 5));
        scene.idle(12);
        return scene;
    }

    /**
     * Pose that faces the scene's point of interest and keeps the TRADER_HAT flag equal to the
     * appointed value on every tick; appointment swaps in a new instance with true to show the
     * promotion partway through the scene.
     */
    private static class CrewPose extends ParrotPose.FacePointOfInterestPose {
        private final boolean appointed;

        private CrewPose(boolean appointed) {
            this.appointed = appointed;
        }

        @Override
        public void tick(PonderScene scene, Parrot parrot, Vec3 faceLocation) {
            super.tick(scene, parrot, faceLocation);
            // Keeps the trader marker in the parrot's persistent data in sync with this pose
            if (parrot.getPersistentData().getBoolean(TRADER_HAT) != appointed) {
                parrot.getPersistentData().putBoolean(TRADER_HAT, appointed);
            }
        }
    }

    /**
     * Reveals the train rows (y 2 to 3, z 4 to 6) and shifts them 6 blocks east in zero ticks, so
     * the train starts off to the side. The conductor spawns at SEAT plus the offset, (9.5, 3.5,
     * 5.5). Section and parrot then move back by -6 over the same 30 ticks, so the bird stays on
     * its seat, while both bogeys spin. The total length is 39 ticks, counting the idles of 1, 30
     * and 8.
     */
    static ElementLink<ParrotElement> arrive(CreateSceneBuilder scene, SceneBuildingUtil util, boolean appointed) {
        ElementLink<WorldSectionElement> section = scene.world().showIndependentSectionImmediately(
                util.select().fromTo(0, 2, 4, 8, 3, 6));
        Vec3 offset = new Vec3(6, 0, 0);
        scene.world().moveSection(section, offset, 0);
        ElementLink<ParrotElement> conductor = scene.special().createBirb(SEAT.add(offset), () -> new CrewPose(appointed));
        scene.special().conductorBirb(conductor, true);
        // A point of interest to the west, the direction the train travels, keeps the parrot
        // looking ahead while the train slides in.
        scene.special().movePointOfInterest(new BlockPos(-4, 4, 5));
        scene.idle(1);
        scene.world().moveSection(section, offset.scale(-1), 30);
        scene.special().moveParrot(conductor, offset.scale(-1), 30);
        scene.world().animateBogey(new BlockPos(2, 2, 5), 6.0F, 30);
        scene.world().animateBogey(new BlockPos(6, 2, 5), 6.0F, 30);
        scene.idle(30);
        scene.world().animateTrainStation(STATION, true);
        scene.idle(8);
        return conductor;
    }

    /**
     * Sets the block without particles, then reveals only that position dropping down, so each
     * placement appears as a single block landing.
     */
    static void place(SceneBuilder scene, SceneBuildingUtil util, BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        scene.world().setBlock(pos, state, false);
        scene.world().showSection(util.select().position(pos), Direction.DOWN);
    }

    /**
     * Attaching a keyframe makes every caption a point the viewer can jump to on the timeline.
     */
    static void caption(SceneBuilder scene, String text, Vec3 target, int frames) {
        scene.overlay().showText(frames).text(text)
                .attachKeyFrame().pointAt(target).placeNearTarget();
    }

    /**
     * Center of the block's top face; for example, CLOTH (2,2,2) gives (2.5, 3, 2.5).
     */
    private static Vec3 top(BlockPos pos) {
        return Vec3.atBottomCenterOf(pos.above());
    }

    /**
     * Board for FREQUENCY made by the support class; note reads its owner and settings back, and
     * tradeSchedule stores it in slot 0.
     */
    static ItemStack credential() {
        return AFNPonderSceneSupport.authBoard(FREQUENCY, "");
    }

    /**
     * Builds the schedule's contents tag by hand: one entry with slot 0 holding the serialized
     * credential, plus the support owner's UUID. The scene's holder lookup provider is passed to
     * save because item serialization needs registry access.
     */
    private static ItemStack tradeSchedule(SceneBuilder scene) {
        CompoundTag credential = new CompoundTag();
        credential.putInt("Slot", 0);
        credential.put("Stack", credential().save(scene.world().getHolderLookupProvider()));
        ListTag contents = new ListTag();
        contents.add(credential);
        CompoundTag data = new CompoundTag();
        data.put("Contents", contents);
        data.putUUID("Owner", AFNPonderSceneSupport.OWNER_ALICE);
        ItemStack schedule = AFNItems.TRAIN_TRADE_SCHEDULE.toStack();
        schedule.set(AFNDataComponents.TRAIN_TRADE_DATA, data);
        return schedule;
    }

    /**
     * Derives the issuer from the credential board; orElseThrow throws if the board has no owner.
     * The art preset key is the type id plus "_1".
     */
    static ItemStack note(TicketType type) {
        BoardData ownership = BoardData.from(credential());
        UUID issuer = ownership.owner().orElseThrow();
        TicketFace art = InvoiceWorkbenchArt.PRESETS.get(type.id() + "_1");
        InvoiceSettings settings = switch (type) {
            case VERIFY -> new InvoiceSettings("Pass", "", art, type, "");
            case CURRENCY -> new InvoiceSettings("Mint", "1", art, type, "");
            // The future's value is an encoded order of one line, 8 minecraft:wheat, which matches
            // the 8 wheat that playerTrade later delivers.
            case FUTURE -> new InvoiceSettings("Wheat", new TicketFutureOrder(List.of(
                    new TicketFutureOrder.Line("minecraft:wheat", 8)), "").encode(), art, type, "");
            // The switch expression needs every constant covered, so FREE throws; no scene in this
            // class asks for it.
            case FREE -> throw new IllegalArgumentException("No free-form ticket in this scene");
        };
        ItemStack stack = AFNItems.TICKET.toStack();
        stack.set(AFNDataComponents.TICKET_DATA, new TicketData(issuer, ownership.ownerName(),
                FREQUENCY, settings.name(), new TicketData.TicketFrequency(ownership.settings(), issuer), null,
                settings).toTag());
        return stack;
    }

    /**
     * Spawns the item with zero velocity and gravity turned off so it stays where each frame puts
     * it. The entity is discarded after 20 ticks.
     */
    static void moveItem(SceneBuilder scene, ItemStack item, Vec3 start, Vec3 end) {
        ElementLink<EntityElement> entity = scene.world().createItemEntity(start, Vec3.ZERO, item);
        scene.world().modifyEntity(entity, e -> e.setNoGravity(true));
        // Frame 0 is skipped, so the item waits one tick at start before the first step. The arc
        // adds sin(pi * progress) * 0.65 of height: at frame 10, progress is 0.5 and the lift
        // peaks at 0.65, while at frame 20 it falls back to about zero, right on end.
        for (int frame = 1; frame <= 20; frame++) {
            double progress = frame / 20.0;
            // The position is computed fresh on each pass, so each lambda captures its own frame's
            // value.
            Vec3 position = start.lerp(end, progress)
                    .add(0, Math.sin(Math.PI * progress) * 0.65, 0);
            scene.idle(1);
            scene.world().modifyEntity(entity, e -> e.setPos(position));
        }
        scene.world().modifyEntity(entity, net.minecraft.world.entity.Entity::discard);
    }

    /**
     * Shows a right-click on the station holding the block's item. After 14 ticks it places a
     * barrel under the position given as station and the block on that position, then draws a
     * 46-tick green line between their tops. The caller's idle has to cover this timing.
     */
    private static void bind(CreateSceneBuilder scene, SceneBuildingUtil util, BlockPos station,
            net.minecraft.world.level.block.state.BlockState block) {
        scene.overlay().showControls(top(STATION), Pointing.DOWN, 30)
                .rightClick().withItem(new ItemStack(block.getBlock()));
        scene.idle(14);
        place(scene, util, station.below(), Blocks.BARREL.defaultBlockState());
        place(scene, util, station, block);
        scene.overlay().showLine(PonderPalette.GREEN, top(STATION), top(station), 46);
        scene.effects().indicateSuccess(station);
    }

    /**
     * The conductor arrives unappointed, and after 24 ticks its pose is swapped to an appointed
     * CrewPose, with a success marker at the seat block (3,3,5).
     */
    public static void appointment(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = platform(builder, util, "train_trade_appointment",
                "Appointing a train trader");
        ElementLink<ParrotElement> conductor = arrive(scene, util, false);
        caption(scene, "Use a trade schedule with a configured control frequency on the conductor to appoint them as trader.", TRADER, 94);
        scene.overlay().showControls(TRADER, Pointing.DOWN, 42).rightClick().withItem(tradeSchedule(scene));
        scene.idle(24);
        scene.special().changeBirbPose(conductor, () -> new CrewPose(true));
        scene.effects().indicateSuccess(BlockPos.containing(SEAT));
        scene.idle(76);
        Vec3 chaseTrader = new Vec3(7.5, 3, 5.5);
        // The chicken has no AI and no gravity so it stays at chaseTrader; the red outline on its
        // block then marks it as the rejected second trader.
        scene.world().createEntity(level -> {
            Chicken chicken = EntityType.CHICKEN.create(level);
            chicken.setNoAi(true);
            chicken.setNoGravity(true);
            chicken.setPos(chaseTrader);
            return chicken;
        });
        caption(scene, "Other mobs can be appointed as traders, but a train can only have one trader.", chaseTrader, 95);
        scene.overlay().showControls(chaseTrader.add(0, 0.5, 0), Pointing.DOWN, 35)
                .rightClick().withItem(tradeSchedule(scene));
        scene.idle(20);
        scene.overlay().showOutline(PonderPalette.RED, "second_trader",
                util.select().position(BlockPos.containing(chaseTrader)), 48);
        scene.idle(82);
    }

    /**
     * Binds the Table Cloth, then the Trade Counter, each followed by an 82-tick idle, and only
     * then lets the appointed trader arrive.
     */
    public static void automaticTrade(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = platform(builder, util, "train_trade_automatic",
                "Automatic trading");
        caption(scene, "A Table Cloth can be bound to a station to sell items to trains automatically.", top(CLOTH), 90);
        bind(scene, util, CLOTH, AllBlocks.TABLE_CLOTHS.get(DyeColor.RED).getDefaultState());
        scene.idle(82);
        caption(scene, "A Trade Counter can be bound to a station to buy items from trains automatically.", top(COUNTER), 90);
        bind(scene, util, COUNTER, AFNBlocks.TRADE_COUNTER.get().defaultBlockState());
        scene.idle(82);
        arrive(scene, util, true);
        caption(scene, "On arrival, the trader trades automatically according to their funds, the funds and items in the train's containers, and their trading strategy.", top(HOLD), 150);
        // The same currency note makes the round trip: trader to cloth, wheat from cloth to hold,
        // copper from hold to counter, then the note from counter to hold. Each move takes 20
        // ticks.
        ItemStack payment = note(TicketType.CURRENCY);
        moveItem(scene, payment, TRADER, top(CLOTH));
        moveItem(scene, new ItemStack(Items.WHEAT), top(CLOTH), top(HOLD));
        moveItem(scene, new ItemStack(Items.COPPER_INGOT), top(HOLD), top(COUNTER));
        moveItem(scene, payment, top(COUNTER), top(HOLD));
        scene.idle(76);
    }

    public static void playerTrade(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = platform(builder, util, "train_trade_player",
                "Trading with players");
        arrive(scene, util, true);
        // The customer uses a plain point-of-interest pose; moving the point to TRADER replaces
        // arrive's westward target, so the customer faces the trader.
        scene.special().createBirb(CUSTOMER, ParrotPose.FacePointOfInterestPose::new);
        scene.special().movePointOfInterest(TRADER);
        caption(scene, "Players can trade directly with the trader.", TRADER, 90);
        scene.overlay().showControls(TRADER, Pointing.DOWN, 35).rightClick();
        scene.idle(18);
        moveItem(scene, note(TicketType.CURRENCY), CUSTOMER, TRADER);
        moveItem(scene, new ItemStack(Items.COPPER_INGOT), top(HOLD), CUSTOMER);
        scene.idle(38);
        caption(scene, "Players can redeem futures with the trader, but only futures issued by the trader's manager are accepted.", TRADER, 118);
        ItemStack future = note(TicketType.FUTURE);
        scene.overlay().showControls(TRADER, Pointing.DOWN, 45)
                .rightClick().withItem(future);
        scene.idle(20);
        // The future offered in the controls hint is the same stack that moves to the trader,
        // followed by the 8 wheat its order encodes.
        moveItem(scene, future, CUSTOMER, TRADER);
        moveItem(scene, new ItemStack(Items.WHEAT, 8), top(HOLD), CUSTOMER);
        scene.idle(64);
    }

    public static void futures(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = platform(builder, util, "train_trade_futures",
                "Futures");
        bind(scene, util, CLOTH, AllBlocks.TABLE_CLOTHS.get(DyeColor.RED).getDefaultState());
        // The vault sits at (6,1,2), the packager at (7,1,2) facing east, and the stock link on
        // the packager's top; the blue line ties the cloth to this warehouse.
        BlockPos vault = new BlockPos(6, 1, 2);
        place(scene, util, vault, AllBlocks.ITEM_VAULT.getDefaultState());
        place(scene, util, vault.east(), AllBlocks.PACKAGER.getDefaultState()
                .setValue(PackagerBlock.FACING, Direction.EAST));
        place(scene, util, vault.east().above(), AllBlocks.STOCK_LINK.getDefaultState()
                .setValue(PackagerLinkBlock.FACE, AttachFace.FLOOR));
        scene.overlay().showLine(PonderPalette.BLUE, top(CLOTH), top(vault), 60);
        arrive(scene, util, true);
        caption(scene, "When the trader is configured with a player's futures, "
                + "they automatically collect futures into the train's containers "
                + "from the logistics warehouse serving that player's station-bound Table Cloth.", top(vault), 155);
        ItemStack future = note(TicketType.FUTURE);
        scene.overlay().showControls(TRADER, Pointing.DOWN, 40).withItem(future);
        scene.idle(30);
        // The future travels from the vault's top to the hold, showing collection into the train
        // without a player.
        moveItem(scene, future, top(vault), top(HOLD));
        scene.effects().indicateSuccess(HOLD);
        scene.idle(110);
    }

    public static void privateTrain(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = platform(builder, util, "train_trade_privacy",
                "Privatizing a train");
        arrive(scene, util, true);
        caption(scene, "After a trader is appointed, the train belongs to the control frequency's owner. "
                + "Other players cannot take items from it.", top(HOLD), 116);
        scene.overlay().showControls(top(HOLD), Pointing.DOWN, 35).rightClick();
        // The red outline over the hold shows that the right-click shown just before is refused.
        scene.overlay().chaseBoundingBoxOutline(PonderPalette.RED, HOLD, new AABB(HOLD), 90);
        scene.idle(124);
        // The lever at (2,1,2) sits directly west of the redstone link at (3,1,2), so one fromTo
        // selection covers both when power is toggled.
        BlockPos lever = new BlockPos(2, 1, 2);
        BlockPos control = lever.east();
        place(scene, util, lever, Blocks.LEVER.defaultBlockState()
                .setValue(LeverBlock.FACE, AttachFace.FLOOR));
        place(scene, util, control, AllBlocks.REDSTONE_LINK.getDefaultState()
                .setValue(RedstoneLinkBlock.FACING, Direction.UP));
        // Puts the credential board into the link, which ties it to the same frequency as the
        // trader's schedule.
        AFNPonderSceneSupport.installLinkBoard(scene, util, control, true, credential());
        caption(scene, "Only an active control frequency unlocks the train and allows it to be disassembled.", top(control), 100);
        scene.overlay().showControls(top(lever), Pointing.DOWN, 35).rightClick();
        scene.idle(20);
        scene.world().toggleRedstonePower(util.select().fromTo(lever, control));
        scene.effects().indicateRedstone(control);
        scene.overlay().showLine(PonderPalette.GREEN, top(control), top(STATION), 60);
        scene.effects().indicateSuccess(STATION);
        scene.overlay().chaseBoundingBoxOutline(PonderPalette.GREEN, HOLD, new AABB(HOLD), 65);
        scene.idle(88);
        // Toggling the same selection again turns the power off, so the train reads as locked
        // before the schedule alternative is shown.
        scene.world().toggleRedstonePower(util.select().fromTo(lever, control));
        caption(scene, "Alternatively, configure an unlocking action and its conditions in the Train Schedule.", TRADER, 94);
        scene.overlay().showControls(TRADER, Pointing.DOWN, 55)
                .withItem(AllItems.SCHEDULE.asStack());
        scene.idle(20);
        scene.overlay().chaseBoundingBoxOutline(PonderPalette.GREEN, HOLD, new AABB(HOLD), 85);
        scene.idle(100);
    }
}

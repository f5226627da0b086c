/*
 * Builds five Ponder tutorial scenes about tickets: casting dies at a workbench, stamping tickets
 * with a press, and using verification, currency and futures tickets. Each public method scripts
 * one scene on the given builder, and each `idle` call advances scene time, so the order of calls
 * is the order the viewer sees. The private helpers set up the plate and view, find the point on
 * top of a block, copy ticket data onto a die, put an item on a depot and show a right-click
 * overlay. Block placement, captions, device setup and flying items come from `TrainTradeScenes`,
 * `AFNPonderSceneSupport` and `TradeCounterScenes`. The class keeps no state, and every stack and
 * position is local to one scene.
 */
package com.daltedex.client.ponder.scene;

import com.daltedex.AFNBlocks;
import com.daltedex.AFNDataComponents;
import com.daltedex.AFNItems;
import com.daltedex.block.DeviceFeedback;
import com.daltedex.block.TicketingDeviceBlock;
import com.daltedex.block.entity.TicketingDeviceBlockEntity;
import com.daltedex.ticket.TicketDieBehaviour;
import com.daltedex.ticket.TicketType;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.content.kinetics.press.MechanicalPressBlockEntity;
import com.simibubi.create.content.kinetics.press.PressingBehaviour;
import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.content.logistics.box.PackageItem;
import com.simibubi.create.content.logistics.depot.DepotBehaviour;
import com.simibubi.create.content.logistics.depot.DepotBlockEntity;
import com.simibubi.create.content.logistics.redstoneRequester.AutoRequestData;
import com.simibubi.create.content.logistics.stockTicker.PackageOrderWithCrafts;
import com.simibubi.create.content.logistics.tableCloth.TableClothBlock;
import com.simibubi.create.content.logistics.tableCloth.TableClothBlockEntity;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import java.util.List;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ParrotPose;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.Vec3;

public final class TicketScenes {
    /**
     * Only static scene methods are offered, so the class is never instantiated.
     */
    private TicketScenes() {}

    /**
     * Scene ids get a "tickets_" prefix, so "casting" becomes "tickets_casting". The plate is size
     * by size blocks, and the 9-wide plate is zoomed out to 0.88 so it fits the view. The closing
     * idle of 8 gives the plate time to appear before the first placement.
     */
    private static void stage(SceneBuilder scene, int size, String id, String title) {
        scene.title("tickets_" + id, title);
        scene.configureBasePlate(0, 0, size);
        scene.scaleSceneView(size == 9 ? 0.88f : 1.0f);
        scene.showBasePlate();
        scene.idle(8);
    }

    /**
     * Gives the centre of the top face of pos, because the bottom centre of the block above lies
     * on that face. For (3,1,4) the block above is (3,2,4), so the result is (3.5, 2.0, 4.5).
     */
    private static Vec3 top(BlockPos pos) {
        return Vec3.atBottomCenterOf(pos.above());
    }

    /**
     * Builds a fresh die stack that carries the same TICKET_DATA as the sample ticket, so the die
     * shown matches the ticket it prints.
     */
    private static ItemStack engraved(ItemStack ticket) {
        ItemStack die = AFNItems.TICKET_DIE.toStack();
        die.set(AFNDataComponents.TICKET_DATA, ticket.get(AFNDataComponents.TICKET_DATA));
        return die;
    }

    /**
     * The depot gets its own copy of the stack, so callers can still pass the same stack to item
     * motions and overlays.
     */
    private static void display(SceneBuilder scene, BlockPos depot, ItemStack stack) {
        scene.world().modifyBlockEntity(depot, DepotBlockEntity.class,
                be -> be.getBehaviour(DepotBehaviour.TYPE).setCenteredHeldItem(new TransportedItemStack(stack.copy())));
    }

    /**
     * Only draws a downward right-click hint holding the stack for duration; it does not change
     * the world.
     */
    private static void use(SceneBuilder scene, Vec3 point, ItemStack stack, int duration) {
        scene.overlay().showControls(point, Pointing.DOWN, duration).rightClick().withItem(stack);
    }

    public static void casting(SceneBuilder scene, SceneBuildingUtil util) {
        stage(scene, 7, "casting", "Casting");
        // The bench is the invoice machine block paired with a credential device. Its slot 0
        // serves as input and slot 1 as output in the loop below.
        BlockPos bench = new BlockPos(3, 1, 4);
        TrainTradeScenes.place(scene, util, bench, AFNBlocks.INVOICE_MACHINE.get().defaultBlockState());
        AFNPonderSceneSupport.installDevicePair(scene, util, bench,
                TrainTradeScenes.credential(), ItemStack.EMPTY);
        scene.idle(12);
        TrainTradeScenes.caption(scene,
                "A Mold Workbench turns blank dies into dies for specific purposes such as verification, currency, and futures.",
                top(bench), 180);
        List<TicketType> types = List.of(TicketType.VERIFY, TicketType.CURRENCY, TicketType.FUTURE);
        // Each die type gets its own depot at x = 1 + 2i on row z = 2, giving x of 1, 3 and 5 for
        // the three types.
        for (int i = 0; i < types.size(); i++) {
            BlockPos stand = new BlockPos(1 + i * 2, 1, 2);
            ItemStack blank = AFNItems.TICKET_DIE.toStack();
            ItemStack sample = TrainTradeScenes.note(types.get(i));
            ItemStack die = engraved(sample);
            TrainTradeScenes.place(scene, util, stand, AllBlocks.DEPOT.getDefaultState());
            // Putting the blank in slot 0 before the click hint shows the bench loaded before it
            // is used.
            scene.world().modifyBlockEntity(bench, TicketingDeviceBlockEntity.class,
                    be -> be.inventoryForMenu().setStackInSlot(0, blank.copy()));
            use(scene, top(bench), blank, 16);
            scene.idle(18);
            // After 18 ticks the blank is cleared and the finished die fills slot 1 in the same
            // step, so input and output never show together.
            scene.world().modifyBlockEntity(bench, TicketingDeviceBlockEntity.class, be -> {
                be.inventoryForMenu().setStackInSlot(0, ItemStack.EMPTY);
                be.inventoryForMenu().setStackInSlot(1, die.copy());
            });
            scene.effects().indicateSuccess(bench);
            scene.idle(3);
            // Slot 1 is emptied before the die flies to the stand, so the die is never drawn in
            // two places at once.
            scene.world().modifyBlockEntity(bench, TicketingDeviceBlockEntity.class,
                    be -> be.inventoryForMenu().setStackInSlot(1, ItemStack.EMPTY));
            TrainTradeScenes.moveItem(scene, die, top(bench), top(stand));
            display(scene, stand, die);
            // The hint shows the sample ticket, not the die, to show what the die on this stand
            // prints. Each pass idles 18 + 3 + 23 = 44 ticks of its own.
            scene.overlay().showControls(top(stand), Pointing.DOWN, 24).withItem(sample);
            scene.idle(23);
        }
        scene.idle(12);
    }

    public static void printing(SceneBuilder builder, SceneBuildingUtil util) {
        // The builder is wrapped in CreateSceneBuilder so Create's scene features are available;
        // the wrapper is still passed to `stage` as a SceneBuilder.
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        stage(scene, 7, "printing", "Printing");
        BlockPos depot = new BlockPos(3, 1, 2);
        // The press sits two blocks above the depot at (3,3,2), with the motor south of it at
        // (3,3,3). Two girders fill (3,1,3) and (3,2,3) below the motor.
        BlockPos press = depot.above(2);
        BlockPos lever = new BlockPos(1, 1, 4);
        BlockPos link = lever.east();
        BlockPos motor = press.south();
        TrainTradeScenes.place(scene, util, motor.below(2), AllBlocks.METAL_GIRDER.getDefaultState());
        TrainTradeScenes.place(scene, util, motor.below(), AllBlocks.METAL_GIRDER.getDefaultState());
        // The motor faces north, toward the press next to it.
        TrainTradeScenes.place(scene, util, motor, AllBlocks.CREATIVE_MOTOR.getDefaultState()
                .setValue(DirectionalBlock.FACING, Direction.NORTH));
        scene.world().showSection(util.select().position(depot), Direction.DOWN);
        scene.world().showSection(util.select().position(press), Direction.DOWN);
        // Speed 64 is set on the whole region from press to motor, so both show as turning.
        scene.world().setKineticSpeed(util.select().fromTo(press, motor), 64.0f);
        TrainTradeScenes.place(scene, util, lever, Blocks.LEVER.defaultBlockState()
                .setValue(LeverBlock.FACE, AttachFace.FLOOR));
        TrainTradeScenes.place(scene, util, link, AllBlocks.REDSTONE_LINK.getDefaultState()
                .setValue(RedstoneLinkBlock.FACING, Direction.UP));
        AFNPonderSceneSupport.installLinkBoard(scene, util, link, true,
                TrainTradeScenes.credential());
        ItemStack printed = TrainTradeScenes.note(TicketType.CURRENCY);
        ItemStack die = engraved(printed);
        ItemStack blank = AFNItems.TICKET.toStack();
        TrainTradeScenes.caption(scene,
                "Install the die on a Mechanical Press and activate its issuing frequency to stamp blank tickets into the specified tickets.",
                press.getCenter(), 165);
        use(scene, press.getCenter(), die, 28);
        scene.idle(15);
        // Once the install hint has played, the die is drawn on the press through its die
        // behaviour.
        scene.world().modifyBlockEntity(press, MechanicalPressBlockEntity.class,
                be -> TicketDieBehaviour.of(be).showPonderDie(die));
        scene.idle(21);
        use(scene, top(depot), blank, 25);
        display(scene, depot, blank);
        scene.idle(28);
        scene.overlay().showControls(top(lever), Pointing.DOWN, 24).rightClick();
        // Lever and link are toggled in one region so the link lights up with the lever.
        scene.world().toggleRedstonePower(util.select().fromTo(lever, link));
        scene.overlay().showLine(PonderPalette.GREEN, top(link), press.getCenter(), 35);
        // The signal flag is raised before the press starts in BELT mode. The press then strikes
        // the depot below, and 15 ticks later the blank is swapped for the printed ticket.
        scene.world().modifyBlockEntity(press, MechanicalPressBlockEntity.class, be -> {
            TicketDieBehaviour.of(be).showPonderSignal(true);
            be.getPressingBehaviour().start(PressingBehaviour.Mode.BELT);
        });
        scene.idle(15);
        display(scene, depot, printed);
        scene.effects().indicateSuccess(depot);
        scene.idle(18);
        scene.overlay().showControls(top(depot), Pointing.DOWN, 55).withItem(printed);
        scene.idle(72);
    }

    public static void verification(SceneBuilder scene, SceneBuildingUtil util) {
        // A size of 9 makes `stage` zoom the view to 0.88.
        stage(scene, 9, "verification", "Verification");
        BlockPos reader = new BlockPos(4, 2, 2);
        BlockPos door = new BlockPos(5, 1, 3);
        BlockPos validator = new BlockPos(2, 1, 2);
        ItemStack ticket = TrainTradeScenes.note(TicketType.VERIFY);
        // The shown section spans x 4 to 5, y 1 to 2 at z 3, which covers both halves of the door
        // at (5,1,3) and (5,2,3).
        scene.world().showSection(util.select().fromTo(4, 1, 3, 5, 2, 3), Direction.DOWN);
        scene.world().showSection(util.select().position(reader), Direction.DOWN);
        TrainTradeScenes.place(scene, util, validator, AFNBlocks.TICKET_VALIDATOR.get().defaultBlockState());
        // The reader and the validator each get a credential device pair.
        for (BlockPos pos : List.of(reader, validator)) {
            AFNPonderSceneSupport.installDevicePair(scene, util, pos,
                    TrainTradeScenes.credential(), ItemStack.EMPTY);
        }
        TrainTradeScenes.caption(scene, "I. Verification tickets can authenticate identity.",
                top(reader), 115);
        use(scene, TicketingScenes.swipePoint(reader), ticket, 36);
        scene.idle(21);
        // The reader's success feedback and the opened door happen in the same step, so the swipe
        // is seen to open the door.
        scene.world().modifyBlock(reader, state -> state.setValue(TicketingDeviceBlock.FEEDBACK,
                DeviceFeedback.SUCCESS), false);
        scene.world().modifyBlocks(util.select().fromTo(door, door.above()),
                state -> state.setValue(DoorBlock.OPEN, true), false);
        scene.effects().indicateSuccess(reader);
        scene.idle(32);
        use(scene, top(validator), ticket, 38);
        scene.idle(18);
        // The ticket is placed in the validator's slot 0 before its feedback turns to success, so
        // the success follows the inserted ticket.
        scene.world().modifyBlockEntity(validator, TicketingDeviceBlockEntity.class,
                be -> be.inventoryForMenu().setStackInSlot(0, ticket.copy()));
        scene.world().modifyBlock(validator, state -> state.setValue(TicketingDeviceBlock.FEEDBACK,
                DeviceFeedback.SUCCESS), false);
        scene.effects().indicateSuccess(validator);
        scene.idle(58);
    }

    /**
     * Builds a stock keeper: a stock ticker south of pos and a smouldering blaze burner at pos
     * flagged as a stock keeper. It returns the top of the burner as the point for interactions.
     */
    private static Vec3 stockKeeper(SceneBuilder scene, SceneBuildingUtil util, BlockPos pos) {
        TrainTradeScenes.place(scene, util, pos.south(), AllBlocks.STOCK_TICKER.getDefaultState());
        TrainTradeScenes.place(scene, util, pos, AllBlocks.BLAZE_BURNER.getDefaultState()
                .setValue(BlazeBurnerBlock.HEAT_LEVEL, BlazeBurnerBlock.HeatLevel.SMOULDERING));
        scene.world().modifyBlockEntity(pos, BlazeBurnerBlockEntity.class,
                be -> be.stockKeeper = true);
        return top(pos);
    }

    public static void currency(SceneBuilder scene, SceneBuildingUtil util) {
        stage(scene, 7, "currency", "Currency");
        BlockPos counter = new BlockPos(4, 1, 3);
        BlockPos cloth = new BlockPos(2, 2, 4);
        // The customer parrot stands at (3.5, 1.0, 1.7), and its hand point is 0.55 higher at y =
        // 1.55, where items are sent and taken.
        Vec3 customer = new Vec3(3.5, 1.0, 1.7);
        Vec3 hand = customer.add(0, 0.55, 0);
        ItemStack money = TrainTradeScenes.note(TicketType.CURRENCY);
        ItemStack loaf = new ItemStack(Items.BREAD);
        TrainTradeScenes.place(scene, util, counter, AFNBlocks.TRADE_COUNTER.get().defaultBlockState());
        TradeCounterScenes.assignOwner(scene, util, counter);
        TradeCounterScenes.order(scene, util, counter, false);
        scene.special().createBirb(customer, ParrotPose.FacePointOfInterestPose::new);
        scene.special().movePointOfInterest(counter);
        TrainTradeScenes.caption(scene, "II. Currency tickets can be used to buy and sell goods.",
                top(counter), 180);
        ItemStack copper = new ItemStack(Items.COPPER_INGOT);
        use(scene, top(counter), copper, 26);
        scene.idle(12);
        // Copper goes from the customer to the counter and a currency ticket comes back, showing
        // goods sold for currency.
        TrainTradeScenes.moveItem(scene, copper, hand, top(counter));
        TrainTradeScenes.moveItem(scene, money, top(counter), hand);
        // The barrel goes under the cloth at (2,1,4) and the red table cloth sits on it at (2,2,4)
        // with a block entity.
        TrainTradeScenes.place(scene, util, cloth.below(), Blocks.BARREL.defaultBlockState());
        TrainTradeScenes.place(scene, util, cloth,
                AllBlocks.TABLE_CLOTHS.get(DyeColor.RED).getDefaultState()
                        .setValue(TableClothBlock.HAS_BE, true));
        // The cloth offers one loaf of bread, priced at a count of 1 of the currency ticket, and
        // faces north.
        scene.world().modifyBlockEntity(cloth, TableClothBlockEntity.class, be -> {
            AutoRequestData.Mutable offer = new AutoRequestData.Mutable();
            offer.encodedRequest = PackageOrderWithCrafts.simple(List.of(new BigItemStack(loaf)));
            offer.isValid = true;
            be.requestData = offer.toImmutable();
            be.priceTag.setFilter(money.copy());
            be.priceTag.count = 1;
            be.facing = Direction.NORTH;
        });
        // The keeper burner stands at (1,1,2) and its ticker at (1,1,3).
        Vec3 keeper = stockKeeper(scene, util, new BlockPos(1, 1, 2));
        scene.special().movePointOfInterest(cloth);
        // The top of the barrel is the bottom of the cloth, so the hint points at the cloth.
        scene.overlay().showControls(top(cloth.below()), Pointing.DOWN, 26).rightClick();
        scene.idle(26);
        // Using a shopping list on the keeper pays the currency ticket, and a package holding the
        // loaf comes back to the customer.
        use(scene, keeper, AllItems.SHOPPING_LIST.asStack(), 32);
        TrainTradeScenes.moveItem(scene, money, hand, keeper);
        TrainTradeScenes.moveItem(scene, PackageItem.containing(List.of(loaf)), keeper, hand);
        scene.overlay().showControls(hand, Pointing.DOWN, 30).withItem(loaf);
        scene.idle(70);
    }

    public static void futures(SceneBuilder builder, SceneBuildingUtil util) {
        // `platform` sets up the scene itself, so `stage` is not called here.
        CreateSceneBuilder scene = TrainTradeScenes.platform(builder, util,
                "tickets_futures", "Futures");
        TrainTradeScenes.arrive(scene, util, true);
        Vec3 trader = new Vec3(3.5, 4.1, 5.5);
        Vec3 customer = new Vec3(3.5, 1.0, 2.0);
        Vec3 hand = customer.add(0, 0.55, 0);
        ItemStack claim = TrainTradeScenes.note(TicketType.FUTURE);
        ItemStack wheat = new ItemStack(Items.WHEAT, 8);
        scene.special().createBirb(customer, ParrotPose.FacePointOfInterestPose::new);
        scene.special().movePointOfInterest(trader);
        TrainTradeScenes.caption(scene,
                "III. Futures can be redeemed for the promised goods from the issuer's trader or Stock Keeper.",
                trader, 175);
        use(scene, trader, claim, 33);
        scene.idle(17);
        TrainTradeScenes.moveItem(scene, claim, hand, trader);
        // Eight wheat travel from the top of the train's HOLD to the customer, showing the trader
        // redeeming the claim.
        TrainTradeScenes.moveItem(scene, wheat, top(TrainTradeScenes.HOLD), hand);
        // The second route uses a keeper at (6,1,2), its ticker at (6,1,3) and a packager east of
        // it at (7,1,2).
        BlockPos keeperPos = new BlockPos(6, 1, 2);
        Vec3 keeper = stockKeeper(scene, util, keeperPos);
        BlockPos dispatch = keeperPos.east();
        TrainTradeScenes.place(scene, util, dispatch, AllBlocks.PACKAGER.getDefaultState());
        scene.special().movePointOfInterest(keeperPos);
        use(scene, keeper, claim, 34);
        scene.idle(18);
        TrainTradeScenes.moveItem(scene, claim, hand, keeper);
        // The redeemed wheat is packed into a parcel that goes from the packager to a depot at
        // (5,1,1) and stays shown there.
        ItemStack parcel = PackageItem.containing(List.of(wheat));
        BlockPos delivery = new BlockPos(5, 1, 1);
        TrainTradeScenes.place(scene, util, delivery, AllBlocks.DEPOT.getDefaultState());
        TrainTradeScenes.moveItem(scene, parcel, top(dispatch), top(delivery));
        display(scene, delivery, parcel);
        scene.overlay().showControls(top(delivery), Pointing.DOWN, 42).withItem(wheat);
        scene.effects().indicateSuccess(delivery);
        scene.idle(64);
    }
}

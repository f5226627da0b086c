/*
 * Builds a Ponder scene in which a Logistics Mailbox requests packages from a network made of an
 * item vault, a Packager and a Stock Link. dispatch lays out the blocks and binds the link and the
 * mailbox to the NETWORK id. It fills the vault in STOCK order and stores one default Draft in the
 * mailbox, then runs demonstrate four times: explicit address, missing address, group name, and a
 * lever request with no message. demonstrate turns each command into a Request using that same
 * Draft, so what plays out follows the real parsing rules. It then animates the signal, draws the
 * items from the vault and shows the addressed package being unpacked.
 */
package com.daltedex.client.ponder.scene;

import com.daltedex.AFNItems;
import com.daltedex.block.LogisticsMailboxBlock;
import com.daltedex.block.MailboxMode;
import com.daltedex.block.entity.LogisticsMailboxBlockEntity;
import com.daltedex.logistics.LogisticsMailboxData;
import com.daltedex.logistics.LogisticsMailboxData.Config;
import com.daltedex.logistics.LogisticsMailboxData.DefaultKind;
import com.daltedex.logistics.LogisticsMailboxData.Draft;
import com.daltedex.logistics.LogisticsMailboxData.Entry;
import com.daltedex.logistics.LogisticsMailboxData.Request;
import com.simibubi.create.content.logistics.box.PackageEntity;
import com.simibubi.create.content.logistics.box.PackageItem;
import com.simibubi.create.content.logistics.packagerLink.PackagerLinkBlockEntity;
import com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;
import com.simibubi.create.infrastructure.ponder.scenes.highLogistics.PonderHilo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.EntityElement;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.ItemStackHandler;

public final class LogisticsMailboxScenes {
    /**
     * The link's "Freq" tag and the mailbox binding both receive this id, so changing one without
     * the other breaks the story the scene tells.
     */
    private static final UUID NETWORK = UUID.fromString("9d98fbc8-8f64-43f8-a8f0-f48e45f69010");
    /**
     * Written onto the board that goes to both the sender and the mailbox, so their frequencies
     * match.
     */
    private static final String FREQUENCY = "factory.orders";
    /**
     * The order matters: vault slot i is filled with STOCK.get(i), and demonstrate finds each
     * requested item's slot with indexOf. Any item a demonstration requests must therefore appear
     * here.
     */
    private static final List<String> STOCK = List.of(
        "minecraft:iron_ingot", "minecraft:copper_ingot", "minecraft:gold_ingot", "minecraft:wheat"
    );
    private LogisticsMailboxScenes() { }

    /**
     * Steps run in scene-time order, and the four demonstrate calls at the end rely on the blocks,
     * network binding, stock and defaults already being set up here.
     */
    public static void dispatch(final SceneBuilder s, final SceneBuildingUtil u) {
        final CreateSceneBuilder scene = new CreateSceneBuilder(s);
        scene.title("logistics_mailbox", "Requesting Packages from a Logistics Network");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.92f);
        scene.showBasePlate();
        scene.idle(10);
        final BlockPos packager = u.grid().at(4, 1, 3);
        final BlockPos supplyLink = packager.above();
        final BlockPos vault = packager.south();
        final BlockPos mailbox = u.grid().at(2, 1, 5);
        final BlockPos lever = mailbox.west();
        final BlockPos sender = u.grid().at(5, 1, 6);
        final BlockPos senderLever = sender.east();
        // The same Draft is written into the mailbox NBT and passed to every demonstrate call, so
        // the parsed requests agree with the configuration the mailbox holds.
        final Draft defaults = defaults();
        scene.world().modifyBlockEntityNBT(u.select().position(supplyLink), PackagerLinkBlockEntity.class, nbt -> nbt.putUUID("Freq", NETWORK));
        // A 1x1 vault with connectivity updates blocked stays a single block, so the slots filled
        // below remain the slots demonstrate later draws from.
        scene.world().modifyBlockEntity(vault, ItemVaultBlockEntity.class, inventory -> {
            inventory.setWidth(1);
            inventory.setHeight(1);
            inventory.preventConnectivityUpdate();
            // Each of the four slots gets 64 of its item, which matches the four "64" values in
            // the stock label.
            for (int slot = 0; slot < STOCK.size(); ++slot) {
                inventory.getInventoryOfBlock().setStackInSlot(slot, stack(STOCK.get(slot), 64));
            }
        });
        scene.world().showSection(u.select().position(vault), Direction.DOWN);
        scene.world().showSection(u.select().fromTo(packager, supplyLink), Direction.DOWN);
        scene.idle(20);
        PonderHilo.linkEffect(scene, supplyLink);
        AFNPonderSceneSupport.showLabel(scene, u.vector().topOf(vault), 65, "logistics_stock",
            "64", "64", "64", "64");
        scene.idle(80);
        scene.overlay().showControls(u.vector().topOf(supplyLink), Pointing.DOWN, 35)
            .withItem(new ItemStack(AFNItems.LOGISTICS_MAILBOX.get())).rightClick();
        scene.idle(45);
        say(scene, u.vector().centerOf(supplyLink), 70,
            "Before placing the Logistics Mailbox, use it on the Stock Link on the Packager to bind it to this network");
        // The mailbox is bound before it is shown, so the binding described in the text is already
        // in place when it appears.
        scene.world().modifyBlockEntity(mailbox, LogisticsMailboxBlockEntity.class, mailboxEntity -> mailboxEntity.setLogisticsNetworkFromItem(NETWORK));
        scene.world().showSection(u.select().fromTo(lever, mailbox), Direction.DOWN);
        scene.idle(20);
        // The defaults are stored under "LogisticsDispatchData" in the same form
        // LogisticsMailboxData.toTag produces.
        scene.world().modifyBlockEntityNBT(u.select().position(mailbox), LogisticsMailboxBlockEntity.class,
            nbt -> nbt.put("LogisticsDispatchData", LogisticsMailboxData.toTag(defaults)));
        scene.overlay().showControls(u.vector().topOf(mailbox), Pointing.DOWN, 30).whileSneaking().rightClick();
        scene.idle(40);
        say(scene, u.vector().topOf(mailbox), 75,
            "Set the default request to 6 wheat at factory, and save a kit group with 4 iron and 2 gold at assembly");
        final ItemStack board = AFNPonderSceneSupport.board(FREQUENCY);
        AFNPonderSceneSupport.installMailboxFrequency(scene, u, sender, true, board);
        // The mailbox stores the same board the sender gets, giving both ends the FREQUENCY board.
        scene.world().modifyBlockEntityNBT(u.select().position(mailbox), LogisticsMailboxBlockEntity.class,
            nbt -> nbt.put("FrequencyFirst", board.saveOptional(scene.world().getHolderLookupProvider())));
        scene.world().showSection(u.select().fromTo(sender, senderLever), Direction.DOWN);
        scene.idle(20);
        say(scene, u.vector().topOf(sender), 75,
            "Give the sender and Logistics Mailbox matching frequency boards; an active message submits its request to the bound network");
        say(scene, u.vector().centerOf(packager), 75,
            "The Packager takes the requested items from the vault and creates an addressed package; open it to check its contents");
        // Withdrawals add up across the demonstrations: iron 8 here and 4 in the kit (12 of 64),
        // copper 4, gold 2, wheat 6. All stay within the 64 stocked.
        demonstrate(scene, u, supplyLink, vault, packager, mailbox, lever, sender, senderLever, defaults,
            "item=minecraft:iron_ingot,count=8,address=forge");
        say(scene, u.vector().topOf(mailbox), 65,
            "If a request leaves out the address, the configured default address fills it in");
        demonstrate(scene, u, supplyLink, vault, packager, mailbox, lever, sender, senderLever, defaults,
            "item=minecraft:copper_ingot,count=4");
        say(scene, u.vector().topOf(sender), 65,
            "Send a saved group name to request all its entries together");
        demonstrate(scene, u, supplyLink, vault, packager, mailbox, lever, sender, senderLever, defaults, "kit");
        say(scene, u.vector().topOf(lever), 75,
            "With complete defaults, the adjacent lever requests 6 wheat without a wireless message; one rising edge submits one request");
        demonstrate(scene, u, supplyLink, vault, packager, mailbox, lever, sender, senderLever, defaults, null);
    }

    /**
     * The group "kit" pairs 4 iron and 2 gold with the address "assembly", and both entries leave
     * their own address empty. The default half (address "factory", count 6, ITEM, wheat) is what
     * the lever demonstration relies on.
     */
    private static Draft defaults() {
        return new Draft(
            List.of(new Config("kit", "assembly", List.of(
                new Entry("minecraft:iron_ingot", 4, ""),
                new Entry("minecraft:gold_ingot", 2, "")))),
            "factory", 6, DefaultKind.ITEM, "minecraft:wheat");
    }

    private static void demonstrate(
        final CreateSceneBuilder scene,
        final SceneBuildingUtil u,
        final BlockPos supplyLink,
        final BlockPos vault,
        final BlockPos packager,
        final BlockPos mailbox,
        final BlockPos lever,
        final BlockPos sender,
        final BlockPos senderLever,
        final Draft defaults,
        final String command
    ) {
        // A null command means the lever case, so the request comes from the defaults alone. An
        // empty result ends scene building with an exception that names the command.
        final Request request = (command == null
            ? LogisticsMailboxData.defaultRequest(defaults)
            : LogisticsMailboxData.parseStatement(command, defaults)
        ).orElseThrow(() -> new IllegalStateException("Invalid logistics Ponder request: " + command));
        final List<ItemStack> cargo = request.entries().stream()
            .map(entry -> stack(entry.item(), entry.count())).toList();
        // Requests with no entries are not handled: getFirst throws on an empty list. The check
        // below ensures the single address on the parcel is correct for every entry.
        final String address = request.entries().getFirst().address();
        if (request.entries().stream().anyMatch(entry -> !address.equals(entry.address()))) {
            throw new IllegalStateException("The Ponder workbench expects one destination per package");
        }
        // The parcel is built once and reused for the Packager display, the spawned entity copy
        // and the unpacked contents.
        final ItemStack parcel = PackageItem.containing(cargo);
        PackageItem.addAddress(parcel, address);
        scene.addKeyframe();
        // The wireless path writes the command onto the sender and pulses the sender's lever. The
        // lever path only pulses the lever beside the mailbox.
        if (command != null) {
            AFNPonderSceneSupport.setMailboxContent(scene, u, sender, command);
            AFNPonderSceneSupport.showLabel(scene, u.vector().topOf(sender), 75, "logistics_request", command);
            scene.idle(90);
            scene.overlay().showControls(u.vector().topOf(senderLever), Pointing.DOWN, 20).rightClick();
            scene.idle(30);
            scene.world().toggleRedstonePower(u.select().position(senderLever));
            AFNPonderSceneSupport.setMailboxState(scene, sender, MailboxMode.TRANSMIT, true);
            scene.overlay().showLine(PonderPalette.GREEN, u.vector().topOf(sender), u.vector().topOf(mailbox), 35);
        } else {
            AFNPonderSceneSupport.showLabel(scene, u.vector().topOf(mailbox), 55, "logistics_default_request");
            scene.idle(70);
            scene.overlay().showControls(u.vector().topOf(lever), Pointing.DOWN, 20).rightClick();
            scene.idle(30);
            scene.world().toggleRedstonePower(u.select().position(lever));
        }
        // Both paths end by marking the mailbox powered, then clear it again after the package
        // appears.
        scene.world().modifyBlock(mailbox, state -> state.setValue(LogisticsMailboxBlock.POWERED, true), false);
        scene.effects().indicateRedstone(mailbox);
        scene.idle(15);
        PonderHilo.linkEffect(scene, supplyLink);
        scene.overlay().showLine(PonderPalette.BLUE, u.vector().centerOf(mailbox), u.vector().centerOf(supplyLink), 30);
        // extractItem runs for real (simulate false), so the stock goes down across
        // demonstrations. A short extraction throws instead of showing a package the vault could
        // not supply.
        scene.world().modifyBlockEntity(vault, ItemVaultBlockEntity.class, inventory -> {
            for (final Entry entry : request.entries()) {
                final int slot = STOCK.indexOf(entry.item());
                final ItemStack extracted = inventory.getInventoryOfBlock().extractItem(slot, entry.count(), false);
                if (extracted.getCount() != entry.count()) {
                    throw new IllegalStateException("Insufficient Ponder stock for " + entry.item());
                }
            }
        });
        scene.overlay().showOutline(PonderPalette.GREEN, "logistics_vault", u.select().position(vault), 30);
        PonderHilo.packagerCreate(scene, packager, parcel);
        scene.idle(30);
        // This toggles back whichever lever was switched on above, chosen by the same null test.
        scene.world().toggleRedstonePower(u.select().position(command == null ? lever : senderLever));
        if (command != null) {
            AFNPonderSceneSupport.setMailboxState(scene, sender, MailboxMode.TRANSMIT, false);
        }
        scene.world().modifyBlock(mailbox, state -> state.setValue(LogisticsMailboxBlock.POWERED, false), false);
        AFNPonderSceneSupport.showLabel(scene, u.vector().centerOf(packager), 55, "logistics_package_address", address);
        scene.idle(70);
        // With the packager centre at (4.5, 1.5, 3.5), the opening is at (4.5, 1.55, 2.4), just
        // north of it.
        final Vec3 opening = u.vector().centerOf(packager).add(0, 0.05, -1.10);
        PonderHilo.packagerClear(scene, packager);
        // The entity gets a copy, so discarding it leaves the parcel whole for getContents below.
        final ElementLink<EntityElement> packageEntity = scene.world().createEntity(
            level -> PackageEntity.fromItemStack(level, opening, parcel.copy()));
        scene.idle(20);
        scene.world().modifyEntity(packageEntity, Entity::discard);
        scene.effects().indicateSuccess(packager);
        final List<ElementLink<EntityElement>> drops = new ArrayList<>();
        final ItemStackHandler contents = PackageItem.getContents(parcel);
        int displayed = 0;
        // Empty slots are skipped, so displayed counts only the shown stacks. For the kit,
        // cargo.size() is 2, and the two items land at x offsets of -0.325 and +0.325 from the
        // opening.
        for (int slot = 0; slot < contents.getSlots(); ++slot) {
            final ItemStack item = contents.getStackInSlot(slot);
            if (item.isEmpty()) {
                continue;
            }
            // Spread the unpacked items in a row centred in front of the opening
            final Vec3 position = opening.add((displayed++ - (cargo.size() - 1) / 2.0) * 0.65, 0, -0.40);
            drops.add(scene.world().createItemEntity(position, new Vec3(0, 0.08, -0.015), item.copy()));
            AFNPonderSceneSupport.showLabel(scene, position, 45, "logistics_unpacked_item",
                item.getHoverName().getString(), item.getCount());
            // Each unpacked item gets its own label and a 60-tick pause before the next one
            // appears.
            scene.idle(60);
        }
        scene.idle(20);
        // The item entities are kept until every item has been shown, then all are removed
        // together before the next keyframe.
        for (final ElementLink<EntityElement> drop : drops) {
            scene.world().modifyEntity(drop, Entity::discard);
        }
        scene.idle(15);
    }

    /**
     * Parses the id string into a registry key, then builds a stack of the given size from the
     * registry lookup.
     */
    private static ItemStack stack(final String item, final int count) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(item)), count);
    }

    /**
     * Waits for the text's duration plus 15 ticks, so calls to say run one after another instead
     * of overlapping.
     */
    private static void say(final SceneBuilder scene, final Vec3 target, final int duration, final String text) {
        scene.overlay().showText(duration).text(text).pointAt(target).placeNearTarget();
        scene.idle(duration + 15);
    }
}

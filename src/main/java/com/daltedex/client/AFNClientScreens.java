/*
 * Connects the shared hook registries to client screens each time the player logs in, so incoming
 * network payloads can open or update the right screen. Most openers follow one pattern: if the
 * current screen already belongs to the same snapshot, it is updated in place; otherwise a new
 * screen is set, though some payload types are dropped instead. Held-item openers map a hand to an
 * inventory slot, with the main hand using the selected hotbar slot and the off hand using the
 * inventory's last slot. Logout resets the long-signal tooltip and uninstalls only the quota hook;
 * every other hook stays until the next login installs it again.
 */
package com.daltedex.client;

import com.daltedex.AFNItems;
import com.daltedex.ClientScreenHooks;
import com.daltedex.DeviceScreenHooks;
import com.daltedex.MailboxScreenHooks;
import com.daltedex.block.DeviceKind;
import com.daltedex.client.map.BridgeMapEntityOverlay;
import com.daltedex.client.screen.BlockEntityFrequencyScreen;
import com.daltedex.client.screen.CardReaderScreen;
import com.daltedex.client.screen.DeviceContainerScreen;
import com.daltedex.client.screen.EmbeddedFrequencyScreen;
import com.daltedex.client.screen.FrequencyScreen;
import com.daltedex.client.screen.InvoiceWorkbenchScreen;
import com.daltedex.client.screen.ItemFrequencyScreen;
import com.daltedex.client.screen.LongSignalTooltip;
import com.daltedex.client.screen.MailboxScreen;
import com.daltedex.client.screen.PortableMapTerminalMapScreen;
import com.daltedex.client.screen.TableClothPriceScreen;
import com.daltedex.client.screen.WirelessControlTitleScreen;
import com.daltedex.compat.create.TableClothPricePackets;
import com.daltedex.data.BoardData;
import com.daltedex.item.PortableMapTerminalClientHooks;
import com.daltedex.item.PortableMapTerminalData;
import com.daltedex.menu.DeviceMenu;
import com.daltedex.network.AFNLinkRange;
import com.daltedex.network.BoardTarget;
import com.daltedex.network.PropulsionBoardViewPayload;
import com.daltedex.network.device.DeviceSnapshotPayload;
import com.daltedex.network.mailbox.MailboxRuleResultPayload;
import com.daltedex.network.mailbox.MailboxSnapshotPayload;
import com.daltedex.remote.LongSignalQuotaClientHooks;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class AFNClientScreens {

    private AFNClientScreens() {
    }

    @SubscribeEvent
    public static void onClientLogin(final ClientPlayerNetworkEvent.LoggingIn event) {
        // The tooltip is reset before the quota hook is reinstalled, so no state from an earlier
        // session reaches the new one.
        LongSignalTooltip.reset();
        LongSignalQuotaClientHooks.install(LongSignalTooltip::accept);
        ClientScreenHooks.install(
                AFNClientScreens::openHeld,
                AFNClientScreens::openBlock,
                AFNClientScreens::openEmbedded,
                ContainerBoardScreenController::accept);
        // A binding result is applied only while a FrequencyScreen is open; otherwise the payload
        // is dropped.
        ClientScreenHooks.installBoardBound(payload -> {
            final Screen current = Minecraft.getInstance().screen;
            if (current instanceof FrequencyScreen screen) {
                screen.acceptBinding(payload);
            }
        });
        ClientScreenHooks.installPropulsionBoardRequester(AFNClientScreens::requestPropulsionBoard);
        ClientScreenHooks.installThrottleGrip(WirelessThrottleInput::start);
        ClientScreenHooks.installWirelessTitle((pos, title) ->
                Minecraft.getInstance().setScreen(new WirelessControlTitleScreen(pos, title)));
        ClientScreenHooks.installHiddenTerminalFaces(HiddenTerminalVisuals::accept);
        ClientScreenHooks.installHiddenTerminalCopyStatus(HiddenTerminalVisuals::setCopyActive);
        DeviceScreenHooks.install(AFNClientScreens::openDevice);
        TableClothPricePackets.installClient(price ->
                Minecraft.getInstance().setScreen(new TableClothPriceScreen(price)));
        MailboxScreenHooks.install(AFNClientScreens::openMailbox, AFNClientScreens::acceptMailboxRule);
        PortableMapTerminalClientHooks.install(
                AFNClientScreens::openPortableTerminal,
                text -> {
                    final Minecraft client = Minecraft.getInstance();
                    if (client.player != null) {
                        client.player.displayClientMessage(text, true);
                    }
                });
        // Only the config and map openers are supplied to the map bridge; its other four callbacks
        // are passed as null.
        PortableMapTerminalClientHooks.installMapBridge(
                AFNClientScreens::openPortableConfig,
                AFNClientScreens::openPortableMap,
                null, null, null, null);
        PortableMapTerminalClientBridge.install();
        BridgeMapEntityOverlay.install();
    }

    @SubscribeEvent
    public static void onClientLogout(final ClientPlayerNetworkEvent.LoggingOut event) {
        // Installing null removes the quota callback, so quota updates arriving after logout reach
        // no tooltip.
        LongSignalTooltip.reset();
        LongSignalQuotaClientHooks.install(null);
    }

    /**
     * If the open mailbox screen matches this snapshot, it is refreshed and keeps its local state.
     * Any other case replaces the current screen, whatever it is, with a new mailbox screen.
     */
    public static void openMailbox(final MailboxSnapshotPayload snapshot) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof MailboxScreen current && current.isFor(snapshot)) {
            current.acceptSnapshot(snapshot);
            return;
        }
        minecraft.setScreen(new MailboxScreen(snapshot));
    }

    /**
     * Rule results arriving while no mailbox screen is open are discarded.
     */
    private static void acceptMailboxRule(final MailboxRuleResultPayload result) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof MailboxScreen current) {
            current.acceptRuleResult(result);
        }
    }

    /**
     * Invoice machine snapshots never open a screen. They refresh a matching open workbench, or
     * else the player's open DeviceMenu if it belongs to the snapshot, and are ignored otherwise.
     * Other kinds refresh a matching DeviceContainerScreen. Only AUTH_CARD_READER can open a new
     * screen; any other kind with no matching screen is ignored.
     */
    public static void openDevice(final DeviceSnapshotPayload snapshot) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (snapshot.kind().isInvoiceMachine()) {
            if (minecraft.screen instanceof InvoiceWorkbenchScreen workbench
                    && workbench.isFor(snapshot)) {
                workbench.acceptSnapshot(snapshot);
            } else if (minecraft.player != null
                    && minecraft.player.containerMenu instanceof DeviceMenu menu
                    && menu.isFor(snapshot)) {
                menu.updateSnapshot(snapshot);
            }
            return;
        }
        if (minecraft.screen instanceof DeviceContainerScreen current && current.isFor(snapshot)) {
            current.acceptSnapshot(snapshot);
            return;
        }
        if (snapshot.kind() == DeviceKind.AUTH_CARD_READER) {
            if (minecraft.screen instanceof CardReaderScreen reader && reader.isFor(snapshot)) {
                reader.acceptSnapshot(snapshot);
            } else {
                minecraft.setScreen(new CardReaderScreen(snapshot));
            }
        }
    }

    public static void openHeld(final InteractionHand hand) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        // Uses the same hand-to-slot rule as openPortableTerminal; for the off hand, this assumes
        // the last container slot is the off-hand slot.
        final int slot = hand == InteractionHand.MAIN_HAND
                ? minecraft.player.getInventory().selected
                : minecraft.player.getInventory().getContainerSize() - 1;
        // A copy is handed to the screen, so edits made there do not change the live inventory
        // stack directly.
        final ItemStack stack = minecraft.player.getInventory().getItem(slot).copy();
        final BoardData data = BoardData.from(stack);
        // Only an auth board that has an owner can be locked. A board without an owner opens for
        // anyone, and a locked one shows an action-bar message instead of a screen.
        if (AFNItems.isAuthBoard(stack)
                && data.owner().isPresent()
                && !data.canRead(minecraft.player.getUUID())) {
            minecraft.player.displayClientMessage(
                    Component.translatable("message.create_afn.terminal_locked"), true);
            return;
        }
        minecraft.setScreen(new ItemFrequencyScreen(slot, stack));
    }

    public static void openBlock(
            final BoardTarget target,
            final ItemStack current,
            final boolean editable) {
        final Minecraft minecraft = Minecraft.getInstance();
        // A CREATE-linked target always opens and replaces the current screen. Other link kinds
        // open only when no screen is showing, so they never displace one that is already open.
        if (target.blockLink() == BoardTarget.BlockLink.CREATE || minecraft.screen == null) {
            minecraft.setScreen(new BlockEntityFrequencyScreen(target, current, editable));
        }
    }

    private static void requestPropulsionBoard(final BoardTarget target) {
        final var connection = Minecraft.getInstance().getConnection();
        // The request is sent only when a connection exists and the server has registered both the
        // request and the response channel; otherwise nothing is sent and nothing is shown.
        if (connection != null
                && connection.hasChannel(PropulsionBoardViewPayload.Request.TYPE)
                && connection.hasChannel(PropulsionBoardViewPayload.TYPE)) {
            PacketDistributor.sendToServer(new PropulsionBoardViewPayload.Request(target));
        }
    }

    public static void openEmbedded(final ItemStack current) {
        // Only auth boards have an embedded screen; any other stack is ignored.
        if (AFNItems.isAuthBoard(current)) {
            Minecraft.getInstance().setScreen(new EmbeddedFrequencyScreen(current));
        }
    }

    private static void openPortableTerminal(
            final InteractionHand hand,
            final boolean configuration) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        final int slot = hand == InteractionHand.MAIN_HAND
                ? minecraft.player.getInventory().selected
                : minecraft.player.getInventory().getContainerSize() - 1;
        // The stack is copied here as well, so the bridge works on a snapshot of the held item.
        final ItemStack stack = minecraft.player.getInventory().getItem(slot).copy();
        if (configuration) {
            PortableMapTerminalClientBridge.openConfig(stack, slot);
        } else {
            PortableMapTerminalClientBridge.openMap(stack, slot);
        }
    }

    public static void openPortableConfig(final ItemStack stack, final int slot) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.gameMode == null || stack == null || stack.isEmpty()) {
            return;
        }
        // The configuration is a server menu, so the client asks for it the way a right click
        // does: by using the terminal in the hand that holds this slot. The slot-to-hand mapping
        // is the inverse of openPortableTerminal's; a slot in neither hand opens nothing.
        final InteractionHand hand = slot == minecraft.player.getInventory().selected
                ? InteractionHand.MAIN_HAND
                : slot == minecraft.player.getInventory().getContainerSize() - 1
                        ? InteractionHand.OFF_HAND
                        : null;
        // ItemStack.isSameItem compares only the item type, so a terminal with different data in
        // that hand still passes. useItem then sends the same use action a right click would.
        if (hand == null || !ItemStack.isSameItem(stack, minecraft.player.getItemInHand(hand))) {
            return;
        }
        minecraft.gameMode.useItem(minecraft.player, hand);
    }

    /**
     * Builds an offline snapshot from the stack data alone, without waiting for the server. For
     * example, a terminal whose target kind is SELF yields one entry at the player's current
     * position and sets the SELF flag to true.
     */
    public static void openPortableMap(final ItemStack stack, final int slot) {
        final Minecraft minecraft = Minecraft.getInstance();
        final PortableMapTerminalData data = PortableMapTerminalData.from(stack);
        final PortableMapTerminalMapScreen screen = new PortableMapTerminalMapScreen(
                stack, slot);
        // Without a player or level, the viewer's own position falls back to Point.EMPTY.
        final var self = minecraft.player != null && minecraft.level != null
                ? new PortableMapTerminalClientHooks.Point(
                        minecraft.level.dimension().location().toString(),
                        minecraft.player.getX(),
                        minecraft.player.getY(),
                        minecraft.player.getZ())
                : PortableMapTerminalClientHooks.Point.EMPTY;
        // The target entry is listed only when point() resolves to a non-empty position, so NONE
        // and ENTITY targets leave the entry list empty.
        final var target = point(data.target());
        final List<PortableMapTerminalClientHooks.PointEntry> entries =
                target.isEmpty()
                        ? List.of()
                        : List.of(new PortableMapTerminalClientHooks.PointEntry(
                                target,
                                data.target().entityName(),
                                false,
                                false));
        final String label = data.channelDisplayName().getString();
        screen.acceptSnapshot(new PortableMapTerminalClientHooks.MapSnapshot(
                self,
                PortableMapTerminalClientHooks.Point.EMPTY,
                entries,
                List.of(),
                data.active(),
                data.target().kind() == PortableMapTerminalData.Target.Kind.SELF,
                false,
                data.infiniteRange(),
                label));
        minecraft.setScreen(screen);
    }

    /**
     * Opens the map with slot -2 plus the terminal id and session token in place of a real slot.
     * No snapshot is pushed here, unlike openPortableMap.
     */
    public static void openPortableMapSession(final ItemStack stack,
                                              final UUID terminalId,
                                              final long sessionToken) {
        final Minecraft minecraft = Minecraft.getInstance();
        final PortableMapTerminalMapScreen screen = new PortableMapTerminalMapScreen(
                stack, -2, terminalId, sessionToken, true);
        minecraft.setScreen(screen);
    }

    /**
     * NONE, ENTITY and null targets give EMPTY. A SELF target uses the player's live position, but
     * if the player or level is missing it falls through to the target's stored coordinates. A
     * PHYSICAL target is passed through AFNLinkRange.projectedPosition, and a null projection
     * gives EMPTY; the projected point keeps the target's stored dimension. Any other kind uses
     * its stored coordinates unchanged.
     */
    private static PortableMapTerminalClientHooks.Point point(
            final PortableMapTerminalData.Target target) {
        if (target == null
                || target.kind() == PortableMapTerminalData.Target.Kind.NONE
                || target.kind() == PortableMapTerminalData.Target.Kind.ENTITY) {
            return PortableMapTerminalClientHooks.Point.EMPTY;
        }
        final Minecraft minecraft = Minecraft.getInstance();
        if (target.kind() == PortableMapTerminalData.Target.Kind.SELF
                && minecraft.player != null
                && minecraft.level != null) {
            return new PortableMapTerminalClientHooks.Point(
                    minecraft.level.dimension().location().toString(),
                    minecraft.player.getX(),
                    minecraft.player.getY(),
                    minecraft.player.getZ());
        }
        if (target.kind() == PortableMapTerminalData.Target.Kind.PHYSICAL) {
            final var projected = AFNLinkRange.projectedPosition(
                    minecraft.level,
                    new Vec3(target.x(), target.y(), target.z()));
            return projected == null
                    ? PortableMapTerminalClientHooks.Point.EMPTY
                    : new PortableMapTerminalClientHooks.Point(
                            target.dimension(), projected.x, projected.y, projected.z);
        }
        return new PortableMapTerminalClientHooks.Point(
                target.dimension(), target.x(), target.y(), target.z());
    }
}

/*
 * Gates block clicks at highest priority so that protected redstone-link frequency slots,
 * card-reader-locked doors and this mod's ticketing, register and counter blocks get their
 * handling before anything else. onRightClickBlock tries its checks in a fixed order: mailbox
 * binding, door lock, wrench dismantling, then sneak configuration, register, counter, propulsion
 * and plain link slots. The first check that claims the click cancels the event and returns.
 * handleBoardClick and protectTerminalWrite apply the TerminalSecurity rules that each link's
 * authentication state sets. onLeftClickBlock blocks Create clipboard use on link blocks when
 * credentials or protection are involved.
 */
package com.daltedex.security;

import com.daltedex.AFNItems;
import com.daltedex.ClientScreenHooks;
import com.daltedex.block.AFNWrenchable;
import com.daltedex.block.DeviceKind;
import com.daltedex.block.TicketingDeviceBlock;
import com.daltedex.block.entity.TicketingDeviceBlockEntity;
import com.daltedex.compat.propulsion.PropulsionFrequencySlots;
import com.daltedex.data.BoardData;
import com.daltedex.item.LogisticsMailboxBlockItem;
import com.daltedex.item.StockMailboxBlockItem;
import com.daltedex.network.BoardEditPayload;
import com.daltedex.network.BoardTarget;
import com.daltedex.trading.cashregister.CashRegisterBlock;
import com.daltedex.trading.cashregister.CashRegisterBlockEntity;
import com.daltedex.trading.cashregister.CashRegisterMenu;
import com.daltedex.trading.counter.TradeCounterBlock;
import com.daltedex.trading.counter.TradeCounterBlockEntity;
import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "create_afn")
public final class AFNSecurityEvents {
    /**
     * The held item is matched to the Create clipboard by its registry key, not by its item class.
     */
    private static final ResourceLocation CREATE_CLIPBOARD = ResourceLocation.fromNamespaceAndPath("create", "clipboard");

    private AFNSecurityEvents() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(final PlayerInteractEvent.RightClickBlock event) {
        // Mailbox binding only runs when the player is not sneaking. If tryBindToNetwork returns
        // false, the click falls through to the later checks instead of being consumed.
        if (!event.getEntity().isShiftKeyDown()
                && event.getItemStack().getItem() instanceof LogisticsMailboxBlockItem
                && LogisticsMailboxBlockItem.tryBindToNetwork(event.getLevel(), event.getEntity(), event.getItemStack(), event.getPos(), event.getHitVec().getLocation())) {
            cancel(event);
            return;
        }
        if (!event.getEntity().isShiftKeyDown()
                && event.getItemStack().getItem() instanceof StockMailboxBlockItem
                && StockMailboxBlockItem.tryBindToNetwork(event.getLevel(), event.getEntity(), event.getItemStack(), event.getPos(), event.getHitVec().getLocation())) {
            cancel(event);
            return;
        }
        // The state is read once here, and every later check reuses it.
        final BlockState targetState = event.getLevel().getBlockState(event.getPos());
        // For doors, trapdoors and fence gates, CardReaderLockService decides whether a hand
        // toggle is refused. A refusal cancels the click before any other handler runs.
        if (isGuardedAccessTarget(targetState) && CardReaderLockService.denyManualToggle(
                event.getLevel(), targetState, event.getPos()))
        {
            cancel(event);
            return;
        }
        // A player who may build and is dismantling a wrenchable block gets an early return
        // without cancellation. This leaves the wrench's own handling in place and skips every
        // slot check below.
        if (event.getEntity().mayBuild()
                && targetState.getBlock() instanceof IWrenchable
                && AFNWrenchable.isDismantling(event.getEntity(), event.getItemStack()))
            return;
        // Spectators bypass everything below, which leaves their clicks uncancelled.
        if (event.getEntity().isSpectator()) return;
        final BlockEntity blockEntity = event.getLevel().getBlockEntity(event.getPos());
        // A sneak-click on a validator or identity pillar is cancelled on both sides. Only the
        // server player runs configureOnSneak, which gets the hit vector.
        if (event.getEntity().isShiftKeyDown()
                && targetState.getBlock() instanceof TicketingDeviceBlock block
                && (block.kind() == DeviceKind.TICKET_VALIDATOR
                    || block.kind() == DeviceKind.IDENTITY_PILLAR)
                && blockEntity instanceof TicketingDeviceBlockEntity device) {
            cancel(event);
            if (event.getEntity() instanceof ServerPlayer player)
                block.configureOnSneak(device, player, event.getHitVec());
            return;
        }
        // frequencySlot returns a negative value when the hit misses the slots. A slot hit is
        // claimed if the slot already has a board or the held stack is one. Otherwise sneaking
        // opens the menu. Example: an empty slot hit with a non-board item while standing returns
        // uncancelled.
        if (blockEntity instanceof CashRegisterBlockEntity register) {
            final int slot = CashRegisterBlock.frequencySlot(targetState, event.getHitVec());
            final boolean sneaking = event.getEntity().isShiftKeyDown();
            if (slot >= 0 && (register.hasBoard(slot) || AFNItems.isBoard(event.getItemStack()))) {
                cancel(event);
                if (event.getEntity() instanceof ServerPlayer player)
                    register.useBoard(player, slot, event.getItemStack(), sneaking);
            } else if (sneaking) {
                cancel(event);
                if (event.getEntity() instanceof ServerPlayer player)
                    CashRegisterMenu.open(player, register);
            }
            return;
        }
        // Any hit on a counter slot is claimed whatever is held. A miss returns uncancelled.
        if (blockEntity instanceof TradeCounterBlockEntity counter) {
            final int slot = TradeCounterBlock.frequencySlot(targetState, event.getHitVec());
            if (slot >= 0) {
                cancel(event);
                if (event.getEntity() instanceof ServerPlayer player)
                    counter.useFrequencySlot(player, slot, event.getItemStack());
            }
            return;
        }
        // A null result means the click did not hit a propulsion frequency slot.
        final PropulsionFrequencySlots.Hit vectorHit = PropulsionFrequencySlots.findHit(event, blockEntity);
        if (vectorHit != null) {
            final IRedstoneLinkable link = vectorHit.slots().link();
            final BoardTarget target = vectorHit.target();
            if (AFNItems.isBoard(link.getNetworkKey().get(target.firstSlot()).getStack())) {
                cancel(event);
                // When a board is present, only the client acts. Sneaking sends a CLEAR_SLOT
                // request, and standing opens the board screen. The server just cancels and waits
                // for the payload.
                if (event.getLevel().isClientSide) {
                    if (event.getEntity().isShiftKeyDown()) {
                        PacketDistributor.sendToServer(new BoardEditPayload(
                                target, BoardEditPayload.Action.CLEAR_SLOT, "", false));
                    } else ClientScreenHooks.requestPropulsionBoard(target);
                }
            } else if (!event.getLevel().isClientSide && !event.getEntity().isShiftKeyDown()) {
                // A server-side, non-sneaking click on a slot without a board is a write. Players
                // who may not build are refused outright. For the rest, the write rules apply, and
                // an accepted board insertion marks the block entity changed.
                if (event.getEntity().mayBuild()) {
                    protectTerminalWrite(event, link);
                    if (!event.isCanceled() && AFNItems.isBoard(event.getItemStack()))
                        blockEntity.setChanged();
                } else deny(event, "message.create_afn.terminal_locked");
            }
            return;
        }

        // Blocks without a Create LinkBehaviour keep their default interaction.
        final LinkBehaviour link = BlockEntityBehaviour.get(blockEntity, LinkBehaviour.TYPE);
        if (link == null) return;
        // The first slot is tested before the second. Only the first slot containing the hit point
        // is examined, and the break stops after it. If that slot has no board, or no slot was
        // hit, control reaches the write check below.
        for (final boolean first : new boolean[]{true, false}) {
            if (!link.testHit(first, event.getHitVec().getLocation())) continue;
            if (handleBoardClick(event, link, BoardTarget.block(event.getPos(), first))) return;
            break;
        }
        protectTerminalWrite(event, link);
    }

    /**
     * Returns false only when the slot holds no board, so the caller applies the write rules
     * instead. Otherwise it always cancels and returns true. Read permission is checked first,
     * then removal on sneak, then opening the screen. Removal needs all three: the board is not
     * installation-locked, the player may build, and the player has remove rights. The server
     * itself changes nothing here and relies on the client's CLEAR_SLOT payload.
     */
    private static boolean handleBoardClick(final PlayerInteractEvent.RightClickBlock event,
                                            final IRedstoneLinkable link, final BoardTarget target) {
        final ItemStack stack = link.getNetworkKey().get(target.firstSlot()).getStack();
        if (!AFNItems.isBoard(stack)) return false;
        final UUID playerId = event.getEntity().getUUID();
        final boolean mayBuild = event.getEntity().mayBuild();
        cancel(event);
        if (!TerminalSecurity.canReadTerminal(link, playerId)) {
            event.getEntity().displayClientMessage(
                    Component.translatable("message.create_afn.terminal_locked"), true);
        } else if (event.getEntity().isShiftKeyDown()) {
            if (BoardData.isInstallationLocked(stack)) {
                event.getEntity().displayClientMessage(
                        Component.translatable("message.create_afn.auth_board_fixed"), true);
            } else if (mayBuild && TerminalSecurity.canRemoveFromTerminal(link, playerId)) {
                if (event.getLevel().isClientSide)
                    PacketDistributor.sendToServer(new BoardEditPayload(
                            target, BoardEditPayload.Action.CLEAR_SLOT, "", false));
            } else event.getEntity().displayClientMessage(
                    Component.translatable("message.create_afn.terminal_locked"), true);
        } else if (event.getLevel().isClientSide) {
            // The screen receives a copy of the stack. It is editable only with both build and
            // board-edit rights.
            final boolean editable = mayBuild && TerminalSecurity.canEditBoard(link, stack, playerId);
            ClientScreenHooks.openBlock(target, stack.copy(), editable);
        }
        return true;
    }

    /**
     * Does nothing for links without authentication. On a protected link, the click is denied if
     * the player cannot build or lacks write rights. It is also denied if the held item is an auth
     * board and the player is no manager or the board names a different owner. Example: B manages
     * the terminal but holds a board owned by A, so the filter keeps A and the insertion is
     * refused. A board with no owner passes the ownership test.
     */
    private static void protectTerminalWrite(final PlayerInteractEvent.RightClickBlock event,
                                             final IRedstoneLinkable link) {
        if (!TerminalSecurity.hasAuthentication(link)) return;
        final UUID playerId = event.getEntity().getUUID();
        final ItemStack held = event.getItemStack();
        final boolean deniedAuthInsertion = AFNItems.isAuthBoard(held)
                && (!TerminalSecurity.canManageTerminal(link, playerId)
                    || BoardData.from(held).owner().filter(owner -> !owner.equals(playerId)).isPresent());
        if (!event.getEntity().mayBuild() || !TerminalSecurity.canWriteTerminal(link, playerId) || deniedAuthInsertion)
            deny(event, "message.create_afn.terminal_locked");
    }

    /**
     * The message goes to the action bar, since the overlay flag is true.
     */
    private static void deny(final PlayerInteractEvent.RightClickBlock event, final String message) {
        cancel(event);
        event.getEntity().displayClientMessage(Component.translatable(message), true);
    }

    private static void cancel(final PlayerInteractEvent.RightClickBlock event) {
        // The cancelled interaction reports SUCCESS instead of falling back to default processing.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * A null state is treated as unguarded.
     */
    private static boolean isGuardedAccessTarget(final BlockState state) {
        return state != null && (state.getBlock() instanceof DoorBlock
                || state.getBlock() instanceof TrapDoorBlock
                || state.getBlock() instanceof FenceGateBlock);
    }

    /**
     * Only non-sneaking clipboard clicks on link blocks are examined. The whole stack is
     * serialized so its saved data can be scanned for authentication. The click proceeds only when
     * all three hold: the player can build, the clipboard carries no credentials, and the link is
     * unprotected.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClickBlock(final PlayerInteractEvent.LeftClickBlock event) {
        if (!BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem()).equals(CREATE_CLIPBOARD)) return;
        if (event.getEntity().isShiftKeyDown()) return;
        final LinkBehaviour link = BlockEntityBehaviour.get(event.getLevel(), event.getPos(), LinkBehaviour.TYPE);
        if (link == null) return;
        final boolean carriesCredentials = AFNSchematicSecurity.containsAuthentication(
                event.getItemStack().saveOptional(event.getLevel().registryAccess()));
        final boolean protectedTerminal = TerminalSecurity.hasAuthentication(link);
        if (event.getEntity().mayBuild() && !carriesCredentials && !protectedTerminal) return;
        event.setCanceled(true);
        event.getEntity().displayClientMessage(
                Component.translatable("message.create_afn.clipboard_blocked"), true);
    }
}

/*
 * Rewrites server-to-client data for each recipient before it is sent. forRecipient pushes the
 * recipient onto a thread-local stack, and the block entity update code run inside it reaches
 * filterLinkTag, which reads that recipient. Authentication board stacks in a link's tag lose
 * their private components unless the recipient owns them or is on their ACL.
 * personalizeIncrementalPacket rebuilds block entity packets this way for selected block entities.
 * personalizePagerItemPacket swaps each Pager stack in item-bearing packets for the recipient's
 * visual view and first records the real stack through PagerCreativeStackSecurity.remember.
 */
package com.daltedex.security;

import com.daltedex.AFNDataComponents;
import com.daltedex.AFNItems;
import com.daltedex.block.entity.TicketingDeviceBlockEntity;
import com.daltedex.bridge.BridgeBlockEntity;
import com.daltedex.network.AFNLinkRange;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayDeque;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Personalizes interactive networking state before it reaches a remote client. */
public final class TerminalClientSyncSecurity {
    /**
     * Owner written onto redacted board copies in place of the real owner.
     */
    private static final java.util.UUID REDACTED_VISUAL_OWNER = new java.util.UUID(0L, 0L);
    /**
     * A stack rather than a single field, so nested forRecipient calls restore the outer
     * recipient; each thread has its own stack.
     */
    private static final ThreadLocal<ArrayDeque<ServerPlayer>> RECIPIENTS =
        ThreadLocal.withInitial(ArrayDeque::new);

    private TerminalClientSyncSecurity() {
    }

    private static void pushRecipient(ServerPlayer player) {
        RECIPIENTS.get().push(player);
    }

    private static void popRecipient() {
        ArrayDeque<ServerPlayer> recipients = RECIPIENTS.get();
        if (!recipients.isEmpty()) recipients.pop();
    }

    /**
     * A null player runs the action without pushing, leaving any outer recipient in effect;
     * finally pops even when the action throws, keeping the stack balanced.
     */
    public static <T> T forRecipient(ServerPlayer player, java.util.function.Supplier<T> action) {
        if (player == null) return action.get();
        pushRecipient(player);
        try {
            return action.get();
        } finally {
            popRecipient();
        }
    }

    /**
     * Null when no forRecipient call is active on this thread.
     */
    public static ServerPlayer currentRecipient() {
        ArrayDeque<ServerPlayer> recipients = RECIPIENTS.get();
        return recipients.peek();
    }

    /** Removes private secret components the recipient cannot read from client-bound Create link state. */
    public static void filterLinkTag(LinkBehaviour link, CompoundTag tag, HolderLookup.Provider registries) {
        Couple<RedstoneLinkNetworkHandler.Frequency> key = link.getNetworkKey();
        ItemStack first = key.getFirst().getStack();
        ItemStack second = key.getSecond().getStack();
        boolean firstAuthenticated = AFNItems.isAuthBoard(first);
        boolean secondAuthenticated = AFNItems.isAuthBoard(second);
        // Tags that carry no authentication board are left exactly as written.
        if (!firstAuthenticated && !secondAuthenticated) return;

        // A null recipient, meaning none is set or the recipient is in another level, makes
        // visibleAuthStack redact every owned board.
        ServerPlayer recipient = currentRecipient(link);
        if (firstAuthenticated) filterSlot(tag, "FrequencyFirst", first, recipient, registries);
        if (secondAuthenticated) filterSlot(tag, "FrequencyLast", second, recipient, registries);
    }

    /** Filters the authentication boards of every Vector Thruster frequency group, redacting them for everyone. */
    public static void filterPropulsionLinkTags(BlockEntity blockEntity, CompoundTag tag,
        net.minecraft.core.HolderLookup.Provider registries) {
        // Passes a null recipient, so owned boards are redacted for every receiver, even their
        // owner.
        if (!com.daltedex.compat.propulsion.PropulsionFrequencySlots.isVectorThruster(blockEntity)) return;
        for (com.daltedex.network.BoardTarget.BlockLink group
            : com.daltedex.compat.propulsion.PropulsionFrequencySlots.GROUPS) {
            var target = com.daltedex.compat.propulsion.PropulsionFrequencySlots.find(blockEntity, group);
            if (target == null) continue;
            Couple<RedstoneLinkNetworkHandler.Frequency> key = target.link().getNetworkKey();
            ItemStack first = key.getFirst().getStack();
            ItemStack last = key.getSecond().getStack();
            if (!AFNItems.isAuthBoard(first) && !AFNItems.isAuthBoard(last)) continue;
            String prefix = target.tagPrefix();
            // Groups with no tag prefix cannot be located in the tag and are skipped.
            if (prefix == null) continue;
            if (AFNItems.isAuthBoard(first)) filterSlot(tag, prefix + "FrequencyFirst", first, null, registries);
            if (AFNItems.isAuthBoard(last)) filterSlot(tag, prefix + "FrequencyLast", last, null, registries);
        }
    }

    /** Rebuilds a player-specific payload only for authentication-bearing block entities. */
    public static Packet<?> personalizeIncrementalPacket(ServerPlayer recipient,
        ClientboundBlockEntityDataPacket original) {
        // Only rebuilds on the server thread; any other thread sends the original packet.
        if (!recipient.getServer().isSameThread()) return original;
        BlockEntity blockEntity = recipient.serverLevel().getBlockEntity(original.getPos());
        // If the block entity is gone or its type changed since the packet was built, the original
        // is sent.
        if (blockEntity == null || blockEntity.getType() != original.getType()) return original;
        if (blockEntity instanceof com.daltedex.trading.cashregister.CashRegisterBlockEntity register) {
            return register.hasAuthenticationBoard()
                ? forRecipient(recipient, register::getUpdatePacket) : original;
        }
        // Link block entities are rebuilt only when a board is present on either frequency; a null
        // rebuilt packet falls back to the original.
        LinkBehaviour link = BlockEntityBehaviour.get(blockEntity, LinkBehaviour.TYPE);
        if (link != null && containsAuthenticationBoard(link)) {
            Packet<?> personalized = forRecipient(recipient, blockEntity::getUpdatePacket);
            return personalized == null ? original : personalized;
        }
        // Ticketing devices and bridges are always rebuilt for the recipient.
        if (blockEntity instanceof TicketingDeviceBlockEntity
            || blockEntity instanceof BridgeBlockEntity) {
            Packet<?> protectedPacket = forRecipient(recipient, blockEntity::getUpdatePacket);
            return protectedPacket == null ? original : protectedPacket;
        }
        return original;
    }

    /**
     * Each branch compares stacks by identity and rebuilds only on a change; since
     * visiblePagerStack returns a fresh copy for every Pager, any Pager in the packet forces a
     * rebuild, while packets without one are returned as is.
     */
    public static Packet<?> personalizePagerItemPacket(ServerPlayer recipient, Packet<?> original) {
        if (original instanceof ClientboundContainerSetSlotPacket slot) {
            ItemStack visible = visiblePagerStack(slot.getItem(), recipient);
            return visible == slot.getItem() ? original : new ClientboundContainerSetSlotPacket(
                slot.getContainerId(), slot.getStateId(), slot.getSlot(), visible);
        }
        if (original instanceof ClientboundContainerSetContentPacket content) {
            // The list is copied lazily at the first changed entry, so unchanged packets allocate
            // nothing.
            NonNullList<ItemStack> items = null;
            var raw = content.getItems();
            for (int i = 0; i < raw.size(); i++) {
                ItemStack visible = visiblePagerStack(raw.get(i), recipient);
                if (visible != raw.get(i)) {
                    if (items == null) {
                        items = NonNullList.create();
                        items.addAll(raw);
                    }
                    items.set(i, visible);
                }
            }
            ItemStack carried = visiblePagerStack(content.getCarriedItem(), recipient);
            // When only the carried stack changed, the list is copied unchanged so the packet can
            // be rebuilt.
            if (items == null && carried == content.getCarriedItem()) return original;
            if (items == null) {
                items = NonNullList.create();
                items.addAll(raw);
            }
            return new ClientboundContainerSetContentPacket(
                content.getContainerId(), content.getStateId(), items, carried);
        }
        if (original instanceof ClientboundSetEquipmentPacket equipment) {
            java.util.List<com.mojang.datafixers.util.Pair<net.minecraft.world.entity.EquipmentSlot, ItemStack>> changed = null;
            var raw = equipment.getSlots();
            for (int i = 0; i < raw.size(); i++) {
                ItemStack actual = raw.get(i).getSecond();
                ItemStack visible = visiblePagerStack(actual, recipient);
                if (visible != actual) {
                    if (changed == null) changed = new java.util.ArrayList<>(raw);
                    changed.set(i, com.mojang.datafixers.util.Pair.of(
                        raw.get(i).getFirst(), visible));
                }
            }
            return changed == null ? original
                : new ClientboundSetEquipmentPacket(equipment.getEntity(), changed);
        }
        if (original instanceof net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket entityData) {
            java.util.List<net.minecraft.network.syncher.SynchedEntityData.DataValue<?>> changed = null;
            var values = entityData.packedItems();
            for (int i = 0; i < values.size(); i++) {
                var value = values.get(i);
                // Only entries serialized as item stacks can hold a Pager; all other values are
                // kept.
                if (value.serializer() != net.minecraft.network.syncher.EntityDataSerializers.ITEM_STACK
                    || !(value.value() instanceof ItemStack actual)) continue;
                ItemStack visible = visiblePagerStack(actual, recipient);
                if (visible != actual) {
                    if (changed == null) changed = new java.util.ArrayList<>(values);
                    changed.set(i, new net.minecraft.network.syncher.SynchedEntityData.DataValue<>(
                        value.id(), net.minecraft.network.syncher.EntityDataSerializers.ITEM_STACK, visible));
                }
            }
            return changed == null ? original
                : new net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket(entityData.id(), changed);
        }
        if (original instanceof ClientboundBundlePacket bundle) {
            // Recurses into each sub-packet and builds a new bundle only if at least one
            // sub-packet was replaced.
            java.util.List<Packet<? super ClientGamePacketListener>> changed = new java.util.ArrayList<>();
            boolean any = false;
            for (Packet<? super ClientGamePacketListener> packet : bundle.subPackets()) {
                Packet<?> visible = personalizePagerItemPacket(recipient, packet);
                any |= visible != packet;
                @SuppressWarnings("unchecked")
                Packet<? super ClientGamePacketListener> typed = (Packet<? super ClientGamePacketListener>) visible;
                changed.add(typed);
            }
            return any ? new ClientboundBundlePacket(changed) : original;
        }
        return original;
    }

    /**
     * Records the real stack for later creative restore, then writes the recipient's visual view
     * into a copy, leaving the source stack as it was.
     */
    private static ItemStack visiblePagerStack(ItemStack stack, ServerPlayer recipient) {
        if (!(stack.getItem() instanceof com.daltedex.pager.PagerItem)) return stack;
        com.daltedex.security.PagerCreativeStackSecurity.remember(recipient, stack);
        ItemStack visible = stack.copy();
        com.daltedex.pager.PagerData.from(stack)
            .visualView(recipient.getUUID()).save(visible);
        return visible;
    }

    private static ServerPlayer currentRecipient(LinkBehaviour link) {
        ArrayDeque<ServerPlayer> recipients = RECIPIENTS.get();
        ServerPlayer player = recipients.peek();
        // Without a recipient or a link world the result is null, which leads to redaction.
        if (player == null || link.getWorld() == null) return null;
        // The recipient counts only if their level is the one AFNLinkRange.rootLevel returns for
        // the link's world.
        return player.serverLevel() == AFNLinkRange.rootLevel(link.getWorld()) ? player : null;
    }

    private static boolean containsAuthenticationBoard(LinkBehaviour link) {
        Couple<RedstoneLinkNetworkHandler.Frequency> key = link.getNetworkKey();
        return AFNItems.isAuthBoard(key.getFirst().getStack())
            || AFNItems.isAuthBoard(key.getSecond().getStack());
    }

    private static ItemStack visibleAuthStack(ItemStack source, ServerPlayer recipient) {
        java.util.UUID owner = source.get(AFNDataComponents.OWNER);
        // Ownerless boards pass unchanged, and so does an owned board read by its owner or an
        // ACL-listed player; a null recipient of an owned board always gets the redacted copy.
        if (owner == null || recipient != null && canRead(source, owner, recipient.getUUID())) return source;
        // The copy drops frequency, cross-layer, aliases, match mode and ACL and replaces the
        // owner, so the client receives none of them.
        ItemStack redacted = source.copy();
        redacted.remove(AFNDataComponents.FREQUENCY);
        redacted.remove(AFNDataComponents.CROSS_LAYER);
        redacted.remove(AFNDataComponents.ALIASES);
        redacted.remove(AFNDataComponents.MATCH_MODE);
        redacted.remove(AFNDataComponents.ACL);
        redacted.set(AFNDataComponents.OWNER, REDACTED_VISUAL_OWNER);
        return redacted;
    }

    private static void filterSlot(CompoundTag tag, String key, ItemStack source,
        ServerPlayer recipient, HolderLookup.Provider registries) {
        ItemStack visible = visibleAuthStack(source, recipient);
        // The tag entry is overwritten only when redaction produced a new stack.
        if (visible != source) tag.put(key, visible.saveOptional(registries));
    }

    /**
     * Grants read to the owner or to a player named under "Player" in an "Entries" compound of the
     * ACL; only the first 64 entries are checked, so a player at index 64 or later is refused.
     */
    private static boolean canRead(ItemStack source, java.util.UUID owner, java.util.UUID player) {
        if (owner.equals(player)) return true;
        CompoundTag acl = source.get(AFNDataComponents.ACL);
        if (acl == null) return false;
        ListTag entries = acl.getList("Entries", Tag.TAG_COMPOUND);
        for (int i = 0; i < entries.size() && i < 64; i++) {
            CompoundTag entry = entries.getCompound(i);
            if (entry.hasUUID("Player") && player.equals(entry.getUUID("Player"))) return true;
        }
        return false;
    }

}

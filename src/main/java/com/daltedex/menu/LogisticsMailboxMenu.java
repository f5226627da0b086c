/*
 * Builds the mailbox container, which shows only the player inventory and no ghost slots. On the
 * server the Context holds the block entity and a snapshot, with serverBound true. The client
 * rebuilds a Context from a decoded snapshot and has no block entity. updateSnapshot replaces the
 * snapshot when the positions match. canModify and stillValid check the block entity on the server
 * and use the snapshot on the client. When the menu is removed on the server, the session is
 * closed with the current snapshot's token and position.
 */
package com.daltedex.menu;

import com.daltedex.AFNMenus;
import com.daltedex.block.entity.LogisticsMailboxBlockEntity;
import com.daltedex.network.logistics.LogisticsMailboxPackets;
import com.daltedex.network.logistics.LogisticsMailboxSnapshotPayload;
import com.simibubi.create.foundation.gui.menu.GhostItemMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

public final class LogisticsMailboxMenu extends GhostItemMenu<LogisticsMailboxMenu.Context> {
    public static final int WIDTH = 327;
    public static final int HEIGHT = 290;
    public static final int PLAYER_SLOTS = 36;
    /**
     * Zero ghost slots give an empty handler, so the menu holds only player slots.
     */
    public static final int GHOST_SLOTS = 0;
    private static final int PLAYER_X = 247;
    private static final int MAIN_PLAYER_Y = 21;
    private static final int HOTBAR_Y = 203;
    private static final int PLAYER_PITCH_X = 20;
    private static final int PLAYER_PITCH_Y = 20;

    public LogisticsMailboxMenu(
        int id,
        Inventory inventory,
        RegistryFriendlyByteBuf buffer
    ) {
        // Client-side constructor; the buffer is decoded in createOnClient.
        super(AFNMenus.LOGISTICS_MAILBOX.get(), id, inventory, buffer);
    }

    public LogisticsMailboxMenu(
        int id,
        Inventory inventory,
        LogisticsMailboxBlockEntity mailbox,
        LogisticsMailboxSnapshotPayload snapshot
    ) {
        // Server-side constructor; serverBound is set to true so permission and validity checks
        // use the block entity.
        this(id, inventory, new Context(mailbox, snapshot, true));
    }

    private LogisticsMailboxMenu(int id, Inventory inventory, Context context) {
        super(AFNMenus.LOGISTICS_MAILBOX.get(), id, inventory, context);
    }

    @Override
    protected Context createOnClient(RegistryFriendlyByteBuf buffer) {
        // On the client there is no block entity, so all later checks rely on the decoded snapshot
        // alone.
        return new Context(
            null,
            LogisticsMailboxSnapshotPayload.STREAM_CODEC.decode(buffer),
            false
        );
    }

    @Override
    protected ItemStackHandler createGhostInventory() {
        return new ItemStackHandler(GHOST_SLOTS);
    }

    @Override
    protected void initAndReadInventory(Context context) {
        super.initAndReadInventory(context);
        refreshGhosts(context.snapshot);
    }

    @Override
    protected void addSlots() {
        // The player inventory is laid out three columns wide: each
        // inventory row of 9 becomes three visual rows of 3.
        for (int storage = 0; storage < 3; storage++)
            for (int slot = 0; slot < 9; slot++) {
                int column = slot % 3;
                // For example, storage 1 and slot 5 give column 2, row 4 and inventory index 23,
                // at x 287, y 101. The main slots become menu indices 0-26.
                int row = storage * 3 + slot / 3;
                addSlot(new Slot(playerInventory, slot + storage * 9 + 9,
                    PLAYER_X + column * PLAYER_PITCH_X,
                    MAIN_PLAYER_Y + row * PLAYER_PITCH_Y));
            }
        // The hotbar becomes menu indices 27-35, in three rows of three starting at y 203.
        for (int slot = 0; slot < 9; slot++) {
            int column = slot % 3;
            int row = slot / 3;
            addSlot(new Slot(playerInventory, slot,
                PLAYER_X + column * PLAYER_PITCH_X,
                HOTBAR_Y + row * PLAYER_PITCH_Y));
        }
    }

    @Override
    protected void saveData(Context contentHolder) {
        // Nothing is saved when the menu closes.
    }

    @Override
    protected boolean allowRepeats() {
        return true;
    }

    public LogisticsMailboxSnapshotPayload snapshot() {
        return contentHolder.snapshot;
    }

    public void updateSnapshot(LogisticsMailboxSnapshotPayload update) {
        // Updates for a different mailbox position are ignored, so a stray snapshot cannot replace
        // this one.
        if (!snapshot().pos().equals(update.pos())) return;
        contentHolder.snapshot = update;
        refreshGhosts(update);
    }

    private void refreshGhosts(LogisticsMailboxSnapshotPayload snapshot) {
        // The mailbox menu has no ghost slots.
    }

    public boolean canModify(Player actor) {
        // On the server the actor must be a ServerPlayer who is not a spectator and may build, and
        // the bound mailbox must grant write access. On the client, the snapshot's write flag
        // decides.
        if (contentHolder.serverBound)
            return actor instanceof ServerPlayer player
                && !player.isSpectator() && player.mayBuild()
                && contentHolder.mailbox != null
                && contentHolder.mailbox.canWrite(player.getUUID());
        return snapshot().canWrite();
    }

    @Override public void clicked(int slotId, int button, ClickType clickType, Player actor) {
        // A -999 click falls outside the window and is passed on unchanged. Other ids outside the
        // slot list are dropped before reaching super.
        if (slotId == -999) {
            super.clicked(slotId, button, clickType, actor);
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) return;
        super.clicked(slotId, button, clickType, actor);
    }

    @Override public ItemStack quickMoveStack(Player actor, int menuSlot) {
        if (menuSlot < 0 || menuSlot >= slots.size()) return ItemStack.EMPTY;
        return super.quickMoveStack(actor, menuSlot);
    }

    @Override public boolean stillValid(Player actor) {
        // Always valid on the client. On the server the mailbox must be present, not removed and
        // in the actor's level, and it must still be the block entity at its position. The actor
        // must be within 8 blocks (squared distance 64) of the block's center and must be allowed
        // to read it.
        if (!contentHolder.serverBound) return true;
        LogisticsMailboxBlockEntity mailbox = contentHolder.mailbox;
        return mailbox != null && !mailbox.isRemoved()
            && mailbox.getLevel() == actor.level()
            && actor.level().getBlockEntity(mailbox.getBlockPos()) == mailbox
            && actor.distanceToSqr(
                mailbox.getBlockPos().getX() + .5,
                mailbox.getBlockPos().getY() + .5,
                mailbox.getBlockPos().getZ() + .5) <= 64
            && mailbox.canRead(actor.getUUID());
    }

    @Override public void removed(Player actor) {
        super.removed(actor);
        // The session token and position come from the latest snapshot, which includes any change
        // made by updateSnapshot.
        if (actor instanceof ServerPlayer player)
            LogisticsMailboxPackets.closeSession(
                player,
                snapshot().sessionToken(),
                snapshot().pos());
    }

    /**
     * mailbox is null on the client. The snapshot field is mutable so updateSnapshot can replace
     * it.
     */
    static final class Context {
        private final LogisticsMailboxBlockEntity mailbox;
        private LogisticsMailboxSnapshotPayload snapshot;
        private final boolean serverBound;
        private Context(
            LogisticsMailboxBlockEntity mailbox,
            LogisticsMailboxSnapshotPayload snapshot,
            boolean serverBound
        ) {
            this.mailbox = mailbox;
            this.snapshot = snapshot;
            this.serverBound = serverBound;
        }
    }
}

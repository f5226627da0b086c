/*
 * Opens the frequency board editor over a container screen and binds it to that parent screen and
 * menu. Saved boards go to the parent when it is a BridgeScreen or ContainerBoardDraftHost. The
 * server is told the board menu closed, at most once, whether the editor is closed or removed.
 * Closing returns to the parent only if it still matches.
 */
package com.daltedex.client.screen;

import com.daltedex.client.ContainerBoardDraftHost;
import com.daltedex.network.BoardMenuClosePayload;
import com.daltedex.network.BoardTarget;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ContainerFrequencyScreen extends FrequencyScreen {
    private final Screen parentScreen;
    private final AbstractContainerMenu parentMenu;
    /**
     * Set on the first sendClose even without a connection, so onClose followed by removed sends
     * at most one packet.
     */
    private boolean closeSent;

    public ContainerFrequencyScreen(Screen parentScreen, AbstractContainerMenu parentMenu,
                                    BoardTarget target, ItemStack initialBoard,
                                    boolean canWrite) {
        super(Component.translatable("screen.create_afn.container_frequency"), target, initialBoard, canWrite);
        this.parentScreen = parentScreen;
        this.parentMenu = parentMenu;
    }

    @Override
    public void onClose() {
        sendClose();
        // Return to the parent only while its menu is still open with the same
        // container id; otherwise close to the world.
        if (minecraft != null && minecraft.player != null
                && minecraft.player.containerMenu == parentMenu
                && parentMenu.containerId == target.containerId()) super.onClose();
        else if (minecraft != null) minecraft.setScreen(null);
    }

    @Override
    public void removed() {
        sendClose();
        super.removed();
    }

    @Override
    protected void onBoardSaveSubmitted(ItemStack submitted) {
        // BridgeScreen is checked first; a parent of neither type receives nothing.
        if (parentScreen instanceof BridgeScreen bridge) {
            bridge.frequencyBoardEditorSaved(target.menuSlot(), submitted);
        } else if (parentScreen instanceof ContainerBoardDraftHost host) {
            host.afnBoardSaveSubmitted(target.menuSlot(), submitted);
        }
    }

    private void sendClose() {
        if (closeSent) return;
        closeSent = true;
        if (minecraft != null && minecraft.getConnection() != null) {
            PacketDistributor.sendToServer(new BoardMenuClosePayload(target.sessionToken()));
        }
    }

    /** The child belongs only to one parent screen/menu generation. */
    public boolean isFor(Screen screen, net.minecraft.world.inventory.AbstractContainerMenu menu) {
        // Compares by identity, so a reopened parent screen or a new menu instance does not match.
        return parentScreen == screen && parentMenu == menu;
    }
}

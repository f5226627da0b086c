/*
 * Adds board support to the Add Link screen through two client event listeners and a packet
 * helper. A screen implementing Host reports the stack under the mouse. Pressing space over a
 * board presses that row's edit button, and if the editor is then active, it requests the matching
 * menu slot. After each frame a tooltip is drawn for the hovered stack. select sends the chosen
 * entry's two stacks to the server.
 */
package com.daltedex.compat.dashpanels.client;

import com.daltedex.AFNItems;
import com.daltedex.client.ContainerBoardScreenController;
import com.daltedex.compat.dashpanels.PanelLinkBoardSelection;
import com.daltedex.network.MenuBoardAccess;
import com.simibubi.create.foundation.gui.menu.GhostItemMenu;
import com.simibubi.create.foundation.gui.widget.IconButton;

import java.util.ArrayList;

import moth.boxxed.panels.compat.create.panel_link.ModuleLinkEntries;
import moth.boxxed.panels.compat.create.panel_link.screen.PanelLinkMenu;
import moth.boxxed.panels.compat.create.panel_link.screen.PanelLinkScreen;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Dashboard Panels' Add Link screen renders item slots in a custom list.
 * This hook recognizes board slots there and opens the board editor.
 */
public final class PanelLinkBoardGui {
    /**
     * Returns the hovered row, ghost slot and stack at GUI-scaled coordinates; both callers treat
     * null as nothing hovered.
     */
    public interface Host { Hovered afnHoveredBoard(double mouseX, double mouseY); }
    public record Hovered(PanelLinkRowAccess row, int ghostSlot, ItemStack stack) {}

    private PanelLinkBoardGui() {}

    public static void init() {
        NeoForge.EVENT_BUS.addListener(PanelLinkBoardGui::keyPressed);
        // Render is registered at lowest priority so the tooltip is drawn after other post-render
        // handlers and stays on top.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, PanelLinkBoardGui::render);
    }

    public static void select(PanelLinkScreen parent, ModuleLinkEntries.ModuleEntry entry) {
        // A null entry clears the selection by sending two empty stacks.
        PacketDistributor.sendToServer(new PanelLinkBoardSelection(((PanelLinkMenu) parent.getMenu()).containerId,
                entry == null ? ItemStack.EMPTY : entry.firstItemStack(),
                entry == null ? ItemStack.EMPTY : entry.secondItemStack()));
    }

    private static void keyPressed(ScreenEvent.KeyPressed.Pre event) {
        // Stops unless space is pressed on the Add Link screen that is currently open, with its
        // editor closed and the Host hook present.
        if (event.getKeyCode() != GLFW.GLFW_KEY_SPACE
                || !(event.getScreen() instanceof PanelLinkScreen screen)
                || Minecraft.getInstance().screen != screen || screen.editorScreen.active
                || !(screen instanceof Host host)) return;
        var mc = Minecraft.getInstance();
        // Converts window pixels to GUI coordinates: a 1920-pixel-wide window over a 480-wide
        // screen maps mouse x 960 to 240.
        double x = mc.mouseHandler.xpos() * screen.width / mc.getWindow().getScreenWidth();
        double y = mc.mouseHandler.ypos() * screen.height / mc.getWindow().getScreenHeight();
        var hovered = host.afnHoveredBoard(x, y);
        if (hovered == null || !AFNItems.isBoard(hovered.stack())) return;
        event.setCanceled(true);
        IconButton edit = hovered.row().afnEditButton();
        edit.runCallback(edit.getX() + 1, edit.getY() + 1);
        int slot = MenuBoardAccess.menuSlotForGhost((GhostItemMenu) screen.getMenu(), hovered.ghostSlot());
        // Nothing is requested if the button press left the editor closed or the ghost slot maps
        // to a negative menu slot.
        if (screen.editorScreen.active && slot >= 0) ContainerBoardScreenController.request(screen, slot);
    }

    private static void render(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof PanelLinkScreen screen)
                || Minecraft.getInstance().screen != screen
                || !(screen instanceof Host host)) return;
        ItemStack stack = ItemStack.EMPTY;
        // With the editor closed, list rows are hit-tested through Host. With it open, the
        // ordinary slot under the mouse is used, and inactive slots are ignored.
        boolean preview = !screen.editorScreen.active;
        if (preview) {
            var hovered = host.afnHoveredBoard(event.getMouseX(), event.getMouseY());
            if (hovered != null) stack = hovered.stack();
        } else {
            Slot slot = screen.getSlotUnderMouse();
            if (slot != null && slot.isActive()) stack = slot.getItem();
        }
        if (stack.isEmpty()) return;
        var graphics = event.getGuiGraphics();
        // Flushing first draws anything the screen still has batched, so the tooltip lands on top;
        // the pose pushed here is popped after the second flush.
        graphics.flush();
        graphics.pose().pushPose();
        if (preview && AFNItems.isBoard(stack)) {
            var lines = new ArrayList<Component>(Screen.getTooltipFromItem(Minecraft.getInstance(), stack));
            lines.add(Component.translatable("gui.create_afn.container_board.open").withStyle(ChatFormatting.GRAY));
            graphics.renderTooltip(Minecraft.getInstance().font, lines, stack.getTooltipImage(), stack,
                    event.getMouseX(), event.getMouseY());
        } else {
            graphics.renderTooltip(Minecraft.getInstance().font, stack, event.getMouseX(), event.getMouseY());
        }
        graphics.flush();
        graphics.pose().popPose();
    }
}

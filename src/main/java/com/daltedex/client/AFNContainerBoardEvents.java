/*
 * Lets the player press Space over a board item in any container screen to pass that slot to
 * ContainerBoardScreenController. It also adds an open hint to the tooltip when that controller
 * says the slot can open, and inserts a readable frequency line into auth board tooltips for a
 * player allowed to read them. While a long-signal confirmation is open on a screen, Space goes to
 * that overlay and the overlay is drawn after the screen; otherwise a permission-checking banner
 * and the late overlays of two screen types are drawn on top. hoveredSlot works out the slot under
 * the cursor from raw mouse coordinates, and client ticks and logout drive the controller's tick
 * and clear.
 */
package com.daltedex.client;

import com.daltedex.AFNItems;
import com.daltedex.client.screen.BridgeScreen;
import com.daltedex.client.screen.HiddenTerminalScreen;
import com.daltedex.client.screen.LongSignalConfirmationOverlay;
import com.daltedex.data.BoardData;
import com.daltedex.item.FrequencyBoardItem;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class AFNContainerBoardEvents {
    private AFNContainerBoardEvents() {
    }

    @SubscribeEvent
    public static void onKeyPressed(ScreenEvent.KeyPressed.Pre event) {
        // Only plain Space with Control not held is handled, and only when the event's screen is
        // the one currently shown, so a screen under another layer does not react.
        if (event.getKeyCode() != GLFW.GLFW_KEY_SPACE || Screen.hasControlDown()
                || !(event.getScreen() instanceof AbstractContainerScreen<?> screen)
                || Minecraft.getInstance().screen != screen) {
            return;
        }
        // An open confirmation takes every Space press first and cancels the event, so the board
        // lookup below never runs behind the overlay.
        if (screen instanceof LongSignalConfirmationOverlay.Host host && host.longSignalConfirmationOpen()) {
            LongSignalConfirmationOverlay.keyPressed(host, event.getKeyCode());
            event.setCanceled(true);
            return;
        }

        Slot hovered = hoveredSlot(screen);
        if (hovered == null || !hovered.isActive() || !hovered.hasItem() || !AFNItems.isBoard(hovered.getItem())) {
            return;
        }
        // The controller receives the index in the menu's slot list, not the slot's container
        // index; the event is cancelled only when the request is accepted, so otherwise Space
        // keeps its normal effect.
        int menuSlot = screen.getMenu().slots.indexOf(hovered);
        if (menuSlot >= 0 && ContainerBoardScreenController.request(screen, menuSlot)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Runs before any screen checks, so the frequency line also appears on tooltips outside
        // container screens.
        appendReadableAuthFrequency(event, minecraft);
        // Tooltips built for some other entity are skipped; a null entity is treated as the local
        // player.
        if (!(minecraft.screen instanceof AbstractContainerScreen<?> screen)
                || minecraft.player == null || event.getEntity() != null && event.getEntity() != minecraft.player) {
            return;
        }
        if (screen instanceof LongSignalConfirmationOverlay.Host host && host.longSignalConfirmationOpen()) {
            return;
        }
        Slot hovered = hoveredSlot(screen);
        ItemStack tooltipStack = event.getItemStack();
        // Comparing item and components keeps the hint off a tooltip for a different stack than
        // the one under the cursor.
        if (hovered == null || !hovered.isActive() || !hovered.hasItem()
                || !ItemStack.isSameItemSameComponents(hovered.getItem(), tooltipStack)) {
            return;
        }
        int menuSlot = screen.getMenu().slots.indexOf(hovered);
        if (menuSlot < 0 || !ContainerBoardScreenController.canOpen(screen, menuSlot, tooltipStack)) {
            return;
        }
        Component hint = Component.translatable("gui.create_afn.container_board.open")
                .withStyle(ChatFormatting.GRAY);
        // Lines are compared by their string text, so the hint is never added twice to one
        // tooltip.
        if (event.getToolTip().stream().noneMatch(line -> line.getString().equals(hint.getString()))) {
            event.getToolTip().add(hint);
        }
    }

    private static void appendReadableAuthFrequency(ItemTooltipEvent event, Minecraft minecraft) {
        ItemStack stack = event.getItemStack();
        if (!AFNItems.isAuthBoard(stack) || minecraft.player == null
                || event.getEntity() != null && event.getEntity() != minecraft.player) {
            return;
        }
        BoardData data = BoardData.from(stack);
        // Boards with no owner, or whose data does not let the local player read them, show
        // nothing extra.
        if (data.owner().isEmpty() || !data.canRead(minecraft.player.getUUID())) {
            return;
        }
        Component frequency = FrequencyBoardItem.frequencyTooltip(data);
        if (event.getToolTip().stream().noneMatch(line -> line.getString().equals(frequency.getString()))) {
            // Inserted at index 1, right after the name line, or at index 0 when the tooltip is
            // empty.
            event.getToolTip().add(Math.min(1, event.getToolTip().size()), frequency);
        }
    }

    /**
     * LOWEST priority makes these overlays draw after other handlers' post-render work.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRender(ScreenEvent.Render.Post event) {
        if (event.getScreen() instanceof LongSignalConfirmationOverlay.Host host && host.longSignalConfirmationOpen()) {
            Screen screen = event.getScreen();
            LongSignalConfirmationOverlay.render(host, event.getGuiGraphics(), Minecraft.getInstance().font,
                    screen.width, screen.height, event.getMouseX(), event.getMouseY());
            return;
        }
        if (event.getScreen() instanceof AbstractContainerScreen<?> screen
                && ContainerBoardScreenController.isCheckingPermission(screen)) {
            Minecraft minecraft = Minecraft.getInstance();
            Component text = Component.translatable("message.create_afn.checking_permission");
            int textWidth = minecraft.font.width(text);
            // Centred horizontally; y sits 72 above the middle but never nearer than 8 to the top,
            // e.g. a 240-high screen gives max(8, 120 - 72) = 48.
            int x = (screen.width - textWidth) / 2;
            int y = Math.max(8, screen.height / 2 - 72);
            // The backdrop reaches 5 pixels past each side of the text, from 4 above its top to 12
            // below it.
            event.getGuiGraphics().fill(x - 5, y - 4, x + textWidth + 5, y + 12, 0xC0202020);
            event.getGuiGraphics().drawString(minecraft.font, text, x, y, 0xF2E7D0, false);
        }
        if (event.getScreen() instanceof BridgeScreen bridgeScreen) {
            bridgeScreen.renderLateOverlay(event.getGuiGraphics(), event.getMouseX(), event.getMouseY());
        } else if (event.getScreen() instanceof HiddenTerminalScreen hiddenTerminalScreen) {
            hiddenTerminalScreen.renderLateOverlay(event.getGuiGraphics(), event.getMouseX(), event.getMouseY());
        }
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        ContainerBoardScreenController.tick();
    }

    /**
     * Converts raw window coordinates to GUI-scaled ones, e.g. x 960 in a 1920-wide window scaled
     * to 480 gives 960 * 480 / 1920 = 240.
     */
    private static Slot hoveredSlot(AbstractContainerScreen<?> screen) {
        Minecraft minecraft = Minecraft.getInstance();
        double mouseX = minecraft.mouseHandler.xpos() * minecraft.getWindow().getGuiScaledWidth()
                / minecraft.getWindow().getScreenWidth();
        double mouseY = minecraft.mouseHandler.ypos() * minecraft.getWindow().getGuiScaledHeight()
                / minecraft.getWindow().getScreenHeight();
        // A screen implementing ContainerBoardPointerHost can block the shortcut outright or remap
        // the pointer before slot hit-testing.
        if (screen instanceof ContainerBoardPointerHost host) {
            if (host.afnBoardShortcutBlocked()) {
                return null;
            }
            mouseX = host.afnBoardPointerX(mouseX);
            mouseY = host.afnBoardPointerY(mouseY);
        }
        double localX = mouseX - screen.getGuiLeft();
        double localY = mouseY - screen.getGuiTop();
        // Each active slot's hit box is 18 by 18, from one pixel before its x and y to 17 past
        // them; the first match in menu order wins.
        for (Slot slot : screen.getMenu().slots) {
            if (slot.isActive() && localX >= slot.x - 1 && localX < slot.x + 17
                    && localY >= slot.y - 1 && localY < slot.y + 17) {
                return slot;
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ContainerBoardScreenController.clear();
    }
}

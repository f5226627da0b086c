/*
 * Draws a fixed 176x168 device GUI over a dimmed screen, shrunk uniformly when the window is too
 * small, and passes device snapshot updates through to the menu. init computes the scale and
 * re-centres leftPos/topPos for the scaled size. render scales the pose around that corner and
 * hands the parent mouse coordinates mapped back into unscaled logical space. The mouse handlers
 * and the board-pointer methods use the same mapping, so clicks land on the slots and controls
 * where they are drawn. renderBg reads the menu's current snapshot to decide whether to show the
 * read-only label.
 */
package com.daltedex.client.screen;

import com.daltedex.DalteDex;
import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.menu.DeviceMenu;
import com.daltedex.network.device.DeviceSnapshotPayload;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public final class DeviceContainerScreen extends AbstractSimiContainerScreen<DeviceMenu>
        implements ContainerBoardPointerHost {
    private static final ResourceLocation BACKGROUND = DalteDex.id("textures/gui/ticket_devices/validator.png");
    private static final int TEXT = 0x404040;
    private float uiScale = 1.0f;

    public DeviceContainerScreen(DeviceMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    public boolean isFor(DeviceSnapshotPayload update) {
        return menu.isFor(update);
    }

    public void acceptSnapshot(DeviceSnapshotPayload update) {
        menu.updateSnapshot(update);
    }

    @Override
    protected void init() {
        setWindowSize(176, 168);
        setWindowOffset(0, 0);
        super.init();
        // Takes the smaller fit ratio, keeping a 4-pixel margin on each side, and caps it at 1 so
        // the GUI never grows past its texture size; for example a 140-pixel-tall window gives
        // (140-8)/168 ≈ 0.786.
        uiScale = Math.clamp(Math.min((width - 8.0f) / imageWidth, (height - 8.0f) / imageHeight), .05f, 1f);
        // super.init positioned the GUI for its unscaled size, so the corner is recomputed to
        // centre the scaled size; at scale 1 in a 300-wide window this gives (300-176)/2 = 62.
        leftPos = Math.round((width - imageWidth * uiScale) / 2f);
        topPos = Math.round((height - imageHeight * uiScale) / 2f);
    }

    /**
     * Draws only the panel texture and labels, so when called inside the scaled pose nothing
     * full-screen is scaled; render draws the dim backdrop beforehand, unscaled.
     */
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBg(graphics, partialTick, mouseX, mouseY);
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(graphics);
        graphics.pose().pushPose();
        // Translate, scale, translate back: scaling pivots on (leftPos, topPos), so anything drawn
        // at the corner stays there and the rest shrinks toward it.
        graphics.pose().translate(leftPos, topPos, 0);
        graphics.pose().scale(uiScale, uiScale, 1);
        graphics.pose().translate(-leftPos, -topPos, 0);
        // Hover and slot highlighting inside super.render compare the mouse against unscaled slot
        // positions, so the pointer is converted into that space first.
        super.render(graphics, (int) logicalX(mouseX), (int) logicalY(mouseY), partialTick);
        graphics.pose().popPose();
    }

    @Override protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.blit(BACKGROUND, leftPos, topPos, 0, 0, imageWidth, imageHeight, imageWidth, imageHeight);
        graphics.drawString(font, title, leftPos + 8, topPos + 6, TEXT, false);
        if (!menu.snapshot().canWrite()) {
            Component label = Component.translatable("gui.create_afn.read_only");
            // Right-aligns the label so it ends by x = 168, but never starts further right than
            // 149.
            graphics.drawString(font, label, leftPos + Math.min(149, 168 - font.width(label)), topPos + 6, TEXT, false);
        }
        graphics.drawString(font, Component.translatable("gui.create_afn.device.player_inventory"),
                leftPos + 8, topPos + 74, TEXT, false);
    }

    // Keep machine controls aligned with the same fitted UI used for container slots.
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return super.mouseClicked(logicalX(mouseX), logicalY(mouseY), button);
    }

    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(logicalX(mouseX), logicalY(mouseY), button);
    }

    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag deltas are divided by the scale as well, so a drag measured in screen pixels
        // becomes a logical distance.
        return super.mouseDragged(logicalX(mouseX), logicalY(mouseY), button, dragX / uiScale, dragY / uiScale);
    }

    /**
     * Inverts the pose transform; with leftPos 10 and scale 0.5, screen x 60 maps to 10 + 50 / 0.5
     * = 110.
     */
    private double logicalX(double mouseX) { return leftPos + (mouseX - leftPos) / uiScale; }
    private double logicalY(double mouseY) { return topPos + (mouseY - topPos) / uiScale; }
    /**
     * Lets board controls hit-test in the same logical space as the slots.
     */
    @Override public double afnBoardPointerX(double mouseX) { return logicalX(mouseX); }
    @Override public double afnBoardPointerY(double mouseY) { return logicalY(mouseY); }
}

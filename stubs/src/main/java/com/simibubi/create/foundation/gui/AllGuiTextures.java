// Stand-in for Create: Create's GUI textures: regions of texture sheets.
package com.simibubi.create.foundation.gui;

import net.createmod.catnip.gui.element.ScreenElement;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * render draws nothing in this stub, whereas Create's draws this region of its texture sheet at
 * the given position, so screens built on these textures show no background or widget art.
 */
public enum AllGuiTextures implements ScreenElement {
    PLAYER_INVENTORY("player_inventory", 176, 108),
    HOTSLOT_ARROW("widgets", 24, 51, 20, 12),
    HOTSLOT_ARROW_BAD("widgets", 44, 51, 20, 12),
    HOTSLOT("widgets", 0, 68, 22, 22),
    HOTSLOT_ACTIVE("widgets", 0, 46, 22, 22),
    BUTTON("widgets", 18, 18),
    BUTTON_HOVER("widgets", 18, 0, 18, 18),
    BUTTON_DOWN("widgets", 36, 0, 18, 18),
    BUTTON_DISABLED("widgets", 54, 0, 18, 18),
    BUTTON_GREEN("widgets", 72, 0, 18, 18),
    VALUE_SETTINGS_BAR("value_settings", 0, 0, 64, 16),
    VALUE_SETTINGS_CURSOR("value_settings", 0, 16, 14, 14),
    VALUE_SETTINGS_CURSOR_LEFT("value_settings", 14, 16, 3, 14),
    VALUE_SETTINGS_CURSOR_RIGHT("value_settings", 17, 16, 3, 14),
    BRASS_FRAME_TL("value_settings", 65, 9, 4, 4),
    BRASS_FRAME_TR("value_settings", 70, 9, 4, 4),
    BRASS_FRAME_BL("value_settings", 65, 19, 4, 4),
    BRASS_FRAME_BR("value_settings", 70, 19, 4, 4),
    BRASS_FRAME_LEFT("value_settings", 65, 14, 3, 4),
    BRASS_FRAME_RIGHT("value_settings", 71, 14, 3, 4),
    BRASS_FRAME_TOP("value_settings", 0, 24, 256, 3),
    BRASS_FRAME_BOTTOM("value_settings", 0, 27, 256, 3),
    SCHEDULE_EDITOR("schedule_2", 256, 89),
    SCHEDULE_CARD_DARK("schedule", 5, 233, 1, 1),
    SCHEDULE_CARD_MEDIUM("schedule", 6, 233, 1, 1),
    SCHEDULE_CARD_LIGHT("schedule", 7, 233, 1, 1),
    SCHEDULE_CARD_NEW("schedule", 216, 0, 24, 24),
    SCHEDULE_STRIP_DARK("schedule", 5, 235, 1, 1),
    SCHEDULE_STRIP_LIGHT("schedule", 6, 235, 1, 1),
    SCHEDULE_STRIP_TRAVEL("schedule", 0, 239, 11, 16),
    SCHEDULE_STRIP_DOTTED("schedule", 13, 239, 11, 16),
    SCHEDULE_STRIP_END("schedule", 26, 239, 11, 16),
    SCHEDULE_CONDITION_LEFT("schedule", 0, 197, 16, 20),
    SCHEDULE_CONDITION_MIDDLE("schedule", 16, 197, 1, 20),
    SCHEDULE_CONDITION_RIGHT("schedule", 17, 197, 6, 20),
    SCHEDULE_CONDITION_ITEM("schedule", 25, 197, 18, 20),
    TRADE_OVERLAY("table_cloth", 0, 0, 64, 36);

    public final ResourceLocation location;
    private final int width;
    private final int height;
    private final int startX;
    private final int startY;

    AllGuiTextures(String location, int width, int height) {
        this(location, 0, 0, width, height);
    }

    AllGuiTextures(String location, int startX, int startY, int width, int height) {
        this.location = ResourceLocation.fromNamespaceAndPath("create", "textures/gui/" + location + ".png");
        this.width = width;
        this.height = height;
        this.startX = startX;
        this.startY = startY;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    @Override
    public void render(GuiGraphics graphics, int x, int y) {
    }
}

/*
 * Resolves and draws a pager avatar from its string key: "item:<id>" draws a scaled item,
 * "player:<uuid>" draws a player face, and anything else draws a grey silhouette. Player skins
 * come from the connected server's player list when the player is there. Other skins are looked up
 * through the skin manager and kept in a small access-ordered cache, which is cleared whenever the
 * client's connection object changes.
 */
package com.daltedex.client.screen;

import com.daltedex.logistics.DisplayItemResolver;
import com.mojang.authlib.GameProfile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class PagerAvatarRenderer {
    private static final UUID ANONYMOUS_ID = new UUID(0L, 0L);
    private static final int CACHE_LIMIT = 128;
    /**
     * Access order makes iteration start at the least recently used skin, so `trim` evicts that
     * one.
     */
    private static final Map<UUID, Supplier<PlayerSkin>> SKINS =
            new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Holds the connection the cache belongs to. It is compared by identity to detect a new
     * connection or a disconnect.
     */
    private static Object connection;

    private PagerAvatarRenderer() {}

    public static ResourceLocation defaultSkin() {
        return DefaultPlayerSkin.get(ANONYMOUS_ID).texture();
    }

    public static ResourceLocation skin(UUID playerId) {
        Minecraft client = Minecraft.getInstance();
        // The cache check runs before the null check, so any call, even with no id, can clear
        // skins left from an earlier connection.
        resetIfConnectionChanged(client);
        if (playerId == null) {
            return defaultSkin();
        }
        // A player in the current player list uses that entry's skin and does not touch the cache.
        if (client.getConnection() != null) {
            PlayerInfo info = client.getConnection().getPlayerInfo(playerId);
            if (info != null) {
                return info.getSkin().texture();
            }
        }
        // The profile carries only the id with an empty name. The stored supplier is reused on
        // later calls for the same id.
        Supplier<PlayerSkin> supplier = SKINS.computeIfAbsent(playerId,
                id -> client.getSkinManager().lookupInsecure(new GameProfile(id, "")));
        // Each call adds at most one entry and `trim` removes at most one, so the cache stays at
        // 128 entries or fewer.
        trim(SKINS);
        return supplier.get().texture();
    }

    public static ItemStack item(String avatar) {
        // The five-character prefix is stripped and the rest goes to the resolver.
        if (avatar != null && avatar.startsWith("item:")) {
            return DisplayItemResolver.resolve(avatar.substring(5));
        }
        return ItemStack.EMPTY;
    }

    public static void render(GuiGraphics graphics, String avatar, int x, int y, int size) {
        if (size <= 0) {
            return;
        }
        ItemStack stack = item(avatar);
        if (!stack.isEmpty()) {
            graphics.pose().pushPose();
            graphics.pose().translate(x, y, 0.0F);
            // Items render at 16 pixels, so the scale is size/16; for example, size 32 gives 2.
            float scale = size / 16.0F;
            graphics.pose().scale(scale, scale, 1.0F);
            graphics.renderFakeItem(stack, 0, 0);
            graphics.pose().popPose();
            return;
        }
        // Only reached when the key resolves to no item. The seven-character "player:" prefix is
        // removed before parsing the UUID.
        if (avatar != null && avatar.startsWith("player:")) {
            try {
                PlayerFaceRenderer.draw(graphics,
                        skin(UUID.fromString(avatar.substring(7))), x, y, size);
                return;
            } catch (IllegalArgumentException ignored) {
                // A malformed profile id falls back to the anonymous avatar.
            }
        }
        renderAnonymous(graphics, x, y, size);
    }

    private static void renderAnonymous(GuiGraphics graphics, int x, int y, int size) {
        graphics.fill(x, y, x + size, y + size, 0xFF252525);
        // Draws a head block and a wider body block on a dark square. For example, at size 16 the
        // head spans x+5 to x+11 and y+2 to y+8, and the body spans x+3 to x+13 and y+9 to y+14.
        int head = Math.max(2, size * 3 / 8);
        int center = x + size / 2;
        graphics.fill(center - head / 2, y + size / 6, center + (head + 1) / 2,
                y + size / 6 + head, 0xFFAAAAAA);
        graphics.fill(x + size / 5, y + size * 3 / 5, x + size - size / 5,
                y + size - size / 8, 0xFFAAAAAA);
    }

    private static void resetIfConnectionChanged(Minecraft client) {
        if (connection == client.getConnection()) {
            return;
        }
        connection = client.getConnection();
        SKINS.clear();
    }

    /**
     * Evicts only the first key in iteration order, which is the least recently accessed one.
     */
    private static <K, V> void trim(Map<K, V> cache) {
        if (cache.size() > CACHE_LIMIT) {
            cache.remove(cache.keySet().iterator().next());
        }
    }
}

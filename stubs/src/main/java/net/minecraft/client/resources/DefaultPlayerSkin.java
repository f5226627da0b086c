// Stand-in for Minecraft's default skins, chosen from the player's UUID.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public final class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};
    private static final PlayerSkin[] SKINS = new PlayerSkin[NAMES.length * 2];

    static {
        for (int i = 0; i < NAMES.length; i++) {
            SKINS[i] = skin(NAMES[i], "slim", PlayerSkin.Model.SLIM);
            SKINS[NAMES.length + i] = skin(NAMES[i], "wide", PlayerSkin.Model.WIDE);
        }
    }

    private DefaultPlayerSkin() {
    }

    private static PlayerSkin skin(String name, String kind, PlayerSkin.Model model) {
        return new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/" + kind + "/" + name + ".png"),
                null, null, null, model, true);
    }

    public static ResourceLocation getDefaultTexture() {
        return SKINS[NAMES.length + 6].texture();
    }

    public static PlayerSkin get(UUID id) {
        return SKINS[Math.floorMod(id.hashCode(), SKINS.length)];
    }
}

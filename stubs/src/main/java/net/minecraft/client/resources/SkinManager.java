// Stand-in for Minecraft's skin downloader: no download happens, the default skin for the profile is given.
package net.minecraft.client.resources;

import java.util.function.Supplier;

import com.mojang.authlib.GameProfile;

public class SkinManager {
    public Supplier<PlayerSkin> lookupInsecure(GameProfile profile) {
        PlayerSkin skin = DefaultPlayerSkin.get(profile.getId());
        return () -> skin;
    }

    public PlayerSkin getInsecureSkin(GameProfile profile) {
        return DefaultPlayerSkin.get(profile.getId());
    }
}

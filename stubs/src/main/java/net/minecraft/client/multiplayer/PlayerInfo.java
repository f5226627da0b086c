// Stand-in for Minecraft's tab-list entry: profile and skin.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;
    private PlayerSkin skin;

    /**
     * The secure chat flag is ignored here, unlike Minecraft.
     */
    public PlayerInfo(GameProfile profile, boolean enforcesSecureChat) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public PlayerSkin getSkin() {
        return skin != null ? skin : DefaultPlayerSkin.get(profile.getId());
    }
}

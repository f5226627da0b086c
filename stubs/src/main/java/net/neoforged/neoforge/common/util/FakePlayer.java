// Stand-in for NeoForge: a server player that no client stands behind (used by machines acting as players).
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile name) {
        // Passes a null server; NeoForge passes the level's server.
        super(null, level, name);
    }
}

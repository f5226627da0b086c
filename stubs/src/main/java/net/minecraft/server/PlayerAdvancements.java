// Stand-in for Minecraft: one player's advancement progress.
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;

import java.util.HashMap;
import java.util.Map;

public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();

    public PlayerAdvancements(ServerPlayer player) { this.player = player; }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, a -> {
            AdvancementProgress p = new AdvancementProgress();
            p.update(a.value());
            return p;
        });
    }

    /**
     * Only changes the progress, unlike Minecraft, where completing an advancement also grants its
     * rewards and announces it.
     */
    public boolean award(AdvancementHolder advancement, String criterion) { return getOrStartProgress(advancement).grantProgress(criterion); }
    public boolean revoke(AdvancementHolder advancement, String criterion) { return getOrStartProgress(advancement).revokeProgress(criterion); }
    public ServerPlayer getPlayer() { return player; }
}

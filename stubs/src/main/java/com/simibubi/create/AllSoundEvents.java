// Stand-in for Create: Create's sounds (playing is the engine's business and does nothing).
package com.simibubi.create;

import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class AllSoundEvents {
    public static final SoundEntry CONFIRM = new SoundEntry("confirm");
    public static final SoundEntry DENY = new SoundEntry("deny");
    public static final SoundEntry STOCK_TICKER_TRADE = new SoundEntry("stock_ticker_trade");

    /**
     * Does nothing here, as do both playOnServer overloads, while Create plays the actual sounds.
     */
    public static void playItemPickup(Player player) {
    }

    public static class SoundEntry {
        private final ResourceLocation id;

        public SoundEntry(String name) { this.id = Create.asResource(name); }

        public ResourceLocation getId() { return id; }

        public void playOnServer(Level world, Vec3i pos) {
        }

        public void playOnServer(Level world, Vec3i pos, float volume, float pitch) {
        }
    }
}

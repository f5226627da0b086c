// Stand-in for Minecraft: the vanilla items the mod names and the music discs, registered under their ids.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item APPLE = register("apple", new Item(new Item.Properties()));
    public static final Item BARRIER = register("barrier", new Item(new Item.Properties()));
    public static final Item BREAD = register("bread", new Item(new Item.Properties()));
    public static final Item COMPASS = register("compass", new Item(new Item.Properties()));
    public static final Item COPPER_INGOT = register("copper_ingot", new Item(new Item.Properties()));
    public static final Item GLOW_INK_SAC = register("glow_ink_sac", new Item(new Item.Properties()));
    public static final Item INK_SAC = register("ink_sac", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    /**
     * Only durability is set here, unlike vanilla, whose iron pickaxe also carries tool and attack
     * attribute components.
     */
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(new Item.Properties().durability(250)));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item REDSTONE_TORCH = register("redstone_torch", new Item(new Item.Properties()));
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));

    static {
        // The music discs: name, song length in seconds, comparator output.
        disc("13", 178, 1);
        disc("cat", 185, 2);
        disc("blocks", 345, 3);
        disc("chirp", 185, 4);
        disc("far", 174, 5);
        disc("mall", 197, 6);
        disc("mellohi", 96, 7);
        disc("stal", 150, 8);
        disc("strad", 188, 9);
        disc("ward", 251, 10);
        disc("11", 71, 11);
        disc("wait", 238, 12);
        disc("pigstep", 149, 13);
        disc("otherside", 195, 14);
        disc("5", 178, 15);
        disc("relic", 218, 14);
        disc("creator", 176, 12);
        disc("creator_music_box", 73, 11);
        disc("precipice", 299, 13);
    }

    private Items() {}

    private static void disc(String name, float seconds, int comparatorOutput) {
        // In this stub the song and its sound are built inline as direct holders. Vanilla discs
        // name their song by a key in the jukebox song registry and use registered sound events.
        JukeboxSong song = new JukeboxSong(Holder.direct(SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("music_disc." + name))),
                Component.translatable("jukebox_song.minecraft." + name), seconds, comparatorOutput);
        register("music_disc_" + name, new Item(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)
                .component(DataComponents.JUKEBOX_PLAYABLE, new JukeboxPlayable(new EitherHolder<>(Holder.direct(song)), true))));
    }

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }
}

// Stand-in for Minecraft: the data component marking an item as a playable music disc.
package net.minecraft.world.item;

public record JukeboxPlayable(EitherHolder<JukeboxSong> song, boolean showInTooltip) {
    public JukeboxPlayable withTooltip(boolean show) { return new JukeboxPlayable(song, show); }
}

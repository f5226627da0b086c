// Stand-in for NetMusic: the music disc and the song info it carries.
package com.github.tartaricacid.netmusic.item;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

public final class ItemMusicCD {
    public static final DataComponentType<SongInfo> SONG_INFO = DataComponentType.<SongInfo>builder().build();

    private ItemMusicCD() {}

    public static SongInfo getSongInfo(ItemStack stack) {
        return stack == null ? null : stack.get(SONG_INFO);
    }

    public static ItemStack setSongInfo(SongInfo info, ItemStack stack) {
        stack.set(SONG_INFO, info);
        return stack;
    }

    public static class SongInfo {
        public String songUrl;
        public String songName;
        public int songTime;
        public String transName = "";
        public boolean vip;
        public boolean readOnly;
        public List<String> artists = new ArrayList<>();

        public SongInfo(String songUrl, String songName, int songTime, boolean readOnly) {
            this.songUrl = songUrl;
            this.songName = songName;
            this.songTime = songTime;
            this.readOnly = readOnly;
        }
    }
}

// Stand-in for NetMusic: the music player block entity (its block registered as netmusic:music_player), its disc slot, play state, countdown and redstone signal.
package com.github.tartaricacid.netmusic.tileentity;

import com.github.tartaricacid.netmusic.block.BlockMusicPlayer;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

public class TileEntityMusicPlayer extends BlockEntity {
    public static final Block BLOCK = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("netmusic", "music_player"), new BlockMusicPlayer());
    public static final BlockEntityType<TileEntityMusicPlayer> TYPE =
            new BlockEntityType<>(TileEntityMusicPlayer::new, Set.of(BLOCK), null);
    private final ItemStackHandler playerInv = new ItemStackHandler(1);
    private boolean isPlay;
    private int currentTime;
    private boolean hasSignal;

    public TileEntityMusicPlayer(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    public ItemStackHandler getPlayerInv() { return playerInv; }
    public boolean isPlay() { return isPlay; }
    public void setPlay(boolean play) { isPlay = play; }
    public int getCurrentTime() { return currentTime; }
    public void setCurrentTime(int time) { currentTime = time; }
    public boolean hasSignal() { return hasSignal; }
    public void setSignal(boolean signal) { hasSignal = signal; }
}

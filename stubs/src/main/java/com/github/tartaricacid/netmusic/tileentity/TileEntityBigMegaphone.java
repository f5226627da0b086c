// Stand-in for NetMusic: the big megaphone block entity, its stream settings and broadcast state.
package com.github.tartaricacid.netmusic.tileentity;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TileEntityBigMegaphone extends BlockEntity {
    public static final BlockEntityType<TileEntityBigMegaphone> TYPE =
            new BlockEntityType<>(TileEntityBigMegaphone::new, Set.of(), null);
    private String streamUrl = "";
    private String displayName = "";
    private int maxRange = 64;
    private boolean broadcasting;

    public TileEntityBigMegaphone(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    public String getStreamUrl() { return streamUrl; }
    public String getDisplayName() { return displayName; }
    public int getMaxRange() { return maxRange; }
    public boolean isBroadcasting() { return broadcasting; }

    public boolean applyConfig(String url, String name, int range) {
        streamUrl = url == null ? "" : url;
        displayName = name == null ? "" : name;
        maxRange = range;
        setChanged();
        return true;
    }

    public void startBroadcast() { broadcasting = !streamUrl.isEmpty(); }
    public void stopBroadcast() { broadcasting = false; }
}

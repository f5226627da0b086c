// Stand-in for NetMusic: the big megaphone block entity (its block registered as netmusic:big_megaphone), its stream settings and broadcast state.
package com.github.tartaricacid.netmusic.tileentity;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TileEntityBigMegaphone extends BlockEntity {
    public static final Block BLOCK = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("netmusic", "big_megaphone"), new BaseEntityBlock(BlockBehaviour.Properties.of()) {
                @Override
                public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
                    return new TileEntityBigMegaphone(pos, state);
                }
            });
    public static final BlockEntityType<TileEntityBigMegaphone> TYPE =
            new BlockEntityType<>(TileEntityBigMegaphone::new, Set.of(BLOCK), null);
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

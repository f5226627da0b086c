// Stand-in for CreateImprove: a router output on one item frequency pair, sending a fixed strength into Create's link network.
package com.molox.createimp.block.redstone_link_router;

import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.Frequency;
import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;

public class RedstoneLinkRouterVirtualLinkable implements IRedstoneLinkable {
    private final Couple<Frequency> key;
    private final BlockPos location;
    private int strength;
    private boolean alive = true;

    public RedstoneLinkRouterVirtualLinkable(Couple<Frequency> key, BlockPos location, int strength) {
        this.key = key;
        this.location = location;
        this.strength = strength;
    }

    @Override public int getTransmittedStrength() { return alive ? strength : 0; }
    public void setStrength(int strength) { this.strength = strength; }
    @Override public void setReceivedStrength(int power) {}
    @Override public boolean isListening() { return false; }
    @Override public boolean isAlive() { return alive; }
    public void kill() { alive = false; }
    @Override public Couple<Frequency> getNetworkKey() { return key; }
    @Override public BlockPos getLocation() { return location; }
}

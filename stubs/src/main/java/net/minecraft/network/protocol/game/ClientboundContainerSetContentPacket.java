// Stand-in for Minecraft: a container's full contents sent to a client.
package net.minecraft.network.protocol.game;

import net.minecraft.core.NonNullList;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

import java.util.List;

public class ClientboundContainerSetContentPacket implements Packet<ClientGamePacketListener> {
    private final int containerId;
    private final int stateId;
    private final List<ItemStack> items;
    private final ItemStack carriedItem;

    public ClientboundContainerSetContentPacket(int containerId, int stateId, NonNullList<ItemStack> items, ItemStack carried) {
        this.containerId = containerId;
        this.stateId = stateId;
        this.items = NonNullList.withSize(items.size(), ItemStack.EMPTY);
        for (int i = 0; i < items.size(); i++) this.items.set(i, items.get(i).copy());
        this.carriedItem = carried.copy();
    }

    public int getContainerId() { return containerId; }
    public List<ItemStack> getItems() { return items; }
    public ItemStack getCarriedItem() { return carriedItem; }
    public int getStateId() { return stateId; }
}

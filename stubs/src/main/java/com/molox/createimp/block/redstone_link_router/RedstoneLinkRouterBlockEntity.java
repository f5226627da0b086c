// Stand-in for CreateImprove: the redstone link router, reading strengths on item or label frequencies and driving its outputs as virtual links.
package com.molox.createimp.block.redstone_link_router;

import com.molox.createimp.block.labeled_redstone_link.LabeledRedstoneLinkBlockEntity;
import com.molox.createimp.block.labeled_redstone_link.LabeledRedstoneLinkNetworkHandler;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.Frequency;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class RedstoneLinkRouterBlockEntity extends SmartBlockEntity {
    private final Map<Couple<Frequency>, RedstoneLinkRouterVirtualLinkable> itemOutputs = new HashMap<>();
    private final Map<String, Integer> labelOutputs = new HashMap<>();
    private List<?> rows = new ArrayList<>();

    public RedstoneLinkRouterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    /** The strongest strength sent on an item frequency pair by links other than this router's outputs. */
    protected int queryItemFrequencyStrength(ItemStack first, ItemStack second) {
        Couple<Frequency> key = Couple.create(Frequency.of(first), Frequency.of(second));
        Set<IRedstoneLinkable> network = Create.REDSTONE_LINK_NETWORK_HANDLER.networksIn(getLevel()).getOrDefault(key, Set.of());
        int power = 0;
        for (IRedstoneLinkable link : network)
            if (!(link instanceof RedstoneLinkRouterVirtualLinkable)) power = Math.max(power, link.getTransmittedStrength());
        return power;
    }

    /** The strongest signal sent on a label frequency by labeled links. */
    protected int queryLabelFrequencyStrength(String frequency) {
        int power = 0;
        LabeledRedstoneLinkNetworkHandler handler = LabeledRedstoneLinkNetworkHandler.get(getLevel());
        for (LabeledRedstoneLinkBlockEntity link : handler.members(frequency))
            if (!link.isReceiver()) power = Math.max(power, link.getTransmittedSignal());
        return power;
    }

    /** Makes the item outputs match the desired strengths: one virtual link per frequency pair. */
    protected void reconcileItemLinkables(Map<Couple<Frequency>, Integer> desired) {
        for (var it = itemOutputs.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            if (!desired.containsKey(entry.getKey())) {
                entry.getValue().kill();
                Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(getLevel(), entry.getValue());
                it.remove();
            }
        }
        desired.forEach((key, strength) -> {
            RedstoneLinkRouterVirtualLinkable link = itemOutputs.get(key);
            if (link == null) {
                link = new RedstoneLinkRouterVirtualLinkable(key, getBlockPos(), strength);
                itemOutputs.put(key, link);
                Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(getLevel(), link);
            } else {
                link.setStrength(strength);
                Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(getLevel(), link);
            }
        });
    }

    protected void reconcileLabelLinkables(Map<String, Integer> desired) {
        labelOutputs.clear();
        labelOutputs.putAll(desired);
    }

    public Map<String, Integer> getLabelOutputs() { return Map.copyOf(labelOutputs); }

    public void setRows(List<?> rows) {
        this.rows = new ArrayList<>(rows);
        setChanged();
    }

    public List<?> getRows() { return rows; }

    public void setComponentItemSlots(int rowIndex, int columnIndex, ItemStack first, ItemStack second) {
        setChanged();
    }

    public void setComponentLabelText(int rowIndex, int columnIndex, String text) {
        setChanged();
    }

    protected void clearAllVirtualLinkables() {
        reconcileItemLinkables(Map.of());
        labelOutputs.clear();
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
    }

    @Override
    public void remove() {
        clearAllVirtualLinkables();
        super.remove();
    }
}

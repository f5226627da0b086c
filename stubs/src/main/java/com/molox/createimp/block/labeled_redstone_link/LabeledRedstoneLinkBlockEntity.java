// Stand-in for CreateImprove: a redstone link addressed by a text label, sending or receiving on it.
package com.molox.createimp.block.labeled_redstone_link;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class LabeledRedstoneLinkBlockEntity extends SmartBlockEntity {
    private String frequencyText = "";
    private boolean receiver;
    private int transmittedSignal;
    private int receivedSignal;

    public LabeledRedstoneLinkBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    public String getFrequencyText() { return frequencyText; }
    public boolean isReceiver() { return receiver; }
    public void setReceiver(boolean receiver) { this.receiver = receiver; }
    public int getTransmittedSignal() { return transmittedSignal; }
    public int getReceivedSignal() { return receivedSignal; }

    public void onReceivedSignal(int signal) {
        receivedSignal = signal;
    }

    @Override
    public void initialize() {
        super.initialize();
        if (getLevel() != null) LabeledRedstoneLinkNetworkHandler.get(getLevel()).add(this);
    }

    @Override
    public void remove() {
        if (getLevel() != null) LabeledRedstoneLinkNetworkHandler.get(getLevel()).remove(this);
        super.remove();
    }

    public void setFrequencyText(String frequency, Player player) {
        if (getLevel() != null) LabeledRedstoneLinkNetworkHandler.get(getLevel()).remove(this);
        frequencyText = frequency == null ? "" : frequency;
        if (getLevel() != null) LabeledRedstoneLinkNetworkHandler.get(getLevel()).add(this);
        setChanged();
    }

    public void transmit(int signal) {
        transmittedSignal = signal;
        if (getLevel() != null) LabeledRedstoneLinkNetworkHandler.get(getLevel()).updateAll(frequencyText);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        frequencyText = tag.getString("FrequencyText");
        receiver = tag.getBoolean("Receiver");
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putString("FrequencyText", frequencyText);
        tag.putBoolean("Receiver", receiver);
    }
}

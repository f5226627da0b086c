// Stand-in for Propulsion: the redstone transmission, its mode (redstone sets the gear directly, or steps it) and the gear it is shifted to.
package dev.propulsionteam.propulsionsimulated.content.redstone_transmission;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class RedstoneTransmissionBlockEntity extends SmartBlockEntity {
    public enum TransmissionMode { DIRECT, INCREMENTAL }

    private TransmissionMode transmissionMode = TransmissionMode.DIRECT;
    private int currentShift;

    public RedstoneTransmissionBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public TransmissionMode getTransmissionMode() { return transmissionMode; }
    public void setTransmissionMode(TransmissionMode mode) { transmissionMode = mode; }

    public int get_current_shift() { return currentShift; }
    public void setCurrentShift(int shift) { currentShift = Math.max(0, shift); }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putString("TransmissionMode", transmissionMode.name());
        tag.putInt("CurrentShift", currentShift);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        transmissionMode = tag.contains("TransmissionMode") ? TransmissionMode.valueOf(tag.getString("TransmissionMode")) : TransmissionMode.DIRECT;
        currentShift = tag.getInt("CurrentShift");
    }
}

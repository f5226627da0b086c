// Stand-in for Create: a block entity made of behaviours that it ticks, saves and looks up by type.
package com.simibubi.create.foundation.blockEntity;

import com.simibubi.create.api.event.BlockEntityBehaviourEvent;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;

public abstract class SmartBlockEntity extends SyncedBlockEntity {
    private final Map<BehaviourType<?>, BlockEntityBehaviour> behaviours = new LinkedHashMap<>();
    private boolean initialized;
    private boolean firstNbtRead = true;
    private boolean chunkUnloaded;
    private boolean virtualMode;
    protected int lazyTickRate;
    protected int lazyTickCounter;

    public SmartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        setLazyTickRate(10);
        List<BlockEntityBehaviour> list = new ArrayList<>();
        addBehaviours(list);
        list.forEach(b -> behaviours.put(b.getType(), b));
        // Posted here, before any deferred behaviour exists; Create's posts it once, on first read
        // or initialize.
        NeoForge.EVENT_BUS.post(new BlockEntityBehaviourEvent(this, behaviours));
    }

    public abstract void addBehaviours(List<BlockEntityBehaviour> behaviours);

    /** Behaviours that need the first read of saved data before they are made. */
    public void addBehavioursDeferred(List<BlockEntityBehaviour> behaviours) {
    }

    public void initialize() {
        if (firstNbtRead) {
            firstNbtRead = false;
            List<BlockEntityBehaviour> list = new ArrayList<>();
            addBehavioursDeferred(list);
            list.forEach(b -> behaviours.put(b.getType(), b));
        }
        forEachBehaviour(BlockEntityBehaviour::initialize);
        lazyTick();
    }

    public void tick() {
        if (!initialized && hasLevel()) {
            initialize();
            initialized = true;
        }
        if (lazyTickCounter-- <= 0) {
            lazyTickCounter = lazyTickRate;
            lazyTick();
        }
        forEachBehaviour(BlockEntityBehaviour::tick);
    }

    public void lazyTick() {
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        forEachBehaviour(b -> b.write(tag, registries, clientPacket));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        if (firstNbtRead) {
            firstNbtRead = false;
            List<BlockEntityBehaviour> list = new ArrayList<>();
            addBehavioursDeferred(list);
            list.forEach(b -> behaviours.put(b.getType(), b));
        }
        forEachBehaviour(b -> b.read(tag, registries, clientPacket));
    }

    /** Saves only what is safe to copy into schematics and item data. */
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        forEachBehaviour(b -> {
            if (b.isSafeNBT()) b.writeSafe(tag, registries);
        });
    }

    public void onChunkUnloaded() {
        chunkUnloaded = true;
        forEachBehaviour(BlockEntityBehaviour::unload);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // This stub never calls remove() and skips invalidate on chunk unload; Create's calls
        // remove() unless unloaded, then always invalidate().
        if (!chunkUnloaded) invalidate();
    }

    /** Called when the block entity goes away for any reason but a chunk unload. */
    public void invalidate() {
    }

    /** Called when the block is removed from the world. */
    public void remove() {
    }

    /** Called when the block is broken: behaviours drop what they hold. */
    public void destroy() {
        forEachBehaviour(BlockEntityBehaviour::destroy);
    }

    public void setLazyTickRate(int slowTickRate) {
        this.lazyTickRate = slowTickRate;
        this.lazyTickCounter = slowTickRate;
    }

    public void forEachBehaviour(Consumer<BlockEntityBehaviour> action) {
        for (BlockEntityBehaviour behaviour : new ArrayList<>(behaviours.values())) action.accept(behaviour);
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntityBehaviour> T getBehaviour(BehaviourType<T> type) {
        return (T) behaviours.get(type);
    }

    /** Re-reads this block entity's state from the level after the block changed. */
    public void refreshBlockState() {
        if (level != null) setBlockState(level.getBlockState(getBlockPos()));
    }

    public boolean isChunkUnloaded() { return chunkUnloaded; }

    public boolean isVirtual() { return virtualMode; }

    public void markVirtual() { virtualMode = true; }

}

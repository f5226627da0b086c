// Stand-in for Create: the press head's cycle: started in a mode, run tick by tick, completed.
package com.simibubi.create.content.kinetics.press;

import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class PressingBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<PressingBehaviour> TYPE = new BehaviourType<>();
    public static final int CYCLE = 240;

    public enum Mode {
        WORLD(1), BELT(19f / 16f), BASIN(22f / 16f);

        public final float headOffset;

        Mode(float headOffset) { this.headOffset = headOffset; }
    }

    public interface PressingBehaviourSpecifics {
        boolean tryProcessInBasin(boolean simulate);

        boolean tryProcessOnBelt(TransportedItemStack input, List<ItemStack> outputList, boolean simulate);

        void onPressingCompleted();

        float getKineticSpeed();
    }

    protected final PressingBehaviourSpecifics specifics;
    public Mode mode = Mode.WORLD;
    public boolean running;
    public boolean finished;
    public int runningTicks;
    public int prevRunningTicks;
    public java.util.List<ItemStack> particleItems = new java.util.ArrayList<>();

    public <T extends SmartBlockEntity & PressingBehaviourSpecifics> PressingBehaviour(T be) {
        super(be);
        this.specifics = be;
    }

    public void start(Mode mode) {
        this.mode = mode;
        running = true;
        finished = false;
        prevRunningTicks = 0;
        runningTicks = 0;
        blockEntity.sendData();
    }

    @Override
    public void tick() {
        super.tick();
        if (!running) return;
        prevRunningTicks = runningTicks;
        // Advances at least one step even at zero speed in this stub, where Create's press makes
        // no progress while its speed is zero.
        runningTicks += Math.max(1, (int) Math.min(Math.abs(specifics.getKineticSpeed()) / 16, 30));
        if (prevRunningTicks < CYCLE / 2 && runningTicks >= CYCLE / 2) {
            runningTicks = CYCLE / 2;
            // Only the basin mode acts at the halfway point here; Create also presses belt items
            // and items in the world at that point.
            if (mode == Mode.BASIN) specifics.tryProcessInBasin(false);
        }
        if (runningTicks >= CYCLE) {
            running = false;
            finished = true;
            runningTicks = 0;
            specifics.onPressingCompleted();
            blockEntity.sendData();
        }
    }

    public float getRenderedHeadOffset(float partialTicks) {
        if (!running) return 0;
        float ticks = prevRunningTicks + (runningTicks - prevRunningTicks) * partialTicks;
        float progress = ticks < CYCLE / 2f ? ticks / (CYCLE / 2f) : (CYCLE - ticks) / (CYCLE / 2f);
        return Math.max(0, Math.min(1, progress)) * mode.headOffset;
    }

    @Override
    public BehaviourType<?> getType() { return TYPE; }

    @Override
    public void write(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        compound.putBoolean("Running", running);
        compound.putBoolean("Finished", finished);
        compound.putInt("Ticks", runningTicks);
        compound.putInt("Mode", mode.ordinal());
        super.write(compound, registries, clientPacket);
    }

    @Override
    public void read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        running = compound.getBoolean("Running");
        finished = compound.getBoolean("Finished");
        prevRunningTicks = runningTicks = compound.getInt("Ticks");
        mode = Mode.values()[Math.floorMod(compound.getInt("Mode"), Mode.values().length)];
        super.read(compound, registries, clientPacket);
    }
}

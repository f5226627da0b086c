/*
 * Exposes the trade counter's two frequency slots as a Create link behaviour that never transmits,
 * never listens, reports its NBT as not safe and turns down clipboard data. Frequencies change
 * only through writeSlot, which raises a flag that lets setFrequency pass through to the
 * superclass; any other setFrequency call is dropped. The nested Socket transform places,
 * hit-tests and orients each slot box from TicketingFrequencySlot counter data, turned to match
 * the block's FACING.
 */
package com.daltedex.trading.counter;

import com.daltedex.block.TicketingFrequencySlot;
import com.daltedex.network.AFNSlotOnlyActor;
import com.daltedex.security.TerminalSecurity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

final class TradeCounterFrequencySlots extends LinkBehaviour implements AFNSlotOnlyActor {
    private boolean writing;

    TradeCounterFrequencySlots(TradeCounterBlockEntity counter) {
        super(counter, ValueBoxTransform.Dual.makeSlots(Socket::new));
    }

    @Override
    public boolean isListening() {
        return false;
    }

    @Override
    public int getTransmittedStrength() {
        return 0;
    }

    @Override
    public void setReceivedStrength(int power) {}

    @Override
    public boolean isSafeNBT() {
        return false;
    }

    @Override
    public boolean readFromClipboard(HolderLookup.Provider registries, CompoundTag tag, Player player,
            Direction side, boolean simulate) {
        return false;
    }

    /**
     * Guarded by the writing flag, so a frequency change that does not come through writeSlot
     * leaves both slots as they were.
     */
    @Override
    public void setFrequency(boolean first, ItemStack stack) {
        if (writing) {
            super.setFrequency(first, stack);
        }
    }

    /**
     * Slot 0 maps to the first frequency and any other index to the second. The flag also stays
     * raised around updateBoardData, so a setFrequency call made from there is accepted. The
     * finally block clears it even if the write throws; without that, later outside calls would
     * get through.
     */
    void writeSlot(int slot, ItemStack stack, boolean editBoard) {
        writing = true;
        try {
            if (editBoard) {
                TerminalSecurity.updateBoardData(this, slot == 0, stack);
            } else {
                setFrequency(slot == 0, stack);
            }
        } finally {
            writing = false;
        }
    }

    private static final class Socket extends ValueBoxTransform.Dual {
        Socket(boolean first) {
            super(first);
        }

        @Override
        public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
            // Slot data is in sixteenths of a block: x and z are shifted so the block centre is
            // the origin, rotated by the yaw, then shifted back. Example: x = z = 8 gives 0, 0,
            // which lands at 0.5, 0.5 for any yaw.
            var slot = TicketingFrequencySlot.counter(isFirst() ? 0 : 1);
            return new Vec3(slot.x() / 16.0 - 0.5, slot.face() / 16.0, slot.z() / 16.0 - 0.5)
                    .yRot((float) Math.toRadians(yaw(state))).add(0.5, 0, 0.5);
        }

        @Override
        public boolean testHit(LevelAccessor level, BlockPos pos, BlockState state, Vec3 localHit) {
            return TradeCounterBlock.frequencySlotContains(state, localHit, isFirst() ? 0 : 1);
        }

        @Override
        public void rotate(LevelAccessor level, BlockPos pos, BlockState state, PoseStack poses) {
            // The yaw turn comes first, so the box follows the block's facing before it is tilted
            // 90 degrees about X.
            poses.mulPose(Axis.YP.rotationDegrees(yaw(state)));
            poses.mulPose(Axis.XP.rotationDegrees(90));
        }

        @Override
        public float getScale() {
            // Both slots take their scale from the COUNTER_A width, so the two boxes are drawn at
            // the same size.
            return (float) (TicketingFrequencySlot.COUNTER_A.width() / 8.04);
        }

        private static float yaw(BlockState state) {
            // Example: south gives toYRot 0, so yaw is 180; north gives 180, so yaw is 0; east
            // gives 270, so yaw is -90.
            return 180 - state.getValue(TradeCounterBlock.FACING).toYRot();
        }
    }
}

// Stand-in for Create: the placard's block entity: the item it shows.
package com.simibubi.create.content.decoration.placard;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PlacardBlockEntity extends SmartBlockEntity {
    ItemStack heldItem = ItemStack.EMPTY;
    int poweredTicks;

    public PlacardBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void tick() {
        super.tick();
        // Here the counter only counts down. When it runs out, Create's placard also clears its
        // POWERED state and updates its neighbours.
        if (poweredTicks > 0) poweredTicks--;
    }

    public ItemStack getHeldItem() { return heldItem; }

    public void setHeldItem(ItemStack heldItem) {
        this.heldItem = heldItem;
        notifyUpdate();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putInt("PoweredTicks", poweredTicks);
        tag.put("Item", heldItem.saveOptional(registries));
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        poweredTicks = tag.getInt("PoweredTicks");
        heldItem = ItemStack.parseOptional(registries, tag.getCompound("Item"));
        super.read(tag, registries, clientPacket);
    }
}

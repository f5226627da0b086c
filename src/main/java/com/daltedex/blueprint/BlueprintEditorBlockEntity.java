package com.daltedex.blueprint;

import com.daltedex.AFNBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Blueprint editor block entity. It holds the one-slot container that backs the editor menu's
 * source slot; the container is saved with the block entity and dropped when the block is broken.
 * Everything else the editor works on lives in the open menu.
 */
public final class BlueprintEditorBlockEntity extends BlockEntity {
    /**
     * Key of the nested compound that holds the source slot.
     */
    private static final String SOURCE_TAG = "Source";

    /** Every change to the source slot marks the block entity dirty so the blueprint is saved. */
    private final SimpleContainer inventory = new SimpleContainer(1) {
        // Caps the slot and any stack put into it at one blueprint.
        @Override public int getMaxStackSize() { return 1; }

        @Override public void setChanged() {
            super.setChanged();
            BlueprintEditorBlockEntity.this.setChanged();
        }
    };

    public BlueprintEditorBlockEntity(BlockPos pos, BlockState state) {
        super(AFNBlockEntities.BLUEPRINT_EDITOR.get(), pos, state);
    }

    /** The source container: menu slot 0 reads and writes slot 0 of it. */
    public SimpleContainer inventory() {
        return inventory;
    }

    /**
     * Opens the editor menu for a player. The block position is written for the client menu,
     * which reads it back to find this editor.
     */
    void openMenu(ServerPlayer player) {
        // The menu is built on this block entity, so slot edits go straight to its container.
        player.openMenu(new SimpleMenuProvider(
                (id, playerInventory, ignored) -> new BlueprintEditorMenu(id, playerInventory, this),
                Component.translatable("block.create_afn.blueprint_editor")),
                buffer -> buffer.writeBlockPos(worldPosition));
    }

    /** Drops the held blueprint at the block and empties the slot, so it cannot be dropped twice. */
    void dropContents() {
        // Nothing is dropped without a level or with an empty slot.
        if (level == null || inventory.isEmpty()) return;
        Containers.dropContents(level, worldPosition, inventory);
        inventory.getItems().set(0, ItemStack.EMPTY);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // An empty slot still writes its compound under Source.
        tag.put(SOURCE_TAG, ContainerHelper.saveAllItems(new CompoundTag(), inventory.getItems(), registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // The slot is cleared first, because loadAllItems only writes the slots found in the tag.
        inventory.getItems().set(0, ItemStack.EMPTY);
        // A missing Source tag reads as an empty compound, which leaves the slot empty.
        ContainerHelper.loadAllItems(tag.getCompound(SOURCE_TAG), inventory.getItems(), registries);
    }
}

// Stand-in for Minecraft: a head's block entity, which may name the sound a note block plays under it.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's head entity, no owner profile or custom name is kept, and only the note block
 * sound is saved.
 */
public class SkullBlockEntity extends BlockEntity {
    private ResourceLocation noteBlockSound;

    public SkullBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.SKULL, pos, state);
    }

    public ResourceLocation getNoteBlockSound() {
        return noteBlockSound;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        noteBlockSound = tag.contains("note_block_sound") ? ResourceLocation.tryParse(tag.getString("note_block_sound")) : null;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (noteBlockSound != null) tag.putString("note_block_sound", noteBlockSound.toString());
    }
}

// Stand-in for Minecraft: an item that places a block.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() { return block; }

    public void registerBlocks(Map<Block, Item> map, Item item) { map.put(getBlock(), item); }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    /**
     * Unlike Minecraft, this stub plays no place sound, does no entity-collision check for the new
     * block and applies no block-state properties from the stack.
     */
    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        BlockState state = getPlacementState(context);
        if (state == null) return InteractionResult.FAIL;
        if (!context.getLevel().setBlock(context.getClickedPos(), state, 11)) return InteractionResult.FAIL;
        BlockEntity placed = context.getLevel().getBlockEntity(context.getClickedPos());
        if (placed != null) {
            // The stack's block entity data is merged into the new block entity, as vanilla does.
            CustomData data = context.getItemInHand().get(DataComponents.BLOCK_ENTITY_DATA);
            // This merge runs on the client as well and skips Minecraft's operator-only check for
            // block entities that require it.
            if (data != null) {
                HolderLookup.Provider registries = context.getLevel().registryAccess();
                CompoundTag merged = placed.saveWithoutMetadata(registries).merge(data.copyTag());
                merged.remove("id");
                placed.loadCustomOnly(merged, registries);
            }
            placed.applyComponentsFromItemStack(context.getItemInHand());
            placed.setChanged();
        }
        state.getBlock().setPlacedBy(context.getLevel(), context.getClickedPos(), context.getLevel().getBlockState(context.getClickedPos()), context.getPlayer(), context.getItemInHand());
        if (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild) context.getItemInHand().shrink(1);
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide());
    }

    protected BlockState getPlacementState(BlockPlaceContext context) {
        return getBlock().getStateForPlacement(context);
    }

    @Override
    public String getDescriptionId() { return getBlock().getDescriptionId(); }

    public static void setBlockEntityData(ItemStack stack, BlockEntityType<?> type, CompoundTag tag) {
        tag.remove("id");
        if (tag.isEmpty()) {
            stack.remove(DataComponents.BLOCK_ENTITY_DATA);
        } else {
            net.minecraft.resources.ResourceLocation id = BlockEntityType.getKey(type);
            if (id != null) tag.putString("id", id.toString());
            stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
        }
    }
}

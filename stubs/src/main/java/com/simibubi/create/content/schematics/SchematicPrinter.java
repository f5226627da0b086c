// Stand-in for Create: walks a schematic block by block for the schematicannon, enough for the mod's code to run.
package com.simibubi.create.content.schematics;

import com.simibubi.create.content.schematics.requirement.ItemRequirement;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class SchematicPrinter {
    public enum PrintStage {
        BLOCKS, DEFERRED_BLOCKS, ENTITIES
    }

    private boolean schematicLoaded;
    private BlockPos schematicAnchor;
    private BlockPos currentPos;
    private PrintStage printStage = PrintStage.BLOCKS;

    public void fromTag(CompoundTag compound, boolean clientPacket) {
        if (compound.contains("CurrentPos"))
            currentPos = BlockPos.of(compound.getLong("CurrentPos"));
        printStage = compound.contains("PrintStage") ? PrintStage.valueOf(compound.getString("PrintStage")) : PrintStage.BLOCKS;
    }

    public void write(CompoundTag compound) {
        if (currentPos != null)
            compound.putLong("CurrentPos", currentPos.asLong());
        compound.putString("PrintStage", printStage.name());
    }

    public void loadSchematic(ItemStack blueprint, Level originalWorld, boolean processNBT) {
        StructureTemplate template = SchematicItem.loadSchematic(originalWorld, blueprint);
        schematicLoaded = template != null;
        schematicAnchor = BlockPos.ZERO;
        currentPos = null;
    }

    public void resetSchematic() {
        schematicLoaded = false;
        schematicAnchor = null;
        currentPos = null;
        printStage = PrintStage.BLOCKS;
    }

    public boolean isLoaded() {
        return schematicLoaded;
    }

    public BlockPos getCurrentTarget() {
        return currentPos;
    }

    public PrintStage getPrintStage() {
        return printStage;
    }

    public void handleCurrentTarget(BlockTargetHandler blockHandler, EntityTargetHandler entityHandler) {}

    public ItemRequirement getCurrentRequirement() {
        return ItemRequirement.NONE;
    }

    public void markAllBlockRequirements(Object checklist, Level level, PlacementPredicate predicate) {}

    @FunctionalInterface
    public interface BlockTargetHandler {
        void handle(BlockPos target, BlockState blockState, BlockEntity blockEntity);
    }

    @FunctionalInterface
    public interface EntityTargetHandler {
        void handle(BlockPos target, net.minecraft.world.entity.Entity entity);
    }

    @FunctionalInterface
    public interface PlacementPredicate {
        boolean shouldPlace(BlockPos target, BlockState blockState, BlockEntity blockEntity, BlockState toReplace,
            BlockState toReplaceOther, boolean isNormalCube);
    }
}

// Stand-in for Create: walks a schematic block by block for the schematicannon, enough for the mod's code to run.
package com.simibubi.create.content.schematics;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.schematics.requirement.ItemRequirement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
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

    private final Map<BlockPos, StructureTemplate.StructureBlockInfo> targets = new LinkedHashMap<>();
    private Iterator<BlockPos> remaining;
    private Level world;

    /** Loads the schematic the item names, at its anchor, turned as the item says (block data made safe when processNBT); the targets are walked in order. */
    public void loadSchematic(ItemStack blueprint, Level originalWorld, boolean processNBT) {
        StructureTemplate template = SchematicItem.loadSchematic(originalWorld, blueprint);
        StructurePlaceSettings settings = SchematicItem.getSettings(blueprint, processNBT);
        world = originalWorld;
        schematicAnchor = blueprint.getOrDefault(AllDataComponents.SCHEMATIC_ANCHOR, BlockPos.ZERO);
        targets.clear();
        for (StructureTemplate.StructureBlockInfo info : template.blocks()) {
            BlockPos target = StructureTemplate.calculateRelativePosition(settings, info.pos()).offset(schematicAnchor);
            BlockState state = info.state().mirror(settings.getMirror()).rotate(settings.getRotation());
            StructureTemplate.StructureBlockInfo placed = new StructureTemplate.StructureBlockInfo(target, state, info.nbt());
            if (processNBT)
                placed = SchematicProcessor.INSTANCE.process(originalWorld, schematicAnchor, target, info, placed, settings, template);
            if (placed != null)
                targets.put(target, placed);
        }
        schematicLoaded = !targets.isEmpty();
        remaining = targets.keySet().iterator();
        currentPos = null;
        printStage = PrintStage.BLOCKS;
    }

    /** Moves to the next block of the schematic; false when all were visited. */
    public boolean advanceCurrentPos() {
        if (!schematicLoaded || remaining == null || !remaining.hasNext()) {
            // Targets come in template order here, and the stage jumps straight to ENTITIES;
            // Create sweeps the whole bounding box, then deferred blocks, then the schematic's
            // entities, which it hands to the entity handler, before returning false.
            printStage = PrintStage.ENTITIES;
            return false;
        }
        currentPos = remaining.next();
        return true;
    }

    public void resetSchematic() {
        targets.clear();
        remaining = null;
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

    /** Hands the current target's block state and a block entity holding its saved data to the block handler. */
    public void handleCurrentTarget(BlockTargetHandler blockHandler, EntityTargetHandler entityHandler) {
        StructureTemplate.StructureBlockInfo info = currentPos == null ? null : targets.get(currentPos);
        if (info == null)
            return;
        BlockEntity blockEntity = null;
        if (info.nbt() != null && info.state().getBlock() instanceof EntityBlock entityBlock) {
            blockEntity = entityBlock.newBlockEntity(currentPos, info.state());
            if (blockEntity != null) {
                if (world != null)
                    blockEntity.setLevel(world);
                blockEntity.loadWithComponents(info.nbt(), world == null ? RegistryAccess.EMPTY : world.registryAccess());
            }
        }
        blockHandler.handle(currentPos, info.state(), blockEntity);
    }

    /** What placing the current target costs. */
    public ItemRequirement getCurrentRequirement() {
        StructureTemplate.StructureBlockInfo info = currentPos == null ? null : targets.get(currentPos);
        // The block entity is always null here; Create passes the target's block entity, and in
        // the entity stage it gives the entity's requirement.
        return info == null ? ItemRequirement.NONE : ItemRequirement.of(info.state(), null);
    }

    /**
     * This does nothing in this stub; Create adds the required items of the remaining blocks to
     * the checklist.
     */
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

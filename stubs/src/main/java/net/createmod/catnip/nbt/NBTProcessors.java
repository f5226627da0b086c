// Stand-in for Catnip: per block-entity-type NBT filters applied to schematic data.
package net.createmod.catnip.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class NBTProcessors {
    private static final Map<BlockEntityType<?>, UnaryOperator<CompoundTag>> processors = new HashMap<>();
    private static final Map<BlockEntityType<?>, UnaryOperator<CompoundTag>> survivalProcessors = new HashMap<>();

    private NBTProcessors() {
    }

    public static synchronized void addProcessor(BlockEntityType<?> type, UnaryOperator<CompoundTag> processor) {
        processors.put(type, processor);
    }

    public static synchronized void addSurvivalProcessor(BlockEntityType<?> type, UnaryOperator<CompoundTag> processor) {
        survivalProcessors.put(type, processor);
    }

    /**
     * Applies the general filter before the survival one; Catnip applies survival first and drops
     * data of operator-only block entities.
     */
    public static CompoundTag process(BlockEntityType<?> type, CompoundTag compound, boolean survival) {
        if (compound == null) return null;
        UnaryOperator<CompoundTag> processor = processors.get(type);
        if (processor != null) compound = processor.apply(compound);
        if (survival && compound != null) {
            UnaryOperator<CompoundTag> survivalProcessor = survivalProcessors.get(type);
            if (survivalProcessor != null) compound = survivalProcessor.apply(compound);
        }
        return compound;
    }
}

// Stand-in for Create: a Display Link source, which reads a block and yields lines of text, enough for the mod's code to run.
package com.simibubi.create.api.behaviour.display;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.api.registry.CreateBuiltInRegistries;
import com.simibubi.create.api.registry.SimpleRegistry;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class DisplaySource {
    public static final SimpleRegistry.Multi<Block, DisplaySource> BY_BLOCK = SimpleRegistry.Multi.create();
    public static final SimpleRegistry.Multi<BlockEntityType<?>, DisplaySource> BY_BLOCK_ENTITY =
        SimpleRegistry.Multi.create();

    public static final List<MutableComponent> EMPTY = List.of(Component.empty());
    public static final MutableComponent WHITESPACE = Component.literal(" ");

    public abstract List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats);

    public void transferData(DisplayLinkContext context, DisplayTarget activeTarget, int line) {
        if (activeTarget == null)
            return;
        List<MutableComponent> text = provideText(context, activeTarget.provideStats(context));
        if (text.isEmpty())
            text = EMPTY;
        if (activeTarget.requiresComponentSanitization()) {
            List<MutableComponent> sanitized = new ArrayList<>(text.size());
            for (MutableComponent component : text)
                sanitized.add(Component.literal(component.getString()));
            text = sanitized;
        }
        activeTarget.acceptText(line, text, context);
    }

    public void onSignalReset(DisplayLinkContext context) {}

    public void populateData(DisplayLinkContext context) {}

    public int getPassiveRefreshTicks() {
        return 100;
    }

    public boolean shouldPassiveReset() {
        return true;
    }

    public ResourceLocation getId() {
        return CreateBuiltInRegistries.DISPLAY_SOURCE.getKey(this);
    }

    protected String getTranslationKey() {
        ResourceLocation id = getId();
        return id == null ? "" : id.getPath();
    }

    public Component getName() {
        ResourceLocation id = getId();
        String namespace = id == null ? "create" : id.getNamespace();
        return Component.translatable(namespace + ".display_source." + getTranslationKey());
    }

    public static DisplaySource get(ResourceLocation id) {
        return id == null ? null : CreateBuiltInRegistries.DISPLAY_SOURCE.get(id);
    }

    public static List<DisplaySource> getAll(LevelAccessor level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        List<DisplaySource> sources = new ArrayList<>(BY_BLOCK.get(state.getBlock()));
        if (blockEntity != null)
            for (DisplaySource source : BY_BLOCK_ENTITY.get(blockEntity.getType()))
                if (!sources.contains(source))
                    sources.add(source);
        return sources;
    }
}

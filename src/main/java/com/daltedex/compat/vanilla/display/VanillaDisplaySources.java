/*
 * Registers the note block display source in Create's display-source registry under the create_afn
 * namespace and binds it to vanilla note blocks. register must have run on the mod bus, and the
 * registry must be filled, before attachToBlocks, because NOTE_BLOCK.get() resolves only once the
 * deferred entry is bound.
 */
package com.daltedex.compat.vanilla.display;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.registry.CreateRegistries;

import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class VanillaDisplaySources {
    private static final DeferredRegister<DisplaySource> SOURCES =
        DeferredRegister.create(CreateRegistries.DISPLAY_SOURCE, "create_afn");
    private static final DeferredHolder<DisplaySource, NoteBlockDisplaySource> NOTE_BLOCK =
        SOURCES.register("note_block", NoteBlockDisplaySource::new);

    private VanillaDisplaySources() {
    }

    public static void register(IEventBus modBus) {
        SOURCES.register(modBus);
    }

    public static void attachToBlocks() {
        // Links to a note block can only use this source after this mapping exists.
        DisplaySource.BY_BLOCK.add(Blocks.NOTE_BLOCK, NOTE_BLOCK.get());
    }
}

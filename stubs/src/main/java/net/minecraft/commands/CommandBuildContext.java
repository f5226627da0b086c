// Stand-in for Minecraft: registry look-ups available while building commands.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

import java.util.Optional;
import java.util.stream.Stream;

public interface CommandBuildContext extends HolderLookup.Provider {
    /**
     * enabledFeatures is ignored here; Minecraft filters lookups by enabled features.
     */
    static CommandBuildContext simple(HolderLookup.Provider provider, Object enabledFeatures) {
        return new CommandBuildContext() {
            public Stream<ResourceKey<? extends Registry<?>>> listRegistries() { return provider.listRegistries(); }
            public <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) { return provider.lookup(key); }
        };
    }
}

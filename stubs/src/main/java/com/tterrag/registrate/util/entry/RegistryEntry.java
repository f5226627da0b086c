// Stand-in for Registrate (Create's registration library): a registered object, made on first use.
package com.tterrag.registrate.util.entry;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public class RegistryEntry<T> implements Supplier<T> {
    private final ResourceLocation id;
    private final Supplier<? extends T> factory;
    private T value;

    public RegistryEntry(ResourceLocation id, Supplier<? extends T> factory) {
        this.id = id;
        this.factory = factory;
    }

    @Override
    public synchronized T get() {
        if (value == null) value = factory.get();
        return value;
    }

    public ResourceLocation getId() { return id; }
}

// Stand-in for Flywheel: a kind of instance and how to make one.
package dev.engine_room.flywheel.api.instance;

import java.util.function.Supplier;

public final class InstanceType<I extends Instance> {
    private final Supplier<I> factory;

    public InstanceType(Supplier<I> factory) { this.factory = factory; }

    public I create() { return factory.get(); }
}

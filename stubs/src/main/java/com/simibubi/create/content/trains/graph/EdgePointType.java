// Stand-in for Create: a kind of track edge point (station, signal, observer...), enough for the mod's code to run.
package com.simibubi.create.content.trains.graph;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.simibubi.create.content.trains.signal.TrackEdgePoint;
import com.simibubi.create.content.trains.station.GlobalStation;

import net.minecraft.resources.ResourceLocation;

public class EdgePointType<T extends TrackEdgePoint> {
    public static final Map<ResourceLocation, EdgePointType<?>> TYPES = new HashMap<>();

    private final ResourceLocation id;
    private final Supplier<T> factory;

    /**
     * Only the station type is registered here; Create also registers signal and observer point
     * types.
     */
    public static final EdgePointType<GlobalStation> STATION = register(
        ResourceLocation.fromNamespaceAndPath("create", "station"), GlobalStation::new);

    public static <T extends TrackEdgePoint> EdgePointType<T> register(ResourceLocation id, Supplier<T> factory) {
        EdgePointType<T> type = new EdgePointType<>(id, factory);
        TYPES.put(id, type);
        return type;
    }

    public EdgePointType(ResourceLocation id, Supplier<T> factory) {
        this.id = id;
        this.factory = factory;
    }

    public T create() {
        T point = factory.get();
        point.setType(this);
        return point;
    }

    public ResourceLocation getId() {
        return id;
    }
}

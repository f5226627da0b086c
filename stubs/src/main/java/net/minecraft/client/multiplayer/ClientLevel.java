// Stand-in for Minecraft's client-side level: a Level marked client side, tied to its connection.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension) {
        super(true, dimension);
        this.connection = connection;
    }

    public Iterable<Entity> entitiesForRendering() {
        double inf = Double.POSITIVE_INFINITY;
        return getEntities((Entity) null, new AABB(-inf, -inf, -inf, inf, inf, inf));
    }

    public ClientPacketListener getConnection() {
        return connection;
    }
}

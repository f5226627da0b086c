// Stand-in for Flywheel: models made from partial models.
package dev.engine_room.flywheel.lib.model;

import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;

public final class Models {
    private Models() {
    }

    /**
     * Unlike Flywheel, this wraps the partial without baking or caching it.
     */
    public static Model partial(PartialModel partial) {
        return new PartialBackedModel(partial);
    }

    public record PartialBackedModel(PartialModel partial) implements Model {
    }
}

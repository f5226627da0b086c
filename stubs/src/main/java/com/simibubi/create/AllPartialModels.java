// Stand-in for Create: Create's partial models.
package com.simibubi.create;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

public class AllPartialModels {
    public static final PartialModel MECHANICAL_PRESS_HEAD = PartialModel.of(Create.asResource("block/mechanical_press/head"));
}

// Stand-in for Create: Create's own Display Link targets, registered under create:<name>.
package com.simibubi.create;

import com.simibubi.create.api.registry.CreateBuiltInRegistries;
import com.simibubi.create.content.redstone.displayLink.target.DisplayBoardTarget;
import com.tterrag.registrate.util.entry.RegistryEntry;

public class AllDisplayTargets {
    public static final RegistryEntry<DisplayBoardTarget> DISPLAY_BOARD = new RegistryEntry<>(Create.asResource("display_board"),
            () -> Create.register(CreateBuiltInRegistries.DISPLAY_TARGET, Create.asResource("display_board"), new DisplayBoardTarget()));
}

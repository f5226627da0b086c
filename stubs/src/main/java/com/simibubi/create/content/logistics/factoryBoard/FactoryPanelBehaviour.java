// Stand-in for Create: one gauge slot of a factory panel, enough for the mod's code to run.
package com.simibubi.create.content.logistics.factoryBoard;

import java.util.UUID;

import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;

public class FactoryPanelBehaviour extends FilteringBehaviour {
    public boolean active;
    public UUID network;
    public int recipeOutput;
    public String recipeAddress = "";
    public boolean satisfied;
    public boolean promisedSatisfied;
    public boolean redstonePowered;
    public final FactoryPanelBlock.PanelSlot slot;

    public FactoryPanelBehaviour(FactoryPanelBlockEntity be, FactoryPanelBlock.PanelSlot slot) {
        super(be, null);
        this.slot = slot;
        this.recipeOutput = 1;
    }
}

// Stand-in for Create: the factory gauge's block entity, holding one behaviour per panel slot, enough for the mod's code to run.
package com.simibubi.create.content.logistics.factoryBoard;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class FactoryPanelBlockEntity extends SmartBlockEntity {
    public Map<FactoryPanelBlock.PanelSlot, FactoryPanelBehaviour> panels;

    public FactoryPanelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        panels = new EnumMap<>(FactoryPanelBlock.PanelSlot.class);
        for (FactoryPanelBlock.PanelSlot slot : FactoryPanelBlock.PanelSlot.values()) {
            FactoryPanelBehaviour behaviour = new FactoryPanelBehaviour(this, slot);
            panels.put(slot, behaviour);
            behaviours.add(behaviour);
        }
    }
}

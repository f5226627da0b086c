// Stand-in for Create: a behaviour whose value is set through the value settings board.
package com.simibubi.create.foundation.blockEntity.behaviour;

import net.minecraft.world.entity.player.Player;

public interface ValueSettingsBehaviour {
    record ValueSettings(int row, int value) {
    }

    ValueSettings getValueSettings();

    void setValueSettings(Player player, ValueSettings valueSetting, boolean ctrlDown);

    default boolean acceptsValueSettings() { return true; }
}

// Stand-in for Simulated: the nameplate, holding its name, text colour, glow and waxed state (a lone nameplate is its own controller).
package dev.simulated_team.simulated.content.blocks.nameplate;

import com.simibubi.create.foundation.blockEntity.SyncedBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class NameplateBlockEntity extends SyncedBlockEntity {
    public boolean glowing;
    private boolean waxed;
    private String name = "";
    private DyeColor textColor = DyeColor.BLACK;

    public NameplateBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The nameplate holding the shared text of the plate this block is part of. */
    public NameplateBlockEntity findController() {
        return this;
    }

    public String getName() {
        return name;
    }

    /** Sets the name; with {@code update} the change is saved and sent to clients. */
    public void setName(String name, boolean update, Player player) {
        this.name = name;
        if (update) notifyUpdate();
    }

    public DyeColor getTextColor() {
        return textColor;
    }

    /** Sets the text colour; with {@code update} the change is saved and sent to clients. */
    public void setTextColor(DyeColor color, boolean update) {
        this.textColor = color;
        if (update) notifyUpdate();
    }

    /** Waxed nameplates can no longer be edited. */
    public boolean allowsEditing() {
        return !waxed;
    }

    public void setWaxed(boolean waxed) {
        this.waxed = waxed;
    }
}

// Stand-in for Create Big Cannons: a cannon assembled on a mount, with its start position and block entities.
package rbasamoyai.createbigcannons.cannon_control.contraption;

import com.simibubi.create.content.contraptions.Contraption;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public abstract class AbstractMountedCannonContraption extends Contraption {
    public final Map<BlockPos, BlockEntity> presentBlockEntities = new HashMap<>();
    protected BlockPos startPos = BlockPos.ZERO;
    protected int shotsFired;

    public BlockPos getStartPos() { return startPos; }

    /** Firing spawns projectiles (engine work); here it only counts the shot. */
    public void fireShot(ServerLevel level, PitchOrientedContraptionEntity entity) {
        shotsFired++;
    }

    public int getShotsFired() { return shotsFired; }
}

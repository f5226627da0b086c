// Stand-in for Create Big Cannons: an autocannon breech, with its fire rate and firing cooldown.
package rbasamoyai.createbigcannons.cannons.autocannon.breech;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractAutocannonBreechBlockEntity extends BlockEntity {
    protected int fireRate = 7;
    protected int firingCooldown;

    protected AbstractAutocannonBreechBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean canFire() { return fireRate > 0 && firingCooldown <= 0; }
    public int getFireRate() { return fireRate; }
    public void setFireRate(int rate) { fireRate = Math.max(0, Math.min(15, rate)); }
}

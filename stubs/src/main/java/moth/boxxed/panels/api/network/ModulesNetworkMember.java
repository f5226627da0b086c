// Stand-in for Dashpanels: a block entity that belongs to a module network.
package moth.boxxed.panels.api.network;

import java.util.UUID;

import moth.boxxed.panels.api.module.ModuleMap;
import moth.boxxed.panels.util.BaseBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ModulesNetworkMember extends BaseBlockEntity {
    public UUID network;
    public boolean chunkUnloaded;

    protected ModulesNetworkMember(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public abstract ModuleMap getModules();

    public ModulesNetwork getOrCreate() {
        if (level == null) return null;
        if (network == null) network = UUID.randomUUID();
        ModulesNetwork result = ModulesNetworkManager.getOrCreate(level, network);
        if (!result.members.contains(this)) {
            result.members.add(this);
            result.compileModules();
        }
        return result;
    }

    public void tick(Level level, BlockPos pos, BlockState state) {
    }

    public void networkUpdate(ModulesNetwork network) {
        this.network = network.id;
    }

    @Override
    public void onChunkUnloaded() {
        chunkUnloaded = true;
    }
}

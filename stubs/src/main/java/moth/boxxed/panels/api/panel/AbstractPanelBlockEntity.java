// Stand-in for Dashpanels: a panel block entity: the modules placed on it and its content area.
package moth.boxxed.panels.api.panel;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleMap;
import moth.boxxed.panels.api.network.ModulesNetworkMember;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector2i;

public abstract class AbstractPanelBlockEntity extends ModulesNetworkMember {
    protected final ModuleMap modules = new ModuleMap();

    protected AbstractPanelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public ModuleMap getModules() {
        return modules;
    }

    public Vector2i getContentArea() {
        return new Vector2i(16, 16);
    }

    public boolean tryAddModule(String id, Module module) {
        if (modules.containsKey(id)) return false;
        addModule(id, module);
        return true;
    }

    public void addModule(String id, Module module) {
        module.setName(id);
        module.setParentBE(this);
        modules.put(id, module);
        setChanged();
    }

    public Module removeModule(String id) {
        Module removed = modules.remove(id);
        if (removed != null) setChanged();
        return removed;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        CompoundTag saved = new CompoundTag();
        for (var entry : modules.entrySet()) {
            CompoundTag data = new CompoundTag();
            entry.getValue().saveData(data, registries);
            saved.put(entry.getKey(), data);
        }
        tag.put("modules", saved);
        if (network != null) tag.putUUID("network", network);
    }

    /** Loads saved data into the modules already on the panel, matched by name. */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        CompoundTag saved = tag.getCompound("modules");
        for (String name : saved.getAllKeys()) {
            Module module = modules.normalGet(name);
            if (module != null) module.loadData(saved.getCompound(name), registries);
        }
        if (tag.hasUUID("network")) network = tag.getUUID("network");
    }
}

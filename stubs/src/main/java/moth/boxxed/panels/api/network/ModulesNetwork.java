// Stand-in for Dashpanels: the set of panel members wired together, and the modules they share.
package moth.boxxed.panels.api.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleMap;

public class ModulesNetwork {
    public final UUID id;
    public final List<ModulesNetworkMember> members = new ArrayList<>();
    private ModuleMap compiledModules = new ModuleMap();

    public ModulesNetwork(UUID id) {
        this.id = id;
    }

    public void compileModules() {
        ModuleMap compiled = new ModuleMap();
        for (ModulesNetworkMember member : members) {
            for (var entry : member.getModules().entrySet()) {
                Module module = entry.getValue();
                compiled.putIfAbsent(entry.getKey(), module);
            }
        }
        compiledModules = compiled;
    }

    public ModuleMap getCompiledModules() {
        return compiledModules;
    }
}

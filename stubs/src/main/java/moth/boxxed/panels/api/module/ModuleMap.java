// Stand-in for Dashpanels: a panel's modules by name.
package moth.boxxed.panels.api.module;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import moth.boxxed.panels.api.module.io.IInput;
import moth.boxxed.panels.api.module.io.IMultiInput;
import moth.boxxed.panels.api.module.io.IMultiOutput;
import moth.boxxed.panels.api.module.io.IOutput;
import moth.boxxed.panels.api.module.io.ModuleIOInfo;
import moth.boxxed.panels.api.module.io.ModuleIOType;

public class ModuleMap extends HashMap<String, Module> {
    private static final long serialVersionUID = 1L;

    public ModuleMap() {
    }

    public ModuleMap(Map<String, Module> modules) {
        super(modules);
    }

    /** Looks a module up by name or by a port name ("module - port"). */
    @Override
    public Module get(Object key) {
        Module exact = super.get(key);
        if (exact != null || !(key instanceof String name)) return exact;
        int at = name.lastIndexOf(" - ");
        return at > 0 ? super.get(name.substring(0, at)) : null;
    }

    public Module normalGet(String name) {
        return super.get(name);
    }

    public List<ModuleIOInfo> filterIOModules() {
        List<ModuleIOInfo> modules = new ArrayList<>();
        for (Map.Entry<String, Module> entry : entrySet()) {
            Module module = entry.getValue();
            if (module instanceof IMultiInput) modules.add(new ModuleIOInfo(entry.getKey(), ModuleIOType.MULTI_INPUT, List.of()));
            else if (module instanceof IInput) modules.add(new ModuleIOInfo(entry.getKey(), ModuleIOType.INPUT, List.of()));
            if ((Object) module instanceof IMultiOutput) modules.add(new ModuleIOInfo(entry.getKey(), ModuleIOType.MULTI_OUTPUT, List.of()));
            else if (module instanceof IOutput) modules.add(new ModuleIOInfo(entry.getKey(), ModuleIOType.OUTPUT, List.of()));
        }
        return modules;
    }
}

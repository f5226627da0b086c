// Stand-in for Dashpanels: every level's module networks, by id.
package moth.boxxed.panels.api.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

public final class ModulesNetworkManager {
    public static final Map<Level, Map<UUID, ModulesNetwork>> ALL = new WeakHashMap<>();

    private ModulesNetworkManager() {
    }

    public static ModulesNetwork getOrCreate(Level level, UUID id) {
        return ALL.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(id, ModulesNetwork::new);
    }
}

// Stand-in for Dashpanels: the registry of module types.
package moth.boxxed.panels.api.registry;

import moth.boxxed.panels.api.module.ModuleType;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class ModulesRegistry {
    public static final ResourceKey<Registry<ModuleType<?>>> MODULE_REGISTRY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("dashpanels", "modules"));

    private ModulesRegistry() {
    }
}

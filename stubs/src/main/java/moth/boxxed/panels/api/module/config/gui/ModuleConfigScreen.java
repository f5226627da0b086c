// Stand-in for Dashpanels: the screen that edits a module's config values.
package moth.boxxed.panels.api.module.config.gui;

import moth.boxxed.panels.api.module.Module;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ModuleConfigScreen extends Screen {
    private final Module moduleToConfigure;

    public ModuleConfigScreen(Module moduleToConfigure) {
        super(Component.translatable("gui.dashpanels.module_config"));
        this.moduleToConfigure = moduleToConfigure;
    }

    public Module getModule() {
        return moduleToConfigure;
    }
}

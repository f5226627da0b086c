// Stand-in for Dashpanels: a widget in a module's config screen, bound to a config value.
package moth.boxxed.panels.api.module.config.gui.widgets;

import moth.boxxed.panels.api.module.config.ModuleConfigValue;

public interface ConfigFrameWidget<T, R extends ModuleConfigValue<T, R>> {
    default void onRemove() {
    }
}

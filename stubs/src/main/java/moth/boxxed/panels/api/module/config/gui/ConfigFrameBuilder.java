// Stand-in for Dashpanels: lays out the widgets of a module's config screen in rows.
package moth.boxxed.panels.api.module.config.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;

public class ConfigFrameBuilder {
    private final List<List<AbstractWidget>> rows = new ArrayList<>();

    public ConfigFrameBuilder() {
        rows.add(new ArrayList<>());
    }

    public ConfigFrameBuilder addWidget(AbstractWidget widget) {
        rows.get(rows.size() - 1).add(widget);
        return this;
    }

    public ConfigFrameBuilder nextRow() {
        rows.add(new ArrayList<>());
        return this;
    }

    public List<List<AbstractWidget>> rows() {
        return rows;
    }
}

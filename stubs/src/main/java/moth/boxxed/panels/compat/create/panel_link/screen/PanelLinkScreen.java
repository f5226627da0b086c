// Stand-in for Dashpanels: the screen of a panel link: a scrolling list of entries and the entry editor.
package moth.boxxed.panels.compat.create.panel_link.screen;

import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class PanelLinkScreen extends AbstractSimiContainerScreen<PanelLinkMenu> {
    public EntryEditorScreen editorScreen = new EntryEditorScreen(this);
    private final List<Object> entryWidgets = new ArrayList<>();
    private float scrollLerp;

    public PanelLinkScreen(PanelLinkMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }
}

// Stand-in for Dashpanels: the overlay of the panel link screen that edits one entry.
package moth.boxxed.panels.compat.create.panel_link.screen;

import java.util.function.Consumer;

import moth.boxxed.panels.compat.create.panel_link.ModuleLinkEntries;

public class EntryEditorScreen {
    private final PanelLinkScreen parent;
    public boolean active;
    private ModuleLinkEntries.ModuleEntry entry;
    private Consumer<ModuleLinkEntries.ModuleEntry> save;

    public EntryEditorScreen(PanelLinkScreen parent) {
        this.parent = parent;
    }

    public PanelLinkScreen getParent() {
        return parent;
    }

    public EntryEditorScreen startModification(ModuleLinkEntries.ModuleEntry entry,
            Consumer<ModuleLinkEntries.ModuleEntry> save) {
        this.entry = entry;
        this.save = save;
        this.active = true;
        return this;
    }

    public void finish() {
        if (active && save != null) save.accept(entry);
        active = false;
    }
}

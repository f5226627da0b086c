// Stand-in for Dashpanels: the menu of a panel link: two ghost slots holding the frequency items of the entry being edited.
package moth.boxxed.panels.compat.create.panel_link.screen;

import com.simibubi.create.foundation.gui.menu.GhostItemMenu;

import moth.boxxed.panels.compat.create.panel_link.PanelLinkBlockEntity;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.items.ItemStackHandler;

public class PanelLinkMenu extends GhostItemMenu<PanelLinkBlockEntity> {
    public boolean showSlots;

    public PanelLinkMenu(MenuType<?> type, int id, Inventory inv, PanelLinkBlockEntity contentHolder) {
        super(type, id, inv, contentHolder);
    }

    @Override
    protected ItemStackHandler createGhostInventory() {
        return new ItemStackHandler(2);
    }

    @Override
    protected boolean allowRepeats() {
        return true;
    }

    @Override
    protected PanelLinkBlockEntity createOnClient(RegistryFriendlyByteBuf extraData) {
        return null;
    }

    @Override
    protected void addSlots() {
    }

    @Override
    protected void saveData(PanelLinkBlockEntity contentHolder) {
    }
}

// Stand-in for Dashpanels: the entries of a panel link: each ties a module name to a Create redstone link frequency pair.
package moth.boxxed.panels.compat.create.panel_link;

import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.Frequency;

import java.util.LinkedHashMap;
import java.util.Map;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

public class ModuleLinkEntries {
    private final Map<String, ModuleEntry> map = new LinkedHashMap<>();

    public Map<String, ModuleEntry> getMap() {
        return map;
    }

    public ModuleEntry add(ModuleEntry entry) {
        map.put(entry.getModule(), entry);
        return entry;
    }

    public static class ModuleEntry implements IRedstoneLinkable {
        public PanelLinkBlockEntity parentalBE;
        private final String module;
        private ItemStack first;
        private ItemStack second;
        private boolean listening;
        private int transmitted;
        private int received;

        public ModuleEntry(PanelLinkBlockEntity parentalBE, String module, ItemStack first, ItemStack second,
                boolean listening) {
            this.parentalBE = parentalBE;
            this.module = module;
            this.first = first.copy();
            this.second = second.copy();
            this.listening = listening;
        }

        public String getModule() {
            return module;
        }

        public ItemStack firstItemStack() {
            return first;
        }

        public ItemStack secondItemStack() {
            return second;
        }

        public void setItems(ItemStack first, ItemStack second) {
            this.first = first.copy();
            this.second = second.copy();
        }

        public void setTransmittedStrength(int strength) {
            transmitted = strength;
        }

        public int getReceivedStrength() {
            return received;
        }

        @Override
        public int getTransmittedStrength() {
            return listening ? 0 : transmitted;
        }

        @Override
        public void setReceivedStrength(int power) {
            received = power;
        }

        @Override
        public boolean isListening() {
            return listening;
        }

        @Override
        public boolean isAlive() {
            return parentalBE != null && !parentalBE.isRemoved();
        }

        @Override
        public Couple<Frequency> getNetworkKey() {
            return Couple.create(Frequency.of(first), Frequency.of(second));
        }

        @Override
        public BlockPos getLocation() {
            return parentalBE == null ? BlockPos.ZERO : parentalBE.getBlockPos();
        }
    }
}

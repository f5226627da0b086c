// Stand-in for FancyTabSections: the ordered entries of a tab section, expanded into item stacks.
package net.mcexpanded.fancytabsections.creativetab;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class ConglomerateOfItems {
    public final List<Entry> conglomerate = new ArrayList<>();

    public interface Entry {
        List<ItemStack> add(HolderLookup.Provider registries);
    }

    @FunctionalInterface
    public interface RegistryDependentEntry extends Entry {
    }

    public record ItemEntry(Supplier<? extends ItemLike> item) implements Entry {
        @Override
        public List<ItemStack> add(HolderLookup.Provider registries) {
            return List.of(new ItemStack(item.get()));
        }
    }

    public void add(Supplier<? extends ItemLike> item) {
        conglomerate.add(new ItemEntry(item));
    }

    public List<ItemStack> collect(HolderLookup.Provider registries) {
        List<ItemStack> out = new ArrayList<>();
        for (Entry entry : conglomerate) {
            out.addAll(entry.add(registries));
        }
        return out;
    }
}

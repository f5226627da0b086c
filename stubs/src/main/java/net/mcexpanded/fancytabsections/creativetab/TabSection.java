// Stand-in for FancyTabSections: a titled section of a creative tab holding a list of item entries.
package net.mcexpanded.fancytabsections.creativetab;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public class TabSection {
    private final ResourceLocation id;
    private final ConglomerateOfItems items = new ConglomerateOfItems();
    private Component title;

    public TabSection(ResourceLocation id) {
        this.id = id;
        this.title = Component.literal(id.toString());
    }

    public ResourceLocation id() {
        return id;
    }

    public ConglomerateOfItems items() {
        return items;
    }

    public Component getTitle() {
        return title;
    }

    public void setTitle(Component title) {
        this.title = title;
    }

    public void add(Supplier<? extends ItemLike> item) {
        items.add(item);
    }
}

// Stand-in for Dashpanels: a registered kind of panel module: its factory and item.
package moth.boxxed.panels.api.module;

import net.minecraft.world.item.Item;

public class ModuleType<T extends Module> {
    @FunctionalInterface
    public interface Factory<T extends Module> {
        T create(int x, int y);
    }

    private final Factory<T> factory;
    private final Item item;

    public ModuleType(Factory<T> factory, Item item) {
        this.factory = factory;
        this.item = item;
    }

    public T create(int x, int y) {
        return factory.create(x, y);
    }

    public Item getItem() {
        return item;
    }
}

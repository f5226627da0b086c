// Stand-in for Dashpanels: a page of the in-game panel wiki, made of paragraphs.
package moth.boxxed.panels.api.wiki;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class WikiPage {
    private final Supplier<? extends ItemLike> item;
    private final List<String> paragraphs = new ArrayList<>();
    private final List<String> keys = new ArrayList<>();
    private WikiCategory category;

    public WikiPage(Supplier<? extends ItemLike> item) {
        this.item = item;
    }

    public WikiPage category(WikiCategory category) {
        this.category = category;
        return this;
    }

    public WikiCategory getCategory() {
        return category;
    }

    public ItemLike getItem() {
        return item.get();
    }

    public WikiPage addParagraph(String text, String key) {
        paragraphs.add(text);
        keys.add(key);
        return this;
    }

    public int getParagraphCount() {
        return paragraphs.size();
    }

    public Component getParagraph(int index) {
        return Component.literal(paragraphs.get(index));
    }
}

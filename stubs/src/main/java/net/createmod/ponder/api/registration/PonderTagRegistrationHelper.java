// Stand-in for Ponder: registers Ponder tags and their members.
package net.createmod.ponder.api.registration;

import net.minecraft.world.level.ItemLike;

public interface PonderTagRegistrationHelper<T> {
    TagBuilder registerTag(T tag);

    TagAdder<T> addToTag(T tag);

    interface TagBuilder {
        TagBuilder title(String title);
        TagBuilder description(String description);
        TagBuilder addToIndex();
        TagBuilder item(ItemLike item, boolean useAsIcon, boolean useAsMainItem);
        void register();
    }

    interface TagAdder<T> {
        TagAdder<T> add(T component);
    }
}

// Stand-in for Minecraft: what hovering over a piece of text shows (kept as data).
package net.minecraft.network.chat;

import net.minecraft.world.item.ItemStack;

import java.util.Objects;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) { this.action = action; this.value = value; }

    public Action<?> getAction() { return action; }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> a) { return action == a ? (T) value : null; }

    @Override public boolean equals(Object o) { return this == o || o instanceof HoverEvent h && action == h.action && Objects.equals(value, h.value); }
    @Override public int hashCode() { return Objects.hash(action, value); }
    @Override public String toString() { return "HoverEvent{action=" + action + ", value='" + value + "'}"; }

    public static class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text", true);
        public static final Action<ItemStackInfo> SHOW_ITEM = new Action<>("show_item", true);
        public static final Action<EntityTooltipInfo> SHOW_ENTITY = new Action<>("show_entity", true);

        private final String name;
        private final boolean allowFromServer;

        public Action(String name, boolean allowFromServer) { this.name = name; this.allowFromServer = allowFromServer; }

        public boolean isAllowedFromServer() { return allowFromServer; }
        public String getSerializedName() { return name; }
        @Override public String toString() { return "<action " + name + ">"; }
    }

    public static class ItemStackInfo {
        private final ItemStack stack;
        public ItemStackInfo(ItemStack stack) { this.stack = stack.copy(); }
        public ItemStack getItemStack() { return stack; }
    }

    /**
     * Keeps only an id and a name; Minecraft's version also records the entity type.
     */
    public static class EntityTooltipInfo {
        public final java.util.UUID id;
        public final Component name;
        public EntityTooltipInfo(java.util.UUID id, Component name) { this.id = id; this.name = name; }
    }
}

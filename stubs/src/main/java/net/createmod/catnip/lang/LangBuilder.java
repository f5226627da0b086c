// Stand-in for Catnip: builds a text component piece by piece.
package net.createmod.catnip.lang;

import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class LangBuilder {
    protected final String namespace;
    protected MutableComponent component;

    public LangBuilder(String namespace) { this.namespace = namespace; }

    public LangBuilder translate(String langKey, Object... args) {
        return add(Component.translatable(namespace + "." + langKey, args));
    }

    public LangBuilder text(String literalText) { return add(Component.literal(literalText)); }

    public LangBuilder add(LangBuilder otherBuilder) { return add(otherBuilder.component()); }

    public LangBuilder add(Component customComponent) {
        if (component == null) component = Component.empty();
        component.append(customComponent);
        return this;
    }

    public LangBuilder style(ChatFormatting format) {
        if (component == null) component = Component.empty();
        component = component.withStyle(format);
        return this;
    }

    /**
     * Gives an empty component when nothing was added, where Catnip throws IllegalStateException.
     */
    public MutableComponent component() {
        return component == null ? Component.empty() : component;
    }

    public String string() { return component().getString(); }

    public void forGoggles(List<? super MutableComponent> tooltip) { forGoggles(tooltip, 0); }

    /**
     * Indents by a fixed 4+indents spaces; Catnip sizes the spaces by font width.
     */
    public void forGoggles(List<? super MutableComponent> tooltip, int indents) {
        tooltip.add(Component.literal(" ".repeat(4 + indents)).append(component()));
    }
}

// Stand-in for Minecraft: a component that can be styled and appended to.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.util.FormattedCharSequence;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings;
    private Style style;

    MutableComponent(ComponentContents contents, List<Component> siblings, Style style) {
        this.contents = contents;
        this.siblings = siblings;
        this.style = style;
    }

    public static MutableComponent create(ComponentContents contents) { return new MutableComponent(contents, new ArrayList<>(), Style.EMPTY); }

    public ComponentContents getContents() { return contents; }
    public List<Component> getSiblings() { return siblings; }
    public Style getStyle() { return style; }

    public MutableComponent setStyle(Style style) { this.style = style; return this; }
    public final MutableComponent append(String text) { return text.isEmpty() ? this : append(Component.literal(text)); }
    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
    public MutableComponent withStyle(UnaryOperator<Style> f) { setStyle(f.apply(style)); return this; }
    public MutableComponent withStyle(Style s) { setStyle(s.applyTo(style)); return this; }
    public MutableComponent withStyle(ChatFormatting... formats) { setStyle(style.applyFormats(formats)); return this; }
    public MutableComponent withStyle(ChatFormatting format) { setStyle(style.applyFormat(format)); return this; }
    public MutableComponent withColor(int rgb) { setStyle(style.withColor(rgb)); return this; }

    /**
     * Builds a new sequence on every call from a plain visit, with no bidirectional reordering.
     * Minecraft's MutableComponent gets it from Language.getInstance().getVisualOrder and caches
     * it until the language changes.
     */
    public FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> parts = new ArrayList<>();
        visit((s, text) -> { parts.add(FormattedCharSequence.forward(text, s)); return Optional.empty(); }, Style.EMPTY);
        return FormattedCharSequence.composite(parts);
    }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent m && contents.equals(m.contents) && style.equals(m.style) && siblings.equals(m.siblings);
    }
    @Override public int hashCode() { return Objects.hash(contents, style, siblings); }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder(contents.toString());
        if (!style.isEmpty()) sb.append(", style=").append(style);
        if (!siblings.isEmpty()) sb.append(", siblings=").append(siblings);
        return sb.toString();
    }
}

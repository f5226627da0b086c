// Stand-in for Minecraft: a text component (literal or translatable) with style and appended siblings.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import com.mojang.serialization.Codec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.FormattedCharSequence;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public interface Component extends Message, FormattedText {
    Codec<Component> CODEC = ComponentSerialization.CODEC;
    StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = ComponentSerialization.STREAM_CODEC;

    Style getStyle();
    ComponentContents getContents();
    List<Component> getSiblings();

    @Override
    default String getString() { return FormattedText.super.getString(); }

    default String getString(int maxLength) {
        String s = getString();
        return s.length() <= maxLength ? s : s.substring(0, maxLength);
    }

    default MutableComponent plainCopy() { return MutableComponent.create(getContents()); }

    default MutableComponent copy() {
        return new MutableComponent(getContents(), new ArrayList<>(getSiblings()), getStyle());
    }

    FormattedCharSequence getVisualOrderText();

    @Override
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> r = getContents().visit(consumer, style);
        if (r.isPresent()) return r;
        for (Component c : getSiblings()) {
            Optional<T> s = c.visit(consumer, style);
            if (s.isPresent()) return s;
        }
        return Optional.empty();
    }

    @Override
    default <T> Optional<T> visit(ContentConsumer<T> consumer) {
        Optional<T> r = getContents().visit(consumer);
        if (r.isPresent()) return r;
        for (Component c : getSiblings()) {
            Optional<T> s = c.visit(consumer);
            if (s.isPresent()) return s;
        }
        return Optional.empty();
    }

    default List<Component> toFlatList() { return toFlatList(Style.EMPTY); }

    default List<Component> toFlatList(Style style) {
        List<Component> out = new ArrayList<>();
        visit((s, text) -> { if (!text.isEmpty()) out.add(literal(text).withStyle(s)); return Optional.empty(); }, style);
        return out;
    }

    default boolean contains(Component other) {
        if (equals(other)) return true;
        List<Component> mine = toFlatList(), theirs = other.toFlatList(getStyle());
        return java.util.Collections.indexOfSubList(mine, theirs) != -1;
    }

    static Component nullToEmpty(String text) { return text != null ? literal(text) : CommonComponents.EMPTY; }
    static MutableComponent literal(String text) { return MutableComponent.create(PlainTextContents.create(text)); }
    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, TranslatableContents.NO_ARGS)); }
    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }
    /**
     * Passes the arguments on unchanged in this stub, whereas Minecraft first turns each argument
     * that is neither a component nor an allowed primitive into a string.
     */
    static MutableComponent translatableEscape(String key, Object... args) { return translatable(key, args); }
    static MutableComponent translatableWithFallback(String key, String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, TranslatableContents.NO_ARGS));
    }
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }
    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }
    static MutableComponent keybind(String name) { return MutableComponent.create(new KeybindContents(name)); }
    static Component translationArg(Message message) { return message instanceof Component c ? c : literal(message.getString()); }
    static Object translationArg(Object o) { return o instanceof Message m ? translationArg(m) : o; }
}

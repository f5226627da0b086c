// Stand-in for Minecraft: codecs for components (text, translation key with string args, and style basics).
package net.minecraft.network.chat;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ComponentSerialization {
    private ComponentSerialization() {}

    /**
     * Handles only text, translate with fallback and with, keybind, color, the five style flags
     * and extra; Minecraft's codec also covers other contents and style fields such as click and
     * hover events, insertion and font.
     */
    public static final Codec<Component> CODEC = Codec.recursive("Component", self -> new Codec<Component>() {
        public <T> DataResult<T> encode(Component c, DynamicOps<T> ops, T prefix) {
            if (c.getContents() instanceof PlainTextContents p && c.getSiblings().isEmpty() && c.getStyle().isEmpty()) {
                return DataResult.success(ops.createString(p.text()));
            }
            Map<String, T> map = new LinkedHashMap<>();
            ComponentContents contents = c.getContents();
            if (contents instanceof PlainTextContents p) map.put("text", ops.createString(p.text()));
            else if (contents instanceof TranslatableContents t) {
                map.put("translate", ops.createString(t.getKey()));
                if (t.getFallback() != null) map.put("fallback", ops.createString(t.getFallback()));
                if (t.getArgs().length > 0) {
                    List<T> args = new ArrayList<>();
                    // Every non-component argument is written as a string here, while Minecraft
                    // keeps numbers and booleans as primitives.
                    for (Object a : t.getArgs()) {
                        if (a instanceof Component ac) args.add(self.encodeStart(ops, ac).getOrThrow());
                        else args.add(ops.createString(String.valueOf(a)));
                    }
                    map.put("with", ops.createList(args.stream()));
                }
            } else if (contents instanceof KeybindContents k) map.put("keybind", ops.createString(k.name()));
            else map.put("text", ops.createString(c.getString()));
            Style s = c.getStyle();
            if (s.getColor() != null) map.put("color", ops.createString(s.getColor().serialize()));
            // Only true flags are written, so an explicit false comes back unset, unlike
            // Minecraft's codec.
            if (s.isBold()) map.put("bold", ops.createBoolean(true));
            if (s.isItalic()) map.put("italic", ops.createBoolean(true));
            if (s.isUnderlined()) map.put("underlined", ops.createBoolean(true));
            if (s.isStrikethrough()) map.put("strikethrough", ops.createBoolean(true));
            if (s.isObfuscated()) map.put("obfuscated", ops.createBoolean(true));
            if (!c.getSiblings().isEmpty()) {
                List<T> extra = new ArrayList<>();
                for (Component sib : c.getSiblings()) extra.add(self.encodeStart(ops, sib).getOrThrow());
                map.put("extra", ops.createList(extra.stream()));
            }
            return DataResult.success(ops.createMap(map));
        }

        public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
            Optional<String> plain = ops.getStringValue(input).result();
            if (plain.isPresent()) return DataResult.success(Pair.of(Component.literal(plain.get()), input));
            Optional<List<T>> list = ops.getList(input).result();
            if (list.isPresent()) {
                // Each element becomes a sibling of an empty component, whereas Minecraft makes
                // the first element the parent of the rest, which then inherit its style.
                MutableComponent out = Component.empty();
                for (T t : list.get()) {
                    DataResult<Component> r = self.parse(ops, t);
                    if (r.isError()) return DataResult.error(() -> r.error().get().message());
                    out.append(r.getOrThrow());
                }
                return DataResult.success(Pair.of(out, input));
            }
            return ops.getMapEntries(input).flatMap(map -> {
                MutableComponent c;
                if (map.containsKey("translate")) {
                    String key = ops.getStringValue(map.get("translate")).result().orElse("");
                    String fallback = map.containsKey("fallback") ? ops.getStringValue(map.get("fallback")).result().orElse(null) : null;
                    List<Object> args = new ArrayList<>();
                    if (map.containsKey("with")) {
                        for (T a : ops.getList(map.get("with")).result().orElse(List.of())) {
                            args.add(self.parse(ops, a).result().map(x -> (Object) x).orElse(""));
                        }
                    }
                    c = MutableComponent.create(new TranslatableContents(key, fallback, args.toArray()));
                } else if (map.containsKey("keybind")) {
                    c = Component.keybind(ops.getStringValue(map.get("keybind")).result().orElse(""));
                } else {
                    c = Component.literal(map.containsKey("text") ? ops.getStringValue(map.get("text")).result().orElse("") : "");
                }
                Style style = Style.EMPTY;
                if (map.containsKey("color")) {
                    Optional<TextColor> color = ops.getStringValue(map.get("color")).flatMap(TextColor::parseColor).result();
                    if (color.isPresent()) style = style.withColor(color.get());
                }
                if (flag(ops, map, "bold")) style = style.withBold(true);
                if (flag(ops, map, "italic")) style = style.withItalic(true);
                if (flag(ops, map, "underlined")) style = style.withUnderlined(true);
                if (flag(ops, map, "strikethrough")) style = style.withStrikethrough(true);
                if (flag(ops, map, "obfuscated")) style = style.withObfuscated(true);
                c.setStyle(style);
                if (map.containsKey("extra")) {
                    for (T e : ops.getList(map.get("extra")).result().orElse(List.of())) {
                        self.parse(ops, e).result().ifPresent(c::append);
                    }
                }
                return DataResult.success(Pair.of((Component) c, input));
            });
        }
    });

    private static <T> boolean flag(DynamicOps<T> ops, Map<String, T> map, String key) {
        return map.containsKey(key) && ops.getBooleanValue(map.get(key)).result().orElse(false);
    }

    /**
     * Same codec as CODEC in this stub; Minecraft's flat codec stores the component as JSON text
     * in one string.
     */
    public static final Codec<Component> FLAT_CODEC = CODEC;
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = ByteBufCodecs.fromCodecWithRegistries(CODEC);
    public static final StreamCodec<RegistryFriendlyByteBuf, Optional<Component>> OPTIONAL_STREAM_CODEC = ByteBufCodecs.optional(STREAM_CODEC);
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = ByteBufCodecs.fromCodecWithRegistriesTrusted(CODEC);
    public static final StreamCodec<ByteBuf, Component> TRUSTED_CONTEXT_FREE_STREAM_CODEC = ByteBufCodecs.fromCodecTrusted(CODEC);
}

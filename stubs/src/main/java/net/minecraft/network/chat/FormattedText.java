// Stand-in for Minecraft: text made of styled pieces that can be visited.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

public interface FormattedText {
    Optional<Object> STOP_ITERATION = Optional.of(net.minecraft.util.Unit.INSTANCE);
    FormattedText EMPTY = new FormattedText() {
        public <T> Optional<T> visit(ContentConsumer<T> consumer) { return Optional.empty(); }
        public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) { return Optional.empty(); }
    };

    <T> Optional<T> visit(ContentConsumer<T> consumer);
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    default String getString() {
        StringBuilder sb = new StringBuilder();
        visit(s -> { sb.append(s); return Optional.empty(); });
        return sb.toString();
    }

    static FormattedText of(String text) {
        return new FormattedText() {
            public <T> Optional<T> visit(ContentConsumer<T> consumer) { return consumer.accept(text); }
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) { return consumer.accept(style, text); }
        };
    }

    static FormattedText of(String text, Style own) {
        return new FormattedText() {
            public <T> Optional<T> visit(ContentConsumer<T> consumer) { return consumer.accept(text); }
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) { return consumer.accept(own.applyTo(style), text); }
        };
    }

    static FormattedText composite(FormattedText... parts) { return composite(List.of(parts)); }

    static FormattedText composite(List<? extends FormattedText> parts) {
        return new FormattedText() {
            public <T> Optional<T> visit(ContentConsumer<T> consumer) {
                for (FormattedText p : parts) { Optional<T> r = p.visit(consumer); if (r.isPresent()) return r; }
                return Optional.empty();
            }
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
                for (FormattedText p : parts) { Optional<T> r = p.visit(consumer, style); if (r.isPresent()) return r; }
                return Optional.empty();
            }
        };
    }

    interface ContentConsumer<T> { Optional<T> accept(String text); }
    interface StyledContentConsumer<T> { Optional<T> accept(Style style, String text); }
}

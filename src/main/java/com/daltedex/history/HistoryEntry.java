/*
 * A saved history entry made of a positive id, board settings and a non-negative creation time,
 * encoded by CODEC under the fields id, settings and created_at. The compact constructor validates
 * and replaces the settings, so decoding bad data throws instead of producing an entry. The
 * accessors read through the normalized settings, and canonicalPath derives one path from them.
 */
package com.daltedex.history;

import com.daltedex.data.BoardSettings;
import com.daltedex.data.FrequencyAlias;
import com.daltedex.network.FrequencyExpression;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Objects;

public record HistoryEntry(long id, BoardSettings settings, long createdAt) {
    public static final Codec<HistoryEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.LONG.fieldOf("id").forGetter(HistoryEntry::id),
            BoardSettings.CODEC.fieldOf("settings").forGetter(HistoryEntry::settings),
            Codec.LONG.fieldOf("created_at").forGetter(HistoryEntry::createdAt)
    ).apply(instance, HistoryEntry::new));

    public HistoryEntry {
        if (id <= 0) throw new IllegalArgumentException("History entry ids must be positive");
        BoardSettings.Validation validation = BoardSettings
                .validate(Objects.requireNonNull(settings, "settings"));
        // An entry must have at least one active path, which gives canonicalPath a fallback when
        // the frequency is empty.
        if (!validation.valid() || validation.settings().activePaths().isEmpty()) {
            throw new IllegalArgumentException("Invalid history settings: " + validation.error());
        }
        if (createdAt < 0) throw new IllegalArgumentException("History timestamps must not be negative");
        // The validated settings replace the given ones, so every accessor sees the normalized
        // form.
        settings = validation.settings();
    }

    public String primaryFrequency() {
        return settings.frequency();
    }

    public boolean crossLayer() {
        return settings.crossLayer();
    }

    public List<FrequencyAlias> aliases() {
        return settings.aliases();
    }

    /**
     * Uses the primary frequency, or the first active path when the frequency is empty, and
     * reduces it with FrequencyExpression.positivePath. For example, a frequency of "" with active
     * paths ["x"] yields positivePath("x"). If the reduced path is empty, this throws.
     */
    public String canonicalPath() {
        String expression = primaryFrequency();
        if (expression.isEmpty()) {
            List<String> activePaths = settings.activePaths();
            if (!activePaths.isEmpty()) expression = activePaths.getFirst();
        }
        String positivePath = FrequencyExpression.positivePath(expression);
        if (positivePath.isEmpty()) {
            throw new IllegalStateException("History entry has no active path: " + id);
        }
        return positivePath;
    }
}

/*
 * Holds one frequency alias with its enabled flag; every construction, including codec decoding,
 * passes the value through FrequencyExpression.normalize.
 */
package com.daltedex.data;

import com.daltedex.network.FrequencyExpression;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

public record FrequencyAlias(String value, boolean enabled) {
    /**
     * Missing fields decode as an empty value and false; a value longer than 128 characters fails.
     */
    public static final Codec<FrequencyAlias> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.string(0, 128).optionalFieldOf("value", "").forGetter(FrequencyAlias::value),
            Codec.BOOL.optionalFieldOf("enabled", false).forGetter(FrequencyAlias::enabled)
    ).apply(instance, FrequencyAlias::new));

    /**
     * Lists hold at most five aliases and become unmodifiable copies both when decoded and when
     * encoded.
     */
    public static final Codec<List<FrequencyAlias>> LIST_CODEC = CODEC.listOf(0, 5).xmap(List::copyOf, List::copyOf);

    public FrequencyAlias {
        value = FrequencyExpression.normalize(value);
    }
}

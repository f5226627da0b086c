/*
 * Routing settings of a board: a primary frequency, aliases, a cross-layer flag and an OR or AND
 * match mode, with a codec for serialization. The constructor only normalizes values, while
 * validate applies the stricter rules and returns either a normalized settings value or an error
 * key. activePaths lists the paths in use, and paddedAliases gives an alias list filled to
 * MAX_ALIASES with blank disabled entries.
 */
package com.daltedex.data;

import com.daltedex.network.FrequencyExpression;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public record BoardSettings(
        String frequency,
        boolean crossLayer,
        List<FrequencyAlias> aliases,
        FrequencyMatchMode matchMode
) {
    public static final int MAX_ALIASES = 5;

    public static final BoardSettings EMPTY = new BoardSettings(
            "", false, List.of(), FrequencyMatchMode.OR
    );

    /**
     * Every field is optional and falls back to the same value as in EMPTY; the frequency string
     * is limited to 128 characters when decoded.
     */
    public static final Codec<BoardSettings> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.string(0, 128)
                    .optionalFieldOf("frequency", "")
                    .forGetter(BoardSettings::frequency),
            Codec.BOOL.optionalFieldOf("cross_layer", false)
                    .forGetter(BoardSettings::crossLayer),
            FrequencyAlias.LIST_CODEC.optionalFieldOf("aliases", List.of())
                    .forGetter(BoardSettings::aliases),
            FrequencyMatchMode.CODEC.optionalFieldOf("match_mode", FrequencyMatchMode.OR)
                    .forGetter(BoardSettings::matchMode)
    ).apply(inst, BoardSettings::new));

    /**
     * Null aliases and match mode become an empty list and OR; the list is copied, so later
     * changes to the caller's list do not reach the record.
     */
    public BoardSettings {
        frequency = FrequencyExpression.normalize(frequency);
        aliases = List.copyOf(aliases == null ? List.of() : aliases);
        matchMode = matchMode == null ? FrequencyMatchMode.OR : matchMode;
    }

    public BoardSettings(String frequency, boolean crossLayer, List<FrequencyAlias> aliases) {
        this(frequency, crossLayer, aliases, FrequencyMatchMode.OR);
    }

    /**
     * Defaults the match mode to OR.
     */
    public static Validation validate(String frequency, boolean crossLayer, List<FrequencyAlias> aliases) {
        return validate(frequency, crossLayer, aliases, FrequencyMatchMode.OR);
    }

    public static Validation validate(
            String frequency,
            boolean crossLayer,
            List<FrequencyAlias> aliases,
            FrequencyMatchMode matchMode
    ) {
        // Checks run in a fixed order and the first failure is returned: the primary, then the
        // alias count, then each alias in turn.
        FrequencyExpression.Validation primary = FrequencyExpression.validate(frequency);
        if (!primary.valid())
            return Validation.invalid(primary.error());

        List<FrequencyAlias> input = aliases == null ? List.of() : aliases;
        // Counted before blank entries are dropped, so five padded slots pass but six entries fail
        // even when all are blank.
        if (input.size() > MAX_ALIASES)
            return Validation.invalid("too_many_aliases");

        // Holds the primary and every alias kept so far, so an alias equal to the primary or to an
        // earlier alias is a duplicate; an empty primary is left out and cannot clash.
        Set<String> paths = new LinkedHashSet<>();
        if (!primary.normalized().isEmpty())
            paths.add(primary.normalized());

        List<FrequencyAlias> normalized = new ArrayList<>(input.size());
        for (FrequencyAlias alias : input) {
            if (alias == null)
                return Validation.invalid("invalid_alias");

            FrequencyExpression.Validation validation = FrequencyExpression.validate(alias.value());
            if (!validation.valid())
                return Validation.invalid(validation.error());

            String value = validation.normalized();
            // Blank disabled aliases are dropped, so the padded slots from paddedAliases do not
            // survive validation; a blank enabled alias is an error.
            if (value.isEmpty()) {
                if (alias.enabled())
                    return Validation.invalid("empty_enabled_alias");
                continue;
            }
            if (!paths.add(value))
                return Validation.invalid("duplicate_alias");

            normalized.add(new FrequencyAlias(value, alias.enabled()));
        }

        return Validation.valid(
                new BoardSettings(primary.normalized(), crossLayer, normalized, matchMode)
        );
    }

    /**
     * Revalidates an existing value; null gives the missing_settings error instead of an
     * exception.
     */
    public static Validation validate(BoardSettings settings) {
        if (settings == null)
            return Validation.invalid("missing_settings");

        return validate(settings.frequency, settings.crossLayer, settings.aliases, settings.matchMode);
    }

    /**
     * Primary first, then enabled non-blank aliases in order; frequency "a" with aliases ("b",
     * enabled) and ("c", disabled) gives ["a", "b"].
     */
    public List<String> activePaths() {
        List<String> result = new ArrayList<>(6);
        if (!frequency.isEmpty())
            result.add(frequency);

        for (FrequencyAlias alias : aliases) {
            if (alias.enabled() && !alias.value().isEmpty())
                result.add(alias.value());
        }
        return List.copyOf(result);
    }

    /**
     * Pads with disabled blank aliases up to MAX_ALIASES; a longer list is returned whole.
     */
    public List<FrequencyAlias> paddedAliases() {
        List<FrequencyAlias> result = new ArrayList<>(aliases);
        while (result.size() < MAX_ALIASES)
            result.add(new FrequencyAlias("", false));
        return List.copyOf(result);
    }

    /**
     * Invalid results carry EMPTY and an error key, and valid ones an empty error, so settings is
     * never null.
     */
    public record Validation(boolean valid, BoardSettings settings, String error) {
        private static Validation valid(BoardSettings settings) {
            return new Validation(true, settings, "");
        }

        private static Validation invalid(String error) {
            return new Validation(false, EMPTY, error);
        }
    }
}

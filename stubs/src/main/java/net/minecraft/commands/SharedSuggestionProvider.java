// Stand-in for Minecraft: helpers that offer command completions.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.resources.ResourceLocation;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    Collection<String> getOnlinePlayerNames();

    default Collection<String> getAllTeams() { return java.util.List.of(); }

    static boolean matchesSubStr(String input, String candidate) {
        for (int i = 0; !candidate.startsWith(input, i); i++) {
            i = candidate.indexOf('_', i);
            if (i < 0) return false;
        }
        return true;
    }

    static CompletableFuture<Suggestions> suggest(Iterable<String> values, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String v : values) if (matchesSubStr(remaining, v.toLowerCase(Locale.ROOT))) builder.suggest(v);
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> values, SuggestionsBuilder builder) {
        return suggest((Iterable<String>) values::iterator, builder);
    }

    static CompletableFuture<Suggestions> suggest(String[] values, SuggestionsBuilder builder) { return suggest(java.util.Arrays.asList(values), builder); }

    static CompletableFuture<Suggestions> suggestResource(Iterable<ResourceLocation> values, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (ResourceLocation id : values) {
            String s = id.toString();
            // Matches bare paths in every namespace; Minecraft matches bare paths only in its
            // default namespace and, once a colon is typed, only full ids.
            if (matchesSubStr(remaining, s) || matchesSubStr(remaining, id.getPath())) builder.suggest(s);
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggestResource(Stream<ResourceLocation> values, SuggestionsBuilder builder) {
        return suggestResource((Iterable<ResourceLocation>) values::iterator, builder);
    }
}

// Stand-in for Minecraft: a player-name argument resolving to the profiles of known players.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
    public static final SimpleCommandExceptionType ERROR_UNKNOWN_PLAYER = new SimpleCommandExceptionType(Component.translatable("argument.player.unknown"));

    public static GameProfileArgument gameProfile() { return new GameProfileArgument(); }

    public static Collection<GameProfile> getGameProfiles(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, Result.class).getNames(context.getSource());
    }

    public Result parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        // Only these bare selectors are recognised, without bracket arguments, and @p gives the
        // source's own player, not the nearest one as in Minecraft.
        if (text.equals("@a") || text.equals("@s") || text.equals("@p")) {
            return source -> {
                List<GameProfile> out = new ArrayList<>();
                if (text.equals("@a")) {
                    for (ServerPlayer p : source.getServer().getPlayerList().getPlayers()) out.add(p.getGameProfile());
                } else {
                    out.add(source.getPlayerOrException().getGameProfile());
                }
                if (out.isEmpty()) throw ERROR_UNKNOWN_PLAYER.create();
                return out;
            };
        }
        return source -> {
            var cache = source.getServer().getProfileCache();
            var profile = cache == null ? java.util.Optional.<GameProfile>empty() : cache.get(text);
            // Minecraft resolves names from the profile cache alone, without this online-player
            // fallback.
            if (profile.isEmpty()) {
                ServerPlayer online = source.getServer().getPlayerList().getPlayerByName(text);
                if (online != null) return List.of(online.getGameProfile());
                throw ERROR_UNKNOWN_PLAYER.create();
            }
            return List.of(profile.get());
        };
    }

    @FunctionalInterface
    public interface Result {
        Collection<GameProfile> getNames(CommandSourceStack source) throws CommandSyntaxException;
    }
}

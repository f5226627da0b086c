// Stand-in for Minecraft: the server's command dispatcher and the builder shortcuts.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;

public class Commands {
    public static final int LEVEL_ALL = 0;
    public static final int LEVEL_MODERATORS = 1;
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_ADMINS = 3;
    public static final int LEVEL_OWNERS = 4;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Selection and context are ignored and no commands are registered; Minecraft registers its
     * built-in commands here.
     */
    public Commands(CommandSelection selection, CommandBuildContext context) {}

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs a command line (a leading slash is dropped); errors go to the source as failures. Returns the result or 0. */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        return performCommand(dispatcher.parse(command.startsWith("/") ? command.substring(1) : command, source), command);
    }

    public int performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            return dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            source.sendFailure(Component.translatable("command.failed"));
            return 0;
        }
    }

    public enum CommandSelection {
        ALL(true, true), DEDICATED(false, true), INTEGRATED(true, false);

        private final boolean includeIntegrated;
        private final boolean includeDedicated;

        CommandSelection(boolean integrated, boolean dedicated) { this.includeIntegrated = integrated; this.includeDedicated = dedicated; }
    }
}

/*
 * Registers two command trees for remote quotas and handles them. The "afn longsignal" tree sets
 * or deletes per-player quotas, changes the server-wide default, wipes every owner's devices and
 * overrides, and lists the caller's own devices. The "daltedex remote quota" tree gets, sets or
 * clears overrides by profile or by raw UUID. Handlers resolve the profiles or the UUID, skip null
 * or all-zero owner ids, and pass the work to the shared helpers show, set and clear, which read
 * and write the server's AFNRemoteQuotaData. The two bulk actions run in two steps: the first call
 * records a pending confirmation for the sender, and the "confirm" call consumes it, succeeding
 * only if the same action text arrives within the tick window.
 */
package com.daltedex.remote;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class AFNRemoteQuotaCommands {
    /**
     * Treated as no owner: validOwner filters it out, so these commands never pass it into
     * AFNRemoteQuotaData methods that reject it with an exception.
     */
    private static final UUID NIL_UUID = new UUID(0L, 0L);
    /**
     * Measured in overworld game ticks, so 600 ticks is 30 seconds at Minecraft's standard 20
     * ticks per second.
     */
    private static final long CONFIRMATION_TICKS = 600L;
    /**
     * Pending confirmations are keyed first by server, then by sender key. Being a WeakHashMap, an
     * entry for a server can vanish once that server object is otherwise unreachable. WeakHashMap
     * is not thread-safe, so every access synchronizes on this map.
     */
    private static final Map<MinecraftServer, Map<String, PendingConfirmation>> CONFIRMATIONS =
        new WeakHashMap<>();

    /**
     * action is the exact text the confirm call must repeat, such as "allset:64", and expiresAt is
     * the last accepted tick, inclusive. For example, a request at tick 1000 gives expiresAt 1600,
     * so a confirm at 1600 passes and one at 1601 fails.
     */
    record PendingConfirmation(String action, long expiresAt) {
        boolean matches(String candidate, long tick) {
            return action.equals(candidate) && tick <= expiresAt;
        }
    }

    private AFNRemoteQuotaCommands() {
    }

    /**
     * Event hook that forwards the event's dispatcher, so register can also be called directly.
     */
    public static void onRegisterCommands(final RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * The set and del literals need permission level 3, while allset and alldel need level 4. find
     * has no requirement at any level, so any source may run it. The daltedex root requires level
     * 3, and every subcommand under it inherits that. Quota arguments are parsed within 0..4096,
     * the same range AFNRemoteQuotaData validates, so command input never trips its range check.
     */
    static void register(final CommandDispatcher<CommandSourceStack> dispatcher) {
        // For "allset <quota> confirm", the quota is parsed again on the confirm call, so typing a
        // different number than in the request makes the confirmation fail.
        dispatcher.register(Commands.literal("afn")
            .then(Commands.literal("longsignal")
                .then(Commands.literal("set").requires(source -> source.hasPermission(3))
                    .then(Commands.argument("username", GameProfileArgument.gameProfile())
                        .then(Commands.argument("quota", IntegerArgumentType.integer(0, 4096))
                            .executes(AFNRemoteQuotaCommands::setNamedProfiles))))
                .then(Commands.literal("del").requires(source -> source.hasPermission(3))
                    .then(Commands.argument("username", GameProfileArgument.gameProfile())
                        .executes(AFNRemoteQuotaCommands::deleteProfiles)))
                .then(Commands.literal("allset").requires(source -> source.hasPermission(4))
                    .then(Commands.argument("quota", IntegerArgumentType.integer(0, 4096))
                        .executes(AFNRemoteQuotaCommands::requestAllSet)
                        .then(Commands.literal("confirm")
                            .executes(AFNRemoteQuotaCommands::confirmAllSet))))
                .then(Commands.literal("alldel").requires(source -> source.hasPermission(4))
                    .executes(AFNRemoteQuotaCommands::requestAllDelete)
                    .then(Commands.literal("confirm")
                        .executes(AFNRemoteQuotaCommands::confirmAllDelete)))
                .then(Commands.literal("find")
                    .executes(AFNRemoteQuotaCommands::findSelf))));

        dispatcher.register(Commands.literal("daltedex")
            .requires(source -> source.hasPermission(3))
            .then(Commands.literal("remote")
                .then(Commands.literal("quota")
                    .then(Commands.literal("get")
                        .then(Commands.argument("targets", GameProfileArgument.gameProfile())
                            .executes(AFNRemoteQuotaCommands::getProfiles))
                        .then(Commands.literal("uuid")
                            .then(Commands.argument("owner", UuidArgument.uuid())
                                .executes(AFNRemoteQuotaCommands::getUuid))))
                    .then(Commands.literal("set")
                        .then(Commands.argument("targets", GameProfileArgument.gameProfile())
                            .then(Commands.argument("quota", IntegerArgumentType.integer(
                                0, 4096))
                            .executes(AFNRemoteQuotaCommands::setProfiles)))
                        .then(Commands.literal("uuid")
                            .then(Commands.argument("owner", UuidArgument.uuid())
                                .then(Commands.argument("quota", IntegerArgumentType.integer(
                                    0, 4096))
                                .executes(AFNRemoteQuotaCommands::setUuid)))))
                    .then(Commands.literal("clear")
                        .then(Commands.argument("targets", GameProfileArgument.gameProfile())
                            .executes(AFNRemoteQuotaCommands::clearProfiles))
                        .then(Commands.literal("uuid")
                            .then(Commands.argument("owner", UuidArgument.uuid())
                                .executes(AFNRemoteQuotaCommands::clearUuid)))))));
    }

    /**
     * Sources with an entity are keyed by the entity's UUID string. Sources with no entity use
     * "console:" plus their text name, so two entity-less sources with the same name share one
     * pending slot.
     */
    private static String confirmationKey(final CommandSourceStack source) {
        return source.getEntity() == null
            ? "console:" + source.getTextName() : source.getEntity().getUUID().toString();
    }

    /**
     * Overworld game time only advances while the server ticks, so the confirmation window counts
     * game time rather than wall-clock time.
     */
    private static long now(final CommandSourceStack source) {
        return source.getServer().overworld().getGameTime();
    }

    /**
     * A new request replaces any earlier pending one from the same sender, whatever its action,
     * and restarts the window.
     */
    private static void requestConfirmation(
        final CommandSourceStack source, final String action) {
        synchronized (CONFIRMATIONS) {
            CONFIRMATIONS.computeIfAbsent(source.getServer(), ignored -> new HashMap<>()).put(
                confirmationKey(source),
                new PendingConfirmation(action, now(source) + CONFIRMATION_TICKS));
        }
    }

    /** Removes the sender's pending confirmation and reports whether it matched and was still valid. */
    private static boolean consumeConfirmation(
        final CommandSourceStack source, final String action) {
        // The entry is removed even when it does not match or has expired, so a wrong or late
        // confirm discards the request and the sender must ask again. Empty per-server maps are
        // dropped so idle servers are not kept in the outer map.
        synchronized (CONFIRMATIONS) {
            final Map<String, PendingConfirmation> entries =
                CONFIRMATIONS.get(source.getServer());
            if (entries == null) return false;
            final PendingConfirmation pending = entries.remove(confirmationKey(source));
            if (entries.isEmpty()) CONFIRMATIONS.remove(source.getServer());
            return pending != null && pending.matches(action, now(source));
        }
    }

    /**
     * The quota is embedded in the action text, so a confirmation only applies to the same value.
     * The prompt goes only to the sender and is not broadcast to operators.
     */
    private static int requestAllSet(final CommandContext<CommandSourceStack> context) {
        final CommandSourceStack source = context.getSource();
        final int quota = IntegerArgumentType.getInteger(context, "quota");
        requestConfirmation(source, "allset:" + quota);
        source.sendSuccess(() -> Component.translatable(
            "commands.create_afn.long_signal.confirm.allset", quota), false);
        return 1;
    }

    /**
     * On success only the server default changes, through setServerDefaultQuota, and existing
     * per-owner overrides stay in place. The result is broadcast to operators.
     */
    private static int confirmAllSet(final CommandContext<CommandSourceStack> context) {
        final CommandSourceStack source = context.getSource();
        final int quota = IntegerArgumentType.getInteger(context, "quota");
        if (!consumeConfirmation(source, "allset:" + quota)) {
            source.sendFailure(Component.translatable(
                "commands.create_afn.long_signal.confirm.expired"));
            return 0;
        }
        AFNRemoteQuotaData.get(source.getServer()).setServerDefaultQuota(quota);
        source.sendSuccess(() -> Component.translatable(
            "commands.create_afn.long_signal.allset", quota), true);
        return 1;
    }

    private static int requestAllDelete(final CommandContext<CommandSourceStack> context) {
        final CommandSourceStack source = context.getSource();
        requestConfirmation(source, "alldel");
        source.sendSuccess(() -> Component.translatable(
            "commands.create_afn.long_signal.confirm.alldel"), false);
        return 1;
    }

    /**
     * Owners reported by AFNRemoteWakeService.configuredOwners come first, then owners that have
     * overrides. The LinkedHashSet drops duplicates, so each owner is cleared once, in that order.
     * A -1 from clearOwner stops the loop at once: owners already cleared stay cleared, no
     * override is removed, and the failure message reports the devices removed so far. For
     * example, with configured owners A and B and override owners B and C, the order is A, B, C.
     * If A clears 2 and B clears 1 before C returns -1, the message reports 3.
     */
    private static int confirmAllDelete(final CommandContext<CommandSourceStack> context) {
        final CommandSourceStack source = context.getSource();
        if (!consumeConfirmation(source, "alldel")) {
            source.sendFailure(Component.translatable(
                "commands.create_afn.long_signal.confirm.expired"));
            return 0;
        }
        final AFNRemoteQuotaData data = AFNRemoteQuotaData.get(source.getServer());
        final LinkedHashSet<UUID> owners =
            new LinkedHashSet<>(AFNRemoteWakeService.configuredOwners(source.getServer()));
        owners.addAll(data.ownersSnapshot());
        int devices = 0;
        for (final UUID owner : owners) {
            final int cleared =
                AFNRemoteWakeService.clearOwner(source.getServer(), owner);
            if (cleared == -1) {
                source.sendFailure(Component.translatable(
                    "commands.create_afn.long_signal.alldel.failed", devices));
                return 0;
            }
            devices += cleared;
        }
        final int overrides = data.clearAllOverrides();
        // Effectively-final copies are needed because the message lambda cannot capture the
        // mutated loop variable.
        final int deviceCount = devices;
        final int ownerCount = owners.size();
        source.sendSuccess(() -> Component.translatable(
            "commands.create_afn.long_signal.alldel", ownerCount, deviceCount, overrides), true);
        // The command result is the number of owners, so a successful wipe with no owners still
        // returns 0.
        return ownerCount;
    }

    /**
     * For each valid profile, devices are cleared first, then the override. If clearOwner returns
     * -1, a failure is reported for that name, its override is left in place and the loop moves on
     * to the next profile. Profiles with an invalid id are skipped without any message. The result
     * counts profiles handled fully.
     */
    private static int deleteProfiles(
        final CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        final Collection<GameProfile> profiles =
            GameProfileArgument.getGameProfiles(context, "username");
        int deleted = 0;
        for (final GameProfile profile : profiles) {
            final UUID owner = profile.getId();
            if (!validOwner(owner)) continue;
            final int cleared = AFNRemoteWakeService.clearOwner(
                context.getSource().getServer(), owner);
            if (cleared == -1) {
                context.getSource().sendFailure(Component.translatable(
                    "commands.create_afn.long_signal.del.failed", profile.getName()));
                continue;
            }
            final boolean override = AFNRemoteQuotaData.get(
                context.getSource().getServer()).clearOverride(owner);
            final int removedDevices = cleared;
            context.getSource().sendSuccess(() -> Component.translatable(
                "commands.create_afn.long_signal.del",
                profile.getName(), removedDevices,
                Component.translatable(override
                    ? "commands.create_afn.long_signal.del.override_cleared"
                    : "commands.create_afn.long_signal.del.override_absent")), true);
            deleted++;
        }
        return deleted;
    }

    /**
     * Only player sources can run this command. The result is the number of devices listed, and it
     * is 0 both for non-players and for players with no devices. Messages go only to the sender.
     */
    private static int findSelf(final CommandContext<CommandSourceStack> context) {
        final CommandSourceStack source = context.getSource();
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.translatable(
                "commands.create_afn.long_signal.find.player_only"));
            return 0;
        }
        final UUID owner = player.getUUID();
        final var devices = AFNRemoteWakeService.findOwnerDevices(source.getServer(), owner);
        if (devices.isEmpty()) {
            source.sendSuccess(() -> Component.translatable(
                "commands.create_afn.long_signal.find.empty"), false);
            return 0;
        }
        for (final var device : devices) {
            // When the device's position Optional is empty, a separate message without coordinates
            // is used, carrying the same name, dimension and channel count.
            source.sendSuccess(() -> device.position().map(position -> Component.translatable(
                "commands.create_afn.long_signal.find.entry",
                Component.translatable(device.displayNameKey()),
                device.dimension().location().toString(),
                position.getX(), position.getY(), position.getZ(), device.channelCount()
            )).orElseGet(() -> Component.translatable(
                "commands.create_afn.long_signal.find.position_unavailable",
                Component.translatable(device.displayNameKey()),
                device.dimension().location().toString(), device.channelCount())), false);
        }
        return devices.size();
    }

    /**
     * Invalid ids are skipped silently here, while the uuid variants report invalid_owner. The
     * result counts only the profiles shown.
     */
    private static int getProfiles(
        final CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        final Collection<GameProfile> profiles =
            GameProfileArgument.getGameProfiles(context, "targets");
        int shown = 0;
        for (final GameProfile profile : profiles) {
            final UUID owner = profile.getId();
            if (!validOwner(owner)) continue;
            show(context.getSource(), owner, profile.getName());
            shown++;
        }
        return shown;
    }

    /**
     * The raw UUID is checked before lookup, and the UUID string stands in for a display name.
     */
    private static int getUuid(final CommandContext<CommandSourceStack> context) {
        final UUID owner = UuidArgument.getUuid(context, "owner");
        if (!validOwner(owner)) {
            return invalidOwner(context.getSource());
        }
        show(context.getSource(), owner, owner.toString());
        return 1;
    }

    private static int setProfiles(
        final CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        return setProfiles(context, "targets");
    }

    private static int setNamedProfiles(
        final CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        return setProfiles(context, "username");
    }

    /**
     * Both "afn longsignal set" and "daltedex remote quota set" share this body and differ only
     * in the argument name. The result is how many profiles were updated.
     */
    private static int setProfiles(
        final CommandContext<CommandSourceStack> context, final String argument
    ) throws CommandSyntaxException {
        final int quota = IntegerArgumentType.getInteger(context, "quota");
        final Collection<GameProfile> profiles =
            GameProfileArgument.getGameProfiles(context, argument);
        int updated = 0;
        for (final GameProfile profile : profiles) {
            final UUID owner = profile.getId();
            if (!validOwner(owner)) continue;
            // set returns false when the override table is full and this owner is new. That
            // profile is not counted and the loop continues, so owners that already have overrides
            // can still be updated.
            if (set(context.getSource(), owner, profile.getName(), quota)) updated++;
        }
        return updated;
    }

    /**
     * The owner is validated before the quota argument is read, so an invalid owner returns 0 with
     * just the invalid_owner message.
     */
    private static int setUuid(final CommandContext<CommandSourceStack> context) {
        final UUID owner = UuidArgument.getUuid(context, "owner");
        if (!validOwner(owner)) {
            return invalidOwner(context.getSource());
        }
        final int quota = IntegerArgumentType.getInteger(context, "quota");
        return set(context.getSource(), owner, owner.toString(), quota) ? 1 : 0;
    }

    /**
     * The result counts only profiles whose override actually existed and was removed.
     */
    private static int clearProfiles(
        final CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        final Collection<GameProfile> profiles =
            GameProfileArgument.getGameProfiles(context, "targets");
        int changed = 0;
        for (final GameProfile profile : profiles) {
            final UUID owner = profile.getId();
            if (!validOwner(owner)) continue;
            if (clear(context.getSource(), owner, profile.getName())) changed++;
        }
        return changed;
    }

    private static int clearUuid(final CommandContext<CommandSourceStack> context) {
        final UUID owner = UuidArgument.getUuid(context, "owner");
        if (!validOwner(owner)) {
            return invalidOwner(context.getSource());
        }
        return clear(context.getSource(), owner, owner.toString()) ? 1 : 0;
    }

    /**
     * The effective quota is the override if one exists. Otherwise it is defaultQuota, which is
     * the saved server default or the configured fallback. The message key tells which source
     * applied. For example, with no override and a saved default of 32, the "default" message
     * shows 32.
     */
    private static void show(
        final CommandSourceStack source, final UUID owner, final String displayName
    ) {
        final AFNRemoteQuotaData data = AFNRemoteQuotaData.get(source.getServer());
        final OptionalInt override = data.overrideFor(owner);
        final int quota = override.orElseGet(() ->
            AFNRemoteQuotaData.defaultQuota(source.getServer()));
        final String key = override.isPresent()
            ? "commands.create_afn.remote.quota.get.override"
            : "commands.create_afn.remote.quota.get.default";
        source.sendSuccess(() -> Component.translatable(
            key, displayName, owner.toString(), quota), false);
    }

    /**
     * setOverride throws IllegalStateException only when the table is at MAX_PERSISTED_OVERRIDES
     * and the owner is new. That is caught here and reported with the cap. setOverride's boolean
     * result is not used, so success is reported and broadcast whether or not the stored value
     * changed.
     */
    private static boolean set(
        final CommandSourceStack source, final UUID owner, final String displayName,
        final int quota
    ) {
        try {
            AFNRemoteQuotaData.get(source.getServer()).setOverride(owner, quota);
        } catch (final IllegalStateException full) {
            source.sendFailure(Component.translatable(
                "commands.create_afn.remote.quota.full",
                AFNRemoteQuotaData.MAX_PERSISTED_OVERRIDES));
            return false;
        }
        source.sendSuccess(() -> Component.translatable(
            "commands.create_afn.remote.quota.set",
            displayName, owner.toString(), quota), true);
        return true;
    }

    /**
     * The message shows the default quota that now applies to the owner. It is broadcast to
     * operators only when an override was actually removed.
     */
    private static boolean clear(
        final CommandSourceStack source, final UUID owner, final String displayName
    ) {
        final boolean changed =
            AFNRemoteQuotaData.get(source.getServer()).clearOverride(owner);
        final String key = changed
            ? "commands.create_afn.remote.quota.clear"
            : "commands.create_afn.remote.quota.clear.missing";
        source.sendSuccess(() -> Component.translatable(
            key, displayName, owner.toString(),
            AFNRemoteQuotaData.defaultQuota(source.getServer())), changed);
        return changed;
    }

    /**
     * Returns 0 so callers can hand its result straight back as the command result.
     */
    private static int invalidOwner(final CommandSourceStack source) {
        source.sendFailure(Component.translatable(
            "commands.create_afn.remote.quota.invalid_owner"));
        return 0;
    }

    /**
     * Null and the all-zero UUID are both rejected, matching AFNRemoteQuotaData.validateOwner, so
     * validated owners never make that method throw.
     */
    private static boolean validOwner(final UUID owner) {
        return owner != null && !NIL_UUID.equals(owner);
    }
}

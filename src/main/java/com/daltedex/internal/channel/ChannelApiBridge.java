/*
 * Static entry points that check inputs and translate between the public channel API types and the
 * internal board, key and coordinator code. Endpoint creation is allowed only on the level's
 * server thread. Access rights come from whichever boards in a frequency pair are authenticated,
 * and usability comes from compiling the pair into a key. Server shutdown is handed to the
 * coordinator registry.
 */
package com.daltedex.internal.channel;

import com.daltedex.AFNItems;
import com.daltedex.api.channel.ChannelAccess;
import com.daltedex.api.channel.ChannelEndpoint;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.data.BoardData;
import com.daltedex.network.AFNKey;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.Objects;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public final class ChannelApiBridge {
    private ChannelApiBridge() {
    }

    public static ChannelEndpoint createEndpoint(ServerLevel level, BlockPos position,
                                                 ChannelFrequencyPair frequencies, ChannelMode mode,
                                                 ChannelIdentity identity) {
        // The null check runs first, so a null level fails with a message naming it rather than
        // inside getServer; the other arguments go to the endpoint constructor as given.
        requireServerThread(Objects.requireNonNull(level, "level"));
        return new ManagedChannelEndpoint(level, position, frequencies, mode, identity);
    }

    public static boolean isFrequencyBoard(ItemStack stack) {
        return stack != null && AFNItems.isBoard(stack);
    }

    public static boolean isAuthenticatedFrequencyBoard(ItemStack stack) {
        return stack != null && AFNItems.isAuthBoard(stack);
    }

    public static ChannelAccess accessFor(ChannelFrequencyPair frequencies, UUID playerId) {
        Objects.requireNonNull(frequencies, "frequencies");
        Objects.requireNonNull(playerId, "playerId");
        // Besides nulls, the all-zero UUID is refused as a player id.
        if (playerId.equals(new UUID(0L, 0L))) {
            throw new IllegalArgumentException("AFN player id must be a non-zero UUID");
        }

        // Rights start granted, and each authenticated board can only lower them; a pair with no
        // authenticated board yields (false, true, true).
        boolean authenticatedBoard = false;
        boolean transmit = true;
        boolean configure = true;
        // Both slots are inspected the same way, and boards that are not authenticated are
        // skipped.
        for (ItemStack stack : new ItemStack[]{frequencies.first(), frequencies.second()}) {
            if (!AFNItems.isAuthBoard(stack)) {
                continue;
            }
            authenticatedBoard = true;
            try {
                BoardData data = BoardData.from(stack);
                transmit &= data.canRead(playerId);
                // Configuring also needs a recorded owner, so an ownerless board that grants
                // reading gives transmit true, configure false, and so receive false.
                configure &= data.owner().isPresent() && data.canWrite(playerId);
            } catch (RuntimeException | LinkageError ignored) {
                transmit = false;
                configure = false;
            }
        }
        // Configure is not returned on its own; it only gates receive, which needs both rights.
        boolean receive = transmit && configure;
        return new ChannelAccess(authenticatedBoard, transmit, receive);
    }

    /**
     * Checks whether the supplied item pair compiles to an active AFN key built
     * from both Create redstone-link frequencies.
     */
    public static boolean isUsable(ChannelFrequencyPair frequencies) {
        if (frequencies == null) {
            return false;
        }
        try {
            // Null or empty stacks become the empty frequency, so the pair always forms a
            // two-element key.
            Couple<RedstoneLinkNetworkHandler.Frequency> key = Couple.create(frequency(frequencies.first()),
                    frequency(frequencies.second()));
            return AFNKey.compile(key).active();
        } catch (RuntimeException | LinkageError ignored) {
            // Failures from conversion or compilation count as unusable instead of throwing to the
            // caller.
            return false;
        }
    }

    public static void serverStopped(MinecraftServer server) {
        ChannelLongSignalCoordinator.clearServer(server);
    }

    static void requireServerThread(ServerLevel level) {
        // A level with no server is rejected the same way as a call from another thread.
        if (level.getServer() == null || !level.getServer().isSameThread()) {
            throw new IllegalStateException("AFN channel endpoints may only be used on the owning server thread");
        }
    }

    private static RedstoneLinkNetworkHandler.Frequency frequency(ItemStack stack) {
        return stack == null || stack.isEmpty()
                ? RedstoneLinkNetworkHandler.Frequency.EMPTY
                : RedstoneLinkNetworkHandler.Frequency.of(stack);
    }
}

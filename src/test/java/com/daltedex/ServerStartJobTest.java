/*
 * Starts the game server through AfnGame and checks that start-up left the mod fully registered.
 * Every public static DeferredHolder in the four register classes must be bound, more than fifty
 * payload registrations must use the create_afn namespace, and both command roots and both config
 * specs must be present. A placed ticket validator must also expose an item handler capability.
 * The checks run in order after the server call, which already fails on a broken start step.
 */
package com.daltedex;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import com.daltedex.remote.AFNRemoteConfig;
import com.daltedex.testing.AfnGame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.DeferredHolder;
import org.junit.jupiter.api.Test;

/** The server start registers every entry of the mod's registers, its payloads, commands, capability and configs. */
class ServerStartJobTest {
    @Test
    void serverStartRegistersEverything() throws IllegalAccessException {
        MinecraftServer server = AfnGame.server(); // throws naming any start step that failed
        for (Class<?> register : List.of(AFNBlocks.class, AFNItems.class, AFNBlockEntities.class, AFNMenus.class)) {
            // getFields returns only public fields, including inherited ones, and get(null) needs
            // a static field, so every public field of these classes is read as a static.
            for (Field field : register.getFields()) {
                // Fields holding anything other than a DeferredHolder are skipped; the holder's id
                // is the failure message, so an unbound entry is named.
                if (field.get(null) instanceof DeferredHolder<?, ?> holder) assertTrue(holder.isBound(), holder.getId().toString());
            }
        }
        // A lower bound on the number of payloads in the mod's namespace: adding payloads keeps it
        // passing, while losing most of them fails it.
        assertTrue(NetworkRegistry.registrations().stream().filter(r -> r.id().getNamespace().equals("create_afn")).count() > 50);
        assertNotNull(server.getCommands().getDispatcher().getRoot().getChild("afn"));
        assertNotNull(server.getCommands().getDispatcher().getRoot().getChild("daltedex"));
        assertTrue(AFNRemoteConfig.SERVER_SPEC.isLoaded() && AFNDiagnosticsConfig.SPEC.isLoaded());

        BlockPos pos = new BlockPos(0, 64, 40);
        AfnGame.useWith(AfnGame.join("Placer", pos.above()), new ItemStack(AFNItems.TICKET_VALIDATOR.get()), pos, Direction.UP);
        // The null side asks for the capability without naming a face.
        assertNotNull(AfnGame.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, null));
    }
}

/*
 * Runs the client with the Xaero world map declared present. A clientbound snapshot for a channel
 * is kept as that channel's state, and its area shape is used to find the areas a movement enters.
 * A second test checks that the visibility popup opens from a button on a map screen.
 */
package com.daltedex.client.xaero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.daltedex.xaero.XaeroReceiverPackets;

import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.PayloadContext;
import org.junit.jupiter.api.Test;

/** The map receiver on the client: a received map snapshot becomes an overlay layer whose named area alerts on entry. */
class XaeroReceiverClientJobTest {
    @Test
    void aReceivedAreaIsKeptAndAlertsWhenEntered() {
        // Set before the start so that the client starts with the map mod declared present.
        System.setProperty("fml.mods", "xaeroworldmap@1.39.0");
        Launcher.start(Dist.CLIENT);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(null, null, null));
        UUID channel = UUID.randomUUID();
        ResourceLocation overworld = ResourceLocation.withDefaultNamespace("overworld");
        // A square from 0 to 20 on x and z, at height 64.
        String depot = "{\"type\":\"area\",\"name\":\"Depot\",\"points\":[[0,64,0],[20,64,0],[20,64,20],[0,64,20]]}";

        new PayloadContext(null, PacketFlow.CLIENTBOUND).handle(
                new XaeroReceiverPackets.Snapshot(channel, false, overworld, true, true, true, depot));

        assertEquals(depot, XaeroReceiverClient.state(channel).value());
        // The move from x = -5 to x = 10 at z = 10 crosses the x = 0 edge into the square, so
        // Depot is the first area entered.
        assertEquals("Depot", XaeroReceiverRenderer.enteredAreas(Set.of(channel), overworld,
                new Vec3(-5, 64, 10), new Vec3(10, 64, 10)).getFirst().name());
    }

    @Test
    void theVisibilityPopupOpensForASingleChannel() {
        Screen map = new Screen(Component.literal("map")) { };
        map.width = 427;
        map.height = 240;
        // The button spans x 0 to 20 and y 100 to 120.
        Button button = Button.builder(Component.literal("afn"), ignored -> { }).bounds(0, 100, 20, 20).build();

        // The point (10, 110) lies inside the button, and a popup is expected rather than null.
        assertNotNull(new XaeroVisibilityPopup().update(map, button, 1, false, 10, 110));
    }
}

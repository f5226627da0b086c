package com.daltedex.network.hidden;

import com.daltedex.ClientScreenHooks;
import com.daltedex.advancement.AFNAdvancements;
import com.daltedex.hidden.HiddenTerminalService;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers the hidden terminal payloads: configuration and copy requests go to
 * HiddenTerminalService, the face mirror and copy status go to the hooks the client installs in
 * ClientScreenHooks.
 */
public final class HiddenTerminalPackets {
    private HiddenTerminalPackets() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Client and server must register the same version string; it changes whenever a payload
        // layout changes.
        PayloadRegistrar registrar = event.registrar("1");
        // Configuration and copy requests are accepted only from the client. Status and faces are
        // accepted only from the server.
        registrar.playToServer(HiddenTerminalConfigPayload.TYPE, HiddenTerminalConfigPayload.STREAM_CODEC,
                HiddenTerminalPackets::handleConfiguration);
        registrar.playToServer(HiddenTerminalCopyPayload.TYPE, HiddenTerminalCopyPayload.STREAM_CODEC,
                HiddenTerminalPackets::handleCopy);
        // enqueueWork runs the client hook on the main thread, not on the network thread.
        registrar.playToClient(HiddenTerminalCopyStatusPayload.TYPE, HiddenTerminalCopyStatusPayload.STREAM_CODEC,
                (HiddenTerminalCopyStatusPayload payload, IPayloadContext context) -> context.enqueueWork(
                        () -> ClientScreenHooks.handleHiddenTerminalCopyStatus(payload.active())));
        registrar.playToClient(HiddenTerminalFacesPayload.TYPE, HiddenTerminalFacesPayload.STREAM_CODEC,
                (HiddenTerminalFacesPayload payload, IPayloadContext context) -> context.enqueueWork(
                        () -> ClientScreenHooks.handleHiddenTerminalFaces(payload)));
    }

    /**
     * The advancement is awarded only once the service has applied the settings, not for a
     * request it refused.
     */
    private static void handleConfiguration(HiddenTerminalConfigPayload payload, IPayloadContext context) {
        // Requests whose context player is not a ServerPlayer are dropped without a reply.
        if (!(context.player() instanceof ServerPlayer player)) return;
        if (HiddenTerminalService.applyConfiguration(player, payload)) {
            AFNAdvancements.hiddenConfigurator(player);
        }
    }

    /**
     * The copy request, clearing or not, is passed to the service unchanged. Non-server players
     * are ignored.
     */
    private static void handleCopy(HiddenTerminalCopyPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            HiddenTerminalService.handleCopy(player, payload);
        }
    }
}

// Stand-in for NeoForge: the payload types registered on RegisterPayloadHandlersEvent, with their codecs and handlers.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, Registration> PAYLOADS = new LinkedHashMap<>();

    private NetworkRegistry() {
    }

    /** One registered payload type: its direction ("clientbound", "serverbound" or "bidirectional"), codec and handler. */
    public record Registration(ResourceLocation id, String direction, String version, boolean optional,
                               Object codec, IPayloadHandler<?> handler) {
    }

    static synchronized void register(Registration registration) {
        if (PAYLOADS.containsKey(registration.id())) {
            throw new IllegalStateException("Payload " + registration.id() + " is already registered");
        }
        PAYLOADS.put(registration.id(), registration);
    }

    public static synchronized List<Registration> registrations() {
        return new ArrayList<>(PAYLOADS.values());
    }

    public static synchronized Registration get(ResourceLocation id) {
        return PAYLOADS.get(id);
    }

    /** Hands a payload to its registered handler, as if it had arrived in the context's direction. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void handle(CustomPacketPayload payload, IPayloadContext context) {
        Registration r = get(payload.type().id());
        if (r == null) {
            throw new IllegalStateException("No handler registered for payload " + payload.type().id());
        }
        boolean toServer = context.flow() == PacketFlow.SERVERBOUND;
        if (r.direction().equals(toServer ? "clientbound" : "serverbound")) {
            throw new IllegalStateException("Payload " + r.id() + " may not be sent " + (toServer ? "to the server" : "to the client"));
        }
        ((IPayloadHandler) r.handler()).handle(payload, context);
    }
}

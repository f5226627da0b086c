/*
 * Registers the persistent player-history attachment under the create_afn namespace. register must
 * be given the mod event bus so the deferred entry gets created. PLAYER_HISTORY can only be
 * resolved after registration.
 */
package com.daltedex.history;

import java.util.function.Supplier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Persistent, copy-on-death attachment for player history. */
public final class AFNHistoryAttachments {
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "create_afn");

    /**
     * Players start with PlayerHistory.EMPTY. The predicate skips saving a history equal to EMPTY,
     * so such a player has nothing written and loads back the default.
     */
    public static final Supplier<AttachmentType<PlayerHistory>> PLAYER_HISTORY = ATTACHMENTS.register(
            "player_history",
            () -> AttachmentType.builder(() -> PlayerHistory.EMPTY)
                    .serialize(PlayerHistory.CODEC, history -> !history.equals(PlayerHistory.EMPTY))
                    .copyOnDeath()
                    .build());

    private AFNHistoryAttachments() {}

    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }
}

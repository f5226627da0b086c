/*
 * Registers the mailbox display source, the mailbox display target and the trade-counter source in
 * Create's registries under the "create_afn" namespace, then binds them to blocks. register must
 * be called on the mod event bus before its registration events fire. onCommonSetup then queues
 * associateBlock, which maps three mailbox blocks and the trade counter to sources and only the
 * plain mailbox to the target.
 */
package com.daltedex.mailbox.display;

import com.daltedex.AFNBlocks;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.api.registry.CreateRegistries;

import java.util.concurrent.atomic.AtomicBoolean;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MailboxDisplayCompat {
    private static final DeferredRegister<DisplaySource> SOURCES =
        DeferredRegister.create(CreateRegistries.DISPLAY_SOURCE, "create_afn");
    private static final DeferredRegister<DisplayTarget> TARGETS =
        DeferredRegister.create(CreateRegistries.DISPLAY_TARGET, "create_afn");

    public static final DeferredHolder<DisplaySource, MailboxDisplaySource> MAILBOX_SOURCE =
        SOURCES.register("mailbox_content", MailboxDisplaySource::new);
    public static final DeferredHolder<DisplayTarget, MailboxDisplayTarget> MAILBOX_TARGET =
        TARGETS.register("mailbox_content", MailboxDisplayTarget::new);
    private static final DeferredHolder<DisplaySource, TradeCounterDisplaySource> TRADE_COUNTER_SOURCE =
        SOURCES.register("trade_counter_status", TradeCounterDisplaySource::new);

    /**
     * Keeps the block binding to a single run even if setup work is queued more than once.
     */
    private static final AtomicBoolean ASSOCIATED = new AtomicBoolean();

    private MailboxDisplayCompat() {}

    public static void register(IEventBus modBus) {
        SOURCES.register(modBus);
        TARGETS.register(modBus);
    }

    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // The binding is queued through enqueueWork rather than run directly on the event.
        event.enqueueWork(MailboxDisplayCompat::associateBlock);
    }

    private static void associateBlock() {
        // A second call returns at once, so BY_BLOCK never gets duplicate entries from here.
        if (!ASSOCIATED.compareAndSet(false, true)) return;
        DisplaySource.BY_BLOCK.add(AFNBlocks.MAILBOX.get(), MAILBOX_SOURCE.get());
        DisplaySource.BY_BLOCK.add(AFNBlocks.DIRECTIONAL_MAILBOX.get(), MAILBOX_SOURCE.get());
        DisplaySource.BY_BLOCK.add(AFNBlocks.MODULATING_MAILBOX.get(), MAILBOX_SOURCE.get());
        DisplaySource.BY_BLOCK.add(AFNBlocks.TRADE_COUNTER.get(), TRADE_COUNTER_SOURCE.get());
        // Only the plain mailbox block accepts display-link output.
        DisplayTarget.BY_BLOCK.register(AFNBlocks.MAILBOX.get(), MAILBOX_TARGET.get());
    }
}

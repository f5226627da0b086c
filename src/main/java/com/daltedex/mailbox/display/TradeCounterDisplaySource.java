/*
 * Publishes a trade counter's state as one JSON line, both as raw mailbox data and as display-link
 * text.
 */
package com.daltedex.mailbox.display;

import com.daltedex.trading.counter.TradeCounterBlockEntity;
import com.google.gson.JsonObject;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class TradeCounterDisplaySource extends DisplaySource implements MailboxRawDisplaySource {
    @Override
    public String readRaw(DisplayLinkContext context) {
        // Any other source block entity yields the empty string, which provideText passes on as an
        // empty component.
        if (!(context.getSourceBlockEntity() instanceof TradeCounterBlockEntity counter)) {
            return "";
        }
        var object = new JsonObject();
        object.addProperty("open", counter.open());
        object.addProperty("ready", counter.enabled());
        // The goods are identified by their item registry id, such as minecraft:iron_ingot.
        object.addProperty("item", BuiltInRegistries.ITEM.getKey(counter.goods().getItem()).toString());
        object.addProperty("goal", counter.goal());
        object.addProperty("received", counter.received());
        object.addProperty("remaining", counter.remaining());
        object.addProperty("unit_price", counter.unitPrice());
        object.addProperty("currency", counter.currencyName());
        return object.toString();
    }

    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        // Display links receive the raw JSON text rather than a formatted summary.
        return List.of(Component.literal(readRaw(context)));
    }

    @Override
    public int getPassiveRefreshTicks() {
        // Re-reads every 20 ticks, which is one second at the standard tick rate.
        return 20;
    }
}

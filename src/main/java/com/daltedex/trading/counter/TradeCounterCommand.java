/*
 * Turns a text command into a call to configureOrder on a trade counter. The bare words "true" and
 * "false" set whether the order is open, and "fresh" keeps the open flag while passing fresh as
 * true. Any other text is parsed against a fixed field schema. Fields left out keep the counter's
 * current value, except fresh, which defaults to false. Any unreadable, unknown or out-of-range
 * value ends the call without changing the counter.
 */
package com.daltedex.trading.counter;

import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigFieldHost;
import com.daltedex.machineconfig.MachineConfigParser;
import com.daltedex.machineconfig.MachineConfigValue;
import com.daltedex.ticket.TicketCurrency;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class TradeCounterCommand {
    /**
     * Field schema for this machine; the goal's upper bound equals Integer.MAX_VALUE, matching the
     * int that configureOrder takes.
     */
    private static final MachineConfigFieldHost FIELDS = new MachineConfigFieldHost() {
        private final List<MachineConfigField> fields = List.of(
                MachineConfigField.bool("open"),
                MachineConfigField.bool("fresh"),
                MachineConfigField.text("item", 256),
                MachineConfigField.text("unit_price", 128),
                MachineConfigField.number("goal", 0L, 2_147_483_647L)
        );

        @Override
        public String id() {
            return "create_afn.trade_counter";
        }

        @Override
        public List<MachineConfigField> fields() {
            return fields;
        }

        @Override
        public Set<String> numericTextFields() {
            // The unit price is treated as numeric text, so it is turned into a BigDecimal below.
            return Set.of("unit_price");
        }
    };

    private TradeCounterCommand() {}

    static void apply(ServerLevel level, TradeCounterBlockEntity counter, String text) {
        String command = text.strip();
        // For example, "false" closes the order with fresh false, while "fresh" leaves open as it
        // is and passes fresh true.
        if (command.equals("true") || command.equals("false") || command.equals("fresh")) {
            boolean fresh = command.equals("fresh");
            counter.configureOrder(counter.goods(), counter.goal(), counter.unitPrice(),
                    fresh ? counter.open() : Boolean.parseBoolean(command), fresh);
            return;
        }

        MachineConfigParser.Parsed parsed = FIELDS.parseCommand(command);
        if (!parsed.ok()) {
            return;
        }
        MachineConfigCommand update = parsed.command();
        // An update aimed at a different adapter id is ignored, while one with no target applies
        // here.
        if (update.targetAdapterId() != null && !FIELDS.id().equals(update.targetAdapterId())) {
            return;
        }

        ItemStack item = counter.goods();
        if (update.get("item") instanceof MachineConfigValue.TextValue itemValue) {
            // A malformed id gives null from tryParse. That, an unregistered id, or an item
            // disabled by the level's feature flags aborts the whole update.
            ResourceLocation id = ResourceLocation.tryParse(itemValue.text());
            Item selected = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            if (selected == null || !selected.isEnabled(level.enabledFeatures())) {
                return;
            }
            // When the id names the item already set, the current goods stack is kept as it is,
            // not replaced by a default instance.
            if (!item.is(selected)) {
                item = selected.getDefaultInstance();
            }
        }

        BigDecimal price = counter.unitPrice();
        if (update.get("unit_price") instanceof MachineConfigValue.TextValue priceValue) {
            try {
                // Trailing zeros are stripped before the limits are checked, so "1.500" becomes
                // 1.5 with precision 2 and scale 1. "1E+200" has scale -200 and is rejected. The
                // cast to long stops Math.abs from overflowing on the lowest int scale.
                BigDecimal canonical = new BigDecimal(priceValue.text()).stripTrailingZeros();
                int limit = 128;
                if (canonical.precision() > limit || Math.abs((long) canonical.scale()) > limit) {
                    return;
                }
                price = TicketCurrency.parseAmount(canonical.toPlainString());
            } catch (IllegalArgumentException | ArithmeticException exception) {
                return;
            }
        }

        // The goal is narrowed to int with toIntExact, which throws rather than wrapping if the
        // value does not fit.
        int goal = update.get("goal") instanceof MachineConfigValue.NumberValue goalValue
                ? Math.toIntExact(goalValue.value())
                : counter.goal();
        boolean open = update.get("open") instanceof MachineConfigValue.BooleanValue openValue
                ? openValue.value()
                : counter.open();
        // Unlike open, fresh does not inherit the counter's state; it is true only when the
        // command sets it to true.
        boolean fresh = update.get("fresh") instanceof MachineConfigValue.BooleanValue freshValue
                && freshValue.value();
        counter.configureOrder(item, goal, price, open, fresh);
    }
}

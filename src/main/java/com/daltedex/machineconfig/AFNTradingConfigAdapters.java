/*
 * Lets a machine-config command rewrite the ticket printed by a Create mechanical press that
 * carries an engraved ticket die. matches accepts only presses whose die behaviour reports a die.
 * permitsSource then requires one of the two frequency stacks to be an auth board owned by the
 * installed ticket's owner. parseCommand turns bare non-JSON text into a remark edit and sends
 * everything else to the shared parser. apply rebuilds the invoice settings from the old ones and
 * hands them to the die, and the ticket type decides which fields may change.
 */
package com.daltedex.machineconfig;

import com.daltedex.AFNDataComponents;
import com.daltedex.AFNItems;
import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.ticket.InvoiceSettings;
import com.daltedex.ticket.TicketData;
import com.daltedex.ticket.TicketDieBehaviour;
import com.daltedex.ticket.TicketFutureOrder;
import com.daltedex.ticket.TicketType;
import com.google.gson.JsonArray;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.simibubi.create.content.kinetics.press.MechanicalPressBlockEntity;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class AFNTradingConfigAdapters {
    public static final String DIE = "create_afn.ticket_die";

    private AFNTradingConfigAdapters() {}

    static void register() {
        MachineConfigRegistry.register(new Die());
    }

    private static final class Die implements MachineConfigAdapter {
        /**
         * No field is primary, so primaryField() returns null here; bare text commands are instead
         * turned into remark edits by parseCommand.
         */
        private static final List<MachineConfigField> FIELDS = List.of(
                MachineConfigField.text("remark", 4096),
                MachineConfigField.text("amount", 4096),
                MachineConfigField.text("items", 2048),
                MachineConfigField.text("address", 128));

        @Override
        public String id() {
            return DIE;
        }

        @Override
        public List<MachineConfigField> fields() {
            return FIELDS;
        }

        @Override
        public Set<String> numericTextFields() {
            return Set.of("amount");
        }

        @Override
        public Set<String> structuredTextFields() {
            return Set.of("items");
        }

        /**
         * Raised above the interface defaults of 512 code points and depth 4 so that a 4096-long
         * remark or amount fits in one command.
         */
        @Override
        public int maxCommandCodePoints() {
            return 4096;
        }

        @Override
        public int maxCommandDepth() {
            return 8;
        }

        @Override
        public boolean matches(BlockEntity blockEntity) {
            if (!(blockEntity instanceof MechanicalPressBlockEntity press)) {
                return false;
            }
            // A null behaviour, or one without a die, means this press is not a ticket die
            // machine.
            TicketDieBehaviour die = TicketDieBehaviour.of(press);
            return die != null && die.hasDie();
        }

        @Override
        public boolean permitsSource
                (BlockEntity blockEntity, ChannelFrequencyPair frequencies) {
            // Assumes matches already accepted this block entity, since the cast and the die
            // lookup are not checked here.
            TicketDieBehaviour die = TicketDieBehaviour.of((MechanicalPressBlockEntity) blockEntity);
            TicketData current = die.installedTicket();
            // A die with no installed ticket denies every source.
            return current != null && sameOwner(frequencies, current.owner());
        }

        @Override
        public MachineConfigParser.Parsed parseCommand(String text) {
            // Null, blank or JSON-object text goes to the shared parser; any other text becomes
            // the whole remark, so "Happy holidays" yields one remark field and no target adapter
            // id.
            if (text == null || text.isBlank() || text.stripLeading().startsWith("{")) {
                return MachineConfigAdapter.super.parseCommand(text);
            }
            if (text.length() > 4096) {
                return MachineConfigParser.Parsed.fail(
                        MachineConfigResult.Reason.OUT_OF_RANGE, "remark_too_long");
            }
            return single(text, "remark", new MachineConfigValue.TextValue(text));
        }

        @Override
        public MachineConfigResult apply(ServerLevel level, BlockEntity blockEntity, MachineConfigCommand command) {
            TicketDieBehaviour die = TicketDieBehaviour.of((MechanicalPressBlockEntity) blockEntity);
            TicketData current = die.installedTicket();
            if (current == null) {
                return rejected("die_not_engraved");
            }
            TicketType type = current.type();
            // Because && binds tighter than ||, amount is allowed only on CURRENCY tickets, and
            // items or address only on FUTURE tickets; remark is allowed on every type.
            if (command.has("amount") && type != TicketType.CURRENCY
                    || (command.has("items") || command.has("address")) && type != TicketType.FUTURE) {
                return rejected("field_incompatible_with_ticket_type");
            }
            try {
                InvoiceSettings old = current.print();
                String remark = text(command, "remark", old.remark());
                String value = old.value();
                // FREE tickets store the remark as their value and keep an empty remark, as the
                // constructor below shows.
                if (type == TicketType.FREE) {
                    value = remark;
                }
                if (type == TicketType.CURRENCY && command.has("amount")) {
                    // An amount that is not a number makes BigDecimal throw NumberFormatException,
                    // which the catch turns into invalid_ticket_data.
                    value = plainAmount(text(command, "amount", ""), 4096);
                }
                if (type == TicketType.FUTURE && (command.has("items") || command.has("address"))) {
                    // The saved order must decode. Items replace the whole list, and a missing
                    // address keeps the old one. JSON that is not an array throws
                    // ClassCastException, and malformed JSON throws JsonParseException; both end
                    // as rejections.
                    TicketFutureOrder existing = TicketFutureOrder.read(value)
                            .orElseThrow(() -> new IllegalArgumentException("Invalid saved order"));
                    String address = text(command, "address", existing.address());
                    TicketFutureOrder order = command.has("items")
                            ? TicketFutureOrder.fromJsonItems(
                                    (JsonArray) JsonParser.parseString(text(command, "items", "")), address)
                            : new TicketFutureOrder(existing.items(), address);
                    // Item availability is checked only when the items were supplied; an
                    // address-only edit keeps the existing items unchecked.
                    if (command.has("items") && !order.itemsAvailable(level.getServer(), level.enabledFeatures())) {
                        return rejected("unknown_future_item");
                    }
                    value = order.encode();
                }
                InvoiceSettings next = new InvoiceSettings(old.name(), value, old.face(), type,
                        type == TicketType.FREE ? "" : remark);
                // Settings identical to the old ones are reported as unchanged and are not passed
                // to updatePrint.
                if (next.equals(old)) {
                    return MachineConfigResult.unchanged(id());
                }
                return die.updatePrint(current, next)
                        ? MachineConfigResult.accepted(id())
                        : rejected("invalid_ticket_data");
            } catch (IllegalArgumentException | IllegalStateException | ArithmeticException
                    | ClassCastException | JsonParseException invalid) {
                return rejected("invalid_ticket_data");
            }
        }

        /**
         * Every rejection from apply uses UNKNOWN_VALUE and differs only in its detail string.
         */
        private MachineConfigResult rejected(String detail) {
            return MachineConfigResult.rejected(
                    id(), MachineConfigResult.Reason.UNKNOWN_VALUE, detail);
        }
    }

    /**
     * A null owner or an unusable pair denies; otherwise either of the two stacks may hold the
     * matching board.
     */
    private static boolean sameOwner(ChannelFrequencyPair frequencies, UUID owner) {
        return owner != null && AFNChannelApi.isUsable(frequencies) && (ownedBoard(frequencies.first(), owner)
                || ownedBoard(frequencies.second(), owner));
    }

    private static boolean ownedBoard(ItemStack stack, UUID owner) {
        return AFNItems.isAuthBoard(stack) && owner.equals(stack.get(AFNDataComponents.OWNER));
    }

    private static MachineConfigParser.Parsed single(String raw, String field, MachineConfigValue value) {
        return MachineConfigParser.Parsed.ok(new MachineConfigCommand(raw, null, Map.of(field, value)));
    }

    /**
     * A field that is absent, or present with a non-text value, yields the fallback.
     */
    private static String text(MachineConfigCommand command, String field, String fallback) {
        return command.get(field) instanceof MachineConfigValue.TextValue value
                ? value.text() : fallback;
    }

    /**
     * Trailing zeros are stripped first, so "0.0100" returns "0.01". The precision and scale
     * checks bound the length of the plain string: "1E+5000" has precision 1 but scale -5000,
     * which exceeds 4096, so it throws. The scale is cast to long before Math.abs so that
     * Integer.MIN_VALUE cannot overflow.
     */
    private static String plainAmount(String token, int limit) {
        BigDecimal value = new BigDecimal(token).stripTrailingZeros();
        if (value.precision() > limit
                || Math.abs((long) value.scale()) > limit) {
            throw new IllegalArgumentException("Amount exceeds the saved format");
        }
        return value.toPlainString();
    }
}

/*
 * Ticket paper item whose behaviour comes from TICKET_DATA on the stack. Currency tickets stack to
 * 99, placing paper on a block or using it on a player goes through TicketPhysicalInteraction, and
 * the name and tooltip come from parsed TicketData. The static helpers that build issuer, value,
 * goods and name lines are also used by the card holder and die items. Previews are bounded by
 * code points, and control characters in them become spaces.
 */
package com.daltedex.item;

import com.daltedex.AFNDataComponents;
import com.daltedex.ticket.TicketCurrency;
import com.daltedex.ticket.TicketData;
import com.daltedex.ticket.TicketFutureOrder;
import com.daltedex.ticket.TicketHeldAmount;
import com.daltedex.ticket.TicketPhysicalInteraction;
import com.daltedex.ticket.TicketType;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;

/** Ticket paper; the stack carries its printed ticket data. */
public final class TicketItem extends Item {
    /** Stack limit for currency tickets. */
    public static final int MAX_CURRENCY_STACK = 99;

    public TicketItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * The limit is chosen per stack: currency paper stacks to MAX_CURRENCY_STACK, and every other
     * ticket keeps the item default.
     */
    @Override public int getMaxStackSize(ItemStack stack) {
        return isCurrency(stack) ? MAX_CURRENCY_STACK : super.getMaxStackSize(stack);
    }

    /** True for ticket paper whose printed type is currency. */
    public static boolean isCurrency(ItemStack stack) {
        if (!(stack.getItem() instanceof TicketItem)) return false;
        CompoundTag ticket = stack.get(AFNDataComponents.TICKET_DATA);
        // Reads the raw tag instead of TicketData. A missing print compound or type string yields
        // an empty string, so the result is false.
        return ticket != null && TicketType.CURRENCY.id().equals(ticket.getCompound("print").getString("type"));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return TicketPhysicalInteraction.place(context);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Only a player target is handled; other entities get PASS.
        return target instanceof Player other ? TicketPhysicalInteraction.handOver(player, other, stack) : InteractionResult.PASS;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        Optional<TicketData> ticket = TicketData.fromStack(stack);
        if (ticket.isEmpty()) {
            // A stack without ticket data shows only the blank line.
            tooltip.add(Component.translatable("tooltip.create_afn.ticket.blank").withStyle(ChatFormatting.GRAY));
            return;
        }
        appendTicketDetails(ticket.get(), tooltip);
    }

    /** Issuer, value and note lines, shared by loose paper and its storage containers. */
    public static void appendTicketDetails(TicketData ticket, List<Component> tooltip) {
            tooltip.add(issuerLine(ticket).withStyle(ChatFormatting.GRAY));
            Component value = valueLine(ticket);
            if (value != null) tooltip.add(value.copy().withStyle(ChatFormatting.GRAY));
            String remark = ticket.remark();
            // The note is previewed to at most 80 code points.
            if (!remark.isBlank()) tooltip.add(Component.translatable("tooltip.create_afn.ticket.note", preview(remark, 80)).withStyle(ChatFormatting.GRAY));
    }

    /** Line naming the ticket's issuer. */
    public static MutableComponent issuerLine(TicketData ticket) { return issuerLine(ticket.ownerName()); }

    /**
     * Only an empty name falls back to the unknown-player text; a name of spaces is shown
     * literally.
     */
    public static MutableComponent issuerLine(String name) {
        Component issuer = name.isEmpty() ? Component.translatable("tooltip.create_afn.unknown_player") : Component.literal(name);
        return Component.translatable("item.create_afn.ticket.issuer", issuer);
    }

    public static Component valueLine(TicketData ticket) {
        String label = ticket.type().valueLabel();
        String value = ticket.value();
        // No line when the type has no label, the value is blank, or the type is FREE.
        if (label.isEmpty() || value.isBlank() || ticket.type() == TicketType.FREE) return null;
        if (ticket.type() == TicketType.FUTURE) {
            // A FUTURE value that does not parse as an order is previewed as raw text, and a
            // parsed order with no items gives no line.
            TicketFutureOrder order = TicketFutureOrder.read(value).orElse(null);
            if (order != null) {
                if (order.items().isEmpty()) return null;
                // At most three goods lines are shown. An order of 5 items shows three names
                // followed by an ellipsis.
                List<String> items = order.items().stream().limit(3).map(TicketItem::futureGoodsLine)
                        .map(Component::getString).toList();
                value = String.join(", ", items) + (order.items().size() > items.size() ? "…" : "");
            }
        }
        String preview = preview(value, 40);
        // The currency symbol is added after truncation, so it is never cut off.
        if (ticket.type() == TicketType.CURRENCY) preview = TicketCurrency.withSymbol(preview);
        return Component.translatable("tooltip.create_afn.ticket." + label, preview);
    }

    public static Component futureGoodsLine(TicketFutureOrder.Line line) {
        // Currency and future lines get a ticket name. Currency count 3 reads as the symbol form
        // of "3" plus the name, while a future line reads "3× name".
        if (line.currency() != null || line.futureId() != null) {
            MutableComponent name = line.name().isBlank()
                    ? Component.translatable("item.create_afn.ticket")
                    : Component.literal(line.name());
            String count = Integer.toString(line.count());
            String prefix = line.currency() == null ? count + "× " : TicketCurrency.withSymbol(count) + " ";
            return Component.literal(prefix).append(name);
        }
        // A malformed or unregistered item id is shown as its raw text.
        ResourceLocation id = ResourceLocation.tryParse(line.item());
        Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        Component name = item == null ? Component.literal(line.item()) : item.getDescription();
        return Component.literal(line.count() + "× ").append(name);
    }

    /** Bounded by Unicode code points, so truncation cannot split a surrogate pair. */
    private static String preview(String value, int limit) {
        // The end offset is taken in code points. With a limit of 40 and a 50-code-point value,
        // end lands after the 40th code point and an ellipsis follows; a shorter value keeps its
        // full length with no ellipsis.
        int end = value.offsetByCodePoints(0, Math.min(limit, value.codePointCount(0, value.length())));
        // Control characters such as newlines become spaces so one preview stays on one tooltip
        // line.
        String preview = value.substring(0, end).replaceAll("\\p{Cntrl}", " ");
        return end < value.length() ? preview + "…" : preview;
    }

    @Override
    public Component getName(ItemStack stack) {
        return TicketData.fromStack(stack).map(TicketItem::issuedName).orElseGet(() -> super.getName(stack));
    }

    @Override
    public Component getHighlightTip(ItemStack stack, Component name) {
        return TicketHeldAmount.append(stack, name, false);
    }

    public static Component issuedName(TicketData ticket) {
        // A blank title falls back to the generic ticket name.
        return ticket.title().isBlank()
                ? Component.translatable("item.create_afn.ticket") : Component.literal(ticket.title());
    }

    /** Displayed ticket name, or an empty string when the stack has no ticket data. */
    public static String visibleTitle(ItemStack stack) {
        return TicketData.fromStack(stack).map(TicketItem::issuedName).map(Component::getString).orElse("");
    }
}

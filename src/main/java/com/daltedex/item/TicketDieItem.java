/*
 * Engraving die item with two states. Without TICKET_DATA it is blank and gets a separate name.
 * With ticket data, its tooltip shows the issuer and issued name unless that data is legacy.
 */
package com.daltedex.item;

import com.daltedex.AFNDataComponents;
import com.daltedex.ticket.TicketData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Engraving die carrying a ticket's issuer and title. */
public final class TicketDieItem extends Item {
    public TicketDieItem(Item.Properties properties) { super(properties); }

    /**
     * False for any other item. A die counts as blank only while the stack lacks TICKET_DATA.
     */
    public static boolean isBlank(ItemStack stack) {
        return stack.getItem() instanceof TicketDieItem && !stack.has(AFNDataComponents.TICKET_DATA);
    }

    @Override
    public Component getName(ItemStack stack) {
        return isBlank(stack) ? Component.translatable("item.create_afn.ticket_die.blank") : super.getName(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Legacy data adds no lines.
        TicketData.fromStack(stack).filter(data -> !data.legacy()).ifPresent(data -> {
            tooltip.add(TicketItem.issuerLine(data).withStyle(ChatFormatting.GRAY));
            tooltip.add(issuedNameLine(data.title()).withStyle(ChatFormatting.GRAY));
        });
    }

    /**
     * A blank title shows the workbench's blank label instead of empty text.
     */
    public static MutableComponent issuedNameLine(String title) {
        Component name = title.isBlank() ? Component.translatable("gui.create_afn.ticket_workbench.blank") : Component.literal(title);
        return Component.translatable("tooltip.create_afn.ticket_die.issued_name", name);
    }
}

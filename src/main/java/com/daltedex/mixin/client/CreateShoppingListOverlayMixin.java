/*
 * Extends Create's blueprint overlay for shopping lists priced in tenders or money. renderOverlay
 * adds strips of tender names below the tooltip, displayClothShop turns a money price into a
 * priced stack for its total, drawItemStack labels such stacks with their compact amount, and
 * canAfford checks them against the player's inventory. TableClothPrices decides throughout which
 * stacks are money and what amounts they carry, and the tender names are read from Create's static
 * ingredients list as Create last filled it.
 */
package com.daltedex.mixin.client;

import com.daltedex.compat.create.TableClothPrices;
import com.daltedex.item.TicketItem;
import com.daltedex.ticket.TicketShopPayments;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.equipment.blueprint.BlueprintOverlayRenderer;
import com.simibubi.create.content.logistics.BigItemStack;

import java.util.LinkedHashSet;
import java.util.List;

import net.createmod.catnip.data.Pair;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Shows tender names, tender amounts and currency affordability in Create's
 * shopping list overlay.
 */
@Mixin(value = BlueprintOverlayRenderer.class, remap = false)
abstract class CreateShoppingListOverlayMixin {
    /**
     * Shadow of Create's static ingredient list; only the stack half of each pair is read here.
     */
    @Shadow static List<Pair<ItemStack, Boolean>> ingredients;

    /**
     * After Create's tooltip background is drawn, lists the names of the
     * tenders among the ingredients below it, each line on a filled strip
     * of the background colour.
     */
    @WrapOperation(
        method = "renderOverlay",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/screens/inventory/tooltip/TooltipRenderUtil;renderTooltipBackground(Lnet/minecraft/client/gui/GuiGraphics;IIIIIIIII)V",
            remap = true),
        require = 0)
    private static void afnDrawTenderNames(GuiGraphics graphics, int x, int y, int width, int height, int z,
                                           int backgroundColor, int borderTopColor, int borderBottomColor,
                                           int shadowColor, Operation<Void> base) {
        // Create's background is drawn first, so the name strips are painted after it.
        base.call(graphics, x, y, width, height, z, backgroundColor,
            borderTopColor, borderBottomColor, shadowColor);

        // A LinkedHashSet drops repeated tender names but keeps ingredient order, so two
        // ingredients with the same tender show one name.
        var tenders = new LinkedHashSet<String>();
        for (var ingredient : ingredients) {
            var issued = TableClothPrices.tender(ingredient.getFirst());
            if (issued != null)
                tenders.add(TicketItem.issuedName(issued).getString());
        }
        // With no tenders nothing is drawn; a GUI 12 pixels wide or less leaves no positive wrap
        // width once both 6-pixel margins are taken off.
        if (tenders.isEmpty() || graphics.guiWidth() <= 12)
            return;

        Font font = Minecraft.getInstance().font;
        // Names are joined with a middle dot and wrapped to the GUI width less 12; for example, a
        // 320-wide GUI wraps at 308 pixels.
        var lines = font.split(Component.literal(String.join(" \u00b7 ", tenders)), graphics.guiWidth() - 12);
        int rowHeight = font.lineHeight + 2;
        // A single ingredient centres the names at x + 12 instead of the tooltip's middle.
        int center = ingredients.size() == 1 ? x + 12 : x + width / 2;
        // The first line starts 10 pixels below the tooltip's bottom edge.
        int y0 = y + height + 10;

        for (var line : lines) {
            // Lines stop once one would reach into the bottom 24 pixels of the screen, and the
            // remaining names are not drawn.
            if (y0 + font.lineHeight > graphics.guiHeight() - 24)
                break;
            int textWidth = font.width(line);
            // Centred on center but kept 6 pixels from both edges. Math.max keeps the upper bound
            // at least 6, because Math.clamp rejects a minimum above the maximum. Example:
            // guiWidth 320, textWidth 100, center 300 gives 250, clamped to 214.
            int textX = Math.clamp(center - textWidth / 2, 6, Math.max(6, graphics.guiWidth() - 6 - textWidth));
            // The strip reaches 3 pixels past each side of the text and 1 pixel above and below
            // it, in the tooltip's own background colour.
            graphics.fill(textX - 3, y0 - 1, textX + textWidth + 3, y0 + font.lineHeight + 1, backgroundColor);
            graphics.drawString(font, line, textX, y0, 0xffeeeeee, true);
            y0 += rowHeight;
        }
    }

    /** Money prices are shown as a priced stack for their total amount instead of a count copy. */
    @WrapOperation(
        method = "displayClothShop",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/item/ItemStack;copyWithCount(I)Lnet/minecraft/world/item/ItemStack;",
            ordinal = 0,
            remap = true)
    )
    private static ItemStack afnPriceForDisplay(ItemStack price, int amount, Operation<ItemStack> base) {
        // Non-money prices keep Create's count copy.
        if (!TableClothPrices.isMoney(price))
            return base.call(price, amount);

        // A null total gives ItemStack.EMPTY instead of a priced stack.
        var total = TableClothPrices.amount(price, amount);
        return total == null ? ItemStack.EMPTY : TableClothPrices.priced(price, total);
    }

    /** Draws the compacted tender amount in place of the stack count label. */
    @WrapOperation(
        method = "drawItemStack",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphics;renderItemDecorations(Lnet/minecraft/client/gui/Font;Lnet/minecraft/world/item/ItemStack;IILjava/lang/String;)V",
            remap = true)
    )
    private static void afnDrawPrice(GuiGraphics graphics, Font font, ItemStack stack, int x, int y,
                                     String label, Operation<Void> base) {
        // Stacks without a display amount keep Create's label unchanged.
        var amount = TableClothPrices.displayAmount(stack);
        base.call(graphics, font, stack, x, y,
            amount == null ? label : TableClothPrices.compactAmount(amount));
    }

    /**
     * For stacks with a display amount, the answer comes from TicketShopPayments over the player's
     * inventory and Create's own check is skipped. Other stacks fall through to Create.
     */
    @Inject(method = "canAfford", at = @At("HEAD"), cancellable = true)
    private static void afnAffordCurrency(Player player, BigItemStack shoppingStack,
                                          CallbackInfoReturnable<Boolean> callback) {
        var amount = TableClothPrices.displayAmount(shoppingStack.stack);
        if (amount != null)
            callback.setReturnValue(TicketShopPayments.canAfford(player.getInventory(), shoppingStack.stack, amount));
    }
}

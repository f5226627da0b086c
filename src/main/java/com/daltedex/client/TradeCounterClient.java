/*
 * Handles the client side of trade counters: each tick it finds the counter under the crosshair
 * and compares its goods and the held item against copies kept in static fields. While the held
 * stack matches the goods, it sends the server a numbered request every 10 game ticks and keeps
 * only the reply to the newest request for the current counter. Scrolling changes the chosen
 * quantity, the use key sends a request that trades, and a HUD overlay shows slots, price, status
 * and stock. `install` must run first so that server replies and inscription menus reach this
 * class.
 */
package com.daltedex.client;

import com.daltedex.client.render.TicketPrintTextures;
import com.daltedex.client.render.TicketWatermark;
import com.daltedex.client.screen.BlockInscriptionScreen;
import com.daltedex.ticket.TicketCurrency;
import com.daltedex.ticket.TicketFace;
import com.daltedex.trading.TradeCounterInteraction;
import com.daltedex.trading.TradingStations;
import com.daltedex.trading.counter.TradeCounterBlock;
import com.daltedex.trading.counter.TradeCounterBlockEntity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.simibubi.create.content.equipment.blueprint.BlueprintOverlayRenderer;
import com.simibubi.create.content.logistics.packagePort.PackagePortTargetSelectionHandler;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.simibubi.create.foundation.gui.AllGuiTextures;

import java.math.BigDecimal;

import net.createmod.catnip.outliner.Outliner;
import net.createmod.catnip.theme.Color;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class TradeCounterClient {
    /**
     * Counter hovered on the last tick; the change checks in tick and scroll compare against it.
     */
    private static TradeCounterBlockEntity target;
    /**
     * Copies of the counter's goods and the player's main-hand stack, used to spot changes between
     * ticks.
     */
    private static ItemStack offered = ItemStack.EMPTY, held = ItemStack.EMPTY;
    /**
     * `quantity` is the chosen trade amount; `request` is a counter that grows with every send and
     * every `resetCheck`, so each reply can be matched to the newest request.
     */
    private static int quantity = 1, request;
    /**
     * Game time at which the next check request may go out; `Long.MIN_VALUE` makes the next tick
     * send one.
     */
    private static long nextCheck;
    /**
     * Latest server answer for the current target, or null while none has arrived since the last
     * reset.
     */
    private static TradeCounterBlockEntity.@Nullable TradeResult tradeResult;

    private TradeCounterClient() {}

    public static void install() {
        TradeCounterInteraction.installClient((payload) -> {
            // A reply counts only if it is for the current counter and carries the newest id, so a
            // late reply to an earlier quantity or counter cannot replace the current result.
            if (target != null && target.getBlockPos().equals(payload.pos()) && payload.id() == request) {
                tradeResult = payload.result();
            }
        }, (menu) -> {
            var mc = Minecraft.getInstance();
            // The inscription screen opens only while the player is in the menu's dimension; the
            // edit sends both the original and the edited text back.
            if (mc.level != null && mc.level.dimension().location().equals(menu.dimension())) {
                mc.setScreen(new BlockInscriptionScreen(key("inscription"), menu.original(), 64,
                        TradeCounterBlockEntity::validInscription,
                        (edited) -> PacketDistributor.sendToServer(new TradeCounterInteraction.EditInscription(menu.dimension(), menu.pos(), menu.original(), edited))));
            }
        });
    }

    @SubscribeEvent
    public static void hideOutline(RenderHighlightEvent.Block event) {
        var level = Minecraft.getInstance().level;
        // Cancels the block highlight for every trade counter, whether or not it advertises an
        // order.
        if (level != null && level.getBlockState(event.getTarget().getBlockPos()).getBlock() instanceof TradeCounterBlock) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        var current = hovered(mc);
        if (current != target || current != null && (
                !ItemStack.matches(offered, current.goods()) || !ItemStack.matches(held, mc.player.getMainHandItem()))) {
            // Only a new counter or new goods count as a change; if just the held item changed,
            // the chosen quantity is kept.
            var changed = current != target || !ItemStack.matches(offered, current.goods());
            target = current;
            offered = target == null ? ItemStack.EMPTY : target.goods().copy();
            held = target == null ? ItemStack.EMPTY : mc.player.getMainHandItem().copy();
            if (changed) {
                quantity = 1;
            }
            resetCheck();
        }
        // Change tracking runs before this check, so opening a screen makes `hovered` return null
        // and clears the target.
        if (mc.screen != null || mc.player == null || mc.level == null) {
            return;
        }
        previewStation(mc);
        if (target == null) {
            return;
        }
        // The limit can shrink as stock sells out, so the quantity is clamped again on every tick.
        quantity = Math.clamp(quantity, 1, selectionLimit(target));
        var now = mc.level.getGameTime();
        if (canOffer(target, held) && now >= nextCheck) {
            // The last argument is false here and true in `use`; incrementing `request` tags the
            // request so only its reply is accepted.
            PacketDistributor.sendToServer(new TradeCounterInteraction.Request(target.getBlockPos(), quantity, ++request, false));
            nextCheck = now + 10L;
        }
    }

    @SubscribeEvent
    public static void scroll(InputEvent.MouseScrollingEvent event) {
        var mc = Minecraft.getInstance();
        var current = hovered(mc);
        var wheel = event.getScrollDeltaY();
        // Ignores NaN, infinite and zero deltas, and scrolling over counters whose goods the
        // player is not holding.
        if (current == null || !canOffer(current, mc.player.getMainHandItem()) || !Double.isFinite(wheel) || wheel == 0) {
            return;
        }
        if (current != target) {
            target = current;
            offered = current.goods();
            held = mc.player.getMainHandItem().copy();
            quantity = 1;
            resetCheck();
        }
        var step = mc.player.isShiftKeyDown() ? 8 : 1;
        // The wheel amount is clamped to a magnitude of 1 to 64, keeping its sign: a delta of -0.5
        // becomes -1, and 3 becomes 3.
        var delta = (long) Math.copySign(Math.max(1, Math.min(64, Math.abs(wheel))), wheel);
        // With shift held and quantity 60, one notch gives 68, which is clamped to 64 when the
        // counter's limit is 64.
        var next = Math.clamp(quantity + delta * step, 1, selectionLimit(current));
        if (quantity != next) {
            quantity = next;
            resetCheck();
        }
        // Consuming the scroll keeps it from also moving the hotbar selection.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void use(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        var mc = Minecraft.getInstance();
        var current = hovered(mc);
        if (current == null || !canOffer(current, mc.player.getMainHandItem())) {
            return;
        }
        // The selected quantity applies only to the counter that was tracked; a counter seen for
        // the first time trades 1.
        var count = current == target ? quantity : 1;
        PacketDistributor.sendToServer(new TradeCounterInteraction.Request(current.getBlockPos(), count, ++request, true));
        resetCheck();
        // Cancelling and suppressing the swing stops the normal item use from also happening.
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        var mc = Minecraft.getInstance();
        var current = hovered(mc);
        if (current == null || mc.options.hideGui) {
            return;
        }
        var stack = mc.player.getMainHandItem();
        var count = current == target ? quantity : 1;
        var has = canOffer(current, stack) && stack.getCount() >= count;
        var result = current == target ? tradeResult : null;
        var available = has && result == TradeCounterBlockEntity.TradeResult.AVAILABLE;
        // Green means the server reported the trade available, grey means the player holds enough
        // but no answer has arrived yet, and red covers every other case.
        var color = available ? 0xFF81EB8A : has && result == null ? 0xFFDEDEDE : 0xFFF08080;
        // Total price is unit price times count; for example, 2.5 × 4 gives 10.0.
        var amount = current.unitPrice().multiply(BigDecimal.valueOf(count));
        // A missing or short stack takes precedence over any server status.
        var status = !has ? key("hover_missing") : result == null ? null : TradeCounterInteraction.tradeStatus(result);
        var graphics = event.getGuiGraphics();
        var center = graphics.guiWidth() / 2;
        var y = graphics.guiHeight() - 100;
        var left = center - 36;
        var right = center + 15;
        graphics.fill(left - 2, y + 1, right + 23, y + 20, 0x55000000);
        RenderSystem.enableBlend();
        AllGuiTextures.TRADE_OVERLAY.render(graphics, center - 48, y - 19);
        (has ? AllGuiTextures.HOTSLOT_ACTIVE : AllGuiTextures.HOTSLOT).render(graphics, left, y);
        (available ? AllGuiTextures.HOTSLOT_ARROW : AllGuiTextures.HOTSLOT_ARROW_BAD).render(graphics, center - 10, y + 4);
        (available ? AllGuiTextures.HOTSLOT_ACTIVE : AllGuiTextures.HOTSLOT).render(graphics, right, y);
        BlueprintOverlayRenderer.drawItemStack(graphics, mc, left, y, current.goods().copyWithCount(count), Integer.toString(count));
        // A zero total is shown as a donation: no currency ticket is drawn, and the summary uses
        // the donation text.
        var donation = amount.signum() == 0;
        if (!donation) {
            drawCurrencyFace(graphics, mc.font, current.currencyFace(), current.currencyIssuer(), right + 3, y + 7);
        }
        RenderSystem.disableBlend();
        var goods = current.goods().getHoverName().copy().append(" ×" + count);
        var payment = TicketCurrency.withSymbol(TicketCurrency.format(amount))
                + (current.currencyName().isBlank() ? "" : " " + current.currencyName());
        var issuer = current.currencyIssuer().isBlank()
                ? Component.translatable("tooltip.create_afn.unknown_player") : Component.literal(current.currencyIssuer());
        var summary = donation ? key("hover_donation", goods) : key("hover_payment", goods, payment, issuer);
        // The summary is cut to the GUI width minus 12 pixels, so long item or currency names
        // cannot overflow the screen.
        var line = Language.getInstance().getVisualOrder(mc.font.substrByWidth(summary, graphics.guiWidth() - 12));
        graphics.drawCenteredString(mc.font, line, center, y + 29, color);
        if (status != null) {
            graphics.drawCenteredString(mc.font, status, center, y + 41, color);
        }
        graphics.drawCenteredString(mc.font, key("hover_remaining", current.remaining()), center, y + 53, 0xFFDEDEDE);
    }

    /**
     * Draws a 16×8 miniature of the currency ticket: an inked face scales its 64×32 paper texture
     * down, and any other face is a plain parchment fill.
     */
    private static void drawCurrencyFace(GuiGraphics graphics, Font font, TicketFace face, String issuer, int x, int y) {
        final var width = 16;
        final var height = 8;
        final var texture = face.hasInk() ? TicketPrintTextures.paper(face) : null;
        if (texture == null) {
            graphics.fill(x, y, x + width, y + height, 0xFFF1E6C9);
        } else {
            graphics.blit(texture, x, y, width, height, 0F, 0F, 64, 32, 64, 32);
        }
        if (face.watermark() && !issuer.isEmpty()) {
            // `unit` is half a pixel, so the watermark is laid out in 11.75 × 1.25 space and
            // right-aligned at x + 12.75, y + 6.2.
            var unit = width / 32F;
            var mark = TicketWatermark.layout(font, issuer, 23.5F * unit, 2.5F * unit);
            graphics.pose().pushPose();
            graphics.pose().translate(x + 25.5F * unit - mark.width() * mark.scale(), y + 12.4F * unit, 0F);
            graphics.pose().scale(mark.scale(), mark.scale(), 1F);
            // The text colour has alpha 0x94, so the watermark draws partly transparent over the
            // paper.
            graphics.drawString(font, mark.text(), 0, 0, 0x945A4936, false);
            graphics.pose().popPose();
        }
    }

    /**
     * Draws a box on the station bound to a held merchant item, and a connection line from the
     * looked-at placement spot to that box.
     */
    private static void previewStation(Minecraft mc) {
        var stack = mc.player.getMainHandItem();
        if (!TradingStations.isMerchantItem(stack)) {
            return;
        }
        var station = TradingStations.boundStation(mc.level, stack);
        if (station == null) {
            return;
        }
        var end = Vec3.atCenterOf(station);
        var loaded = mc.level.hasChunkAt(station);
        // In an unloaded chunk the station cannot be checked, so it is shown as existing.
        var stationExists = !loaded
                || mc.level.getBlockEntity(station) instanceof StationBlockEntity;
        var color = new Color(stationExists ? 0x9EDE73 : 0xFF7171);
        if (mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            var source = hit.getBlockPos();
            // A block that can't be replaced is swapped for its neighbour on the hit face, which
            // is where a placed block would go.
            if (!mc.level.getBlockState(source).canBeReplaced()) {
                source = source.relative(hit.getDirection());
            }
            color = new Color(stationExists && TradingStations.inRange(source, station) ? 0x9EDE73 : 0xFF7171);
            PackagePortTargetSelectionHandler.animateConnection(mc, Vec3.atBottomCenterOf(source), end, color);
        }
        // The fixed key keeps a single outline that follows the station; the box has zero size at
        // the block centre.
        Outliner.getInstance().chaseAABB("afn-trade-station", new AABB(end, end))
                .colored(color)
                .lineWidth(0.2f)
                .disableLineNormals();
    }

    private static @Nullable TradeCounterBlockEntity hovered(Minecraft mc) {
        // Returns nothing while a screen is open, for spectators, for non-block hits, for counters
        // not advertising an order, and when the hit is on the counter's own controls.
        if (mc.screen != null || mc.player == null || mc.level == null || mc.player.isSpectator()
                || !(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK
                || !(mc.level.getBlockEntity(hit.getBlockPos()) instanceof TradeCounterBlockEntity counter)
                || !counter.advertisesOrder() || TradeCounterInteraction.usesControls(mc.player, counter, hit)) {
            return null;
        }
        return counter;
    }

    private static boolean canOffer(TradeCounterBlockEntity counter, ItemStack stack) {
        // An empty stack never qualifies; otherwise item and components must both match the goods.
        return !stack.isEmpty() && ItemStack.isSameItemSameComponents(counter.goods(), stack);
    }

    private static int selectionLimit(TradeCounterBlockEntity counter) {
        // Stock of 100 with a max stack of 64 gives 64; stock of 0 still gives 1, so `Math.clamp`
        // always gets a valid range.
        return Math.max(1, Math.min(counter.remaining(), counter.goods().getMaxStackSize()));
    }

    private static void resetCheck() {
        // Clearing the result and bumping the id discards any reply still on its way.
        tradeResult = null;
        request++;
        nextCheck = Long.MIN_VALUE;
    }

    private static MutableComponent key(String key, Object... args) {
        return Component.translatable("gui.create_afn.trading." + key, args);
    }
}

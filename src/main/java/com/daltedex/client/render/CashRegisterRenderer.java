/*
 * Renders a cash register block entity and hides the block outline when a cash register is
 * targeted. The pose is centred and turned by the block's facing, then tilted for the console. On
 * the console it draws up to two boards in their sockets and the balance text. The pose is then
 * untilted for the price and any inscription on the opposite face. Each text goes through draw(),
 * which scales it to fit a box given in sixteenths of a block.
 */
package com.daltedex.client.render;

import com.daltedex.AFNItems;
import com.daltedex.ticket.TicketCurrency;
import com.daltedex.trading.cashregister.CashRegisterBlock;
import com.daltedex.trading.cashregister.CashRegisterBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;

@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class CashRegisterRenderer
        implements BlockEntityRenderer<CashRegisterBlockEntity> {

    /**
     * One model pixel, a sixteenth of a block; text boxes and pivot offsets are given in these
     * units.
     */
    private static final float PIXEL = 1 / 16f;
    private final Font font;

    public CashRegisterRenderer(BlockEntityRendererProvider.Context context) {
        font = context.getFont();
    }

    @Override
    public int getViewDistance() {
        // Drawn up to 32 blocks away.
        return 32;
    }

    /**
     * Cancels the outline drawn around a targeted block whenever that block is a cash register;
     * with no client level loaded nothing is cancelled.
     */
    @SubscribeEvent
    public static void hideOutline(RenderHighlightEvent.Block event) {
        var level = Minecraft.getInstance().level;
        if (level != null
                && level.getBlockState(event.getTarget().getBlockPos()).getBlock()
                        instanceof CashRegisterBlock)
            event.setCanceled(true);
    }

    @Override
    public void render(
            CashRegisterBlockEntity register,
            float partialTick,
            PoseStack poses,
            MultiBufferSource buffers,
            int light,
            int overlay
    ) {
        var level = register.getLevel();
        // Without a level nothing is drawn, since the board models are rendered with it.
        if (level == null)
            return;
        poses.pushPose();
        poses.translate(.5, 0, .5);
        // Negated facing yaw turns the model to the block's direction around the centred origin.
        poses.mulPose(Axis.YP.rotationDegrees(
                -register.getBlockState().getValue(CashRegisterBlock.FACING).toYRot()
        ));

        // Boards and the balance display follow the tilted console.
        poses.pushPose();
        rotateConsole(poses);
        // Two board sockets, 0 and 1; an empty slot is skipped.
        for (int index = 0; index < 2; index++) {
            var board = register.board(index);
            if (board.isEmpty())
                continue;
            boolean authenticated = AFNItems.isAuthBoard(board);
            poses.pushPose();
            TicketingDeviceBlockEntityRenderer.applyTopSocketPose(
                    poses, CashRegisterBlock.socket(index), authenticated, 180f
            );
            // The face draws the board title and calls back with a target buffer source for the
            // board model itself.
            FrequencyBoardFace.render(
                    register.boardTitle(index),
                    authenticated,
                    poses,
                    buffers,
                    light,
                    target -> TicketingDeviceBlockEntityRenderer.renderBoardModel(
                            level,
                            register.getBlockPos().hashCode(),
                            board,
                            poses,
                            target,
                            light,
                            overlay
                    )
            );
            poses.popPose();
        }

        // Balance display, drawn at full brightness.
        poses.translate(0.271875, 0.6221875, 0.05625000000000002);
        poses.mulPose(Axis.XP.rotationDegrees(90f));
        draw(
                poses,
                buffers,
                TicketCurrency.withSymbol(register.balanceText()),
                8.7f,
                1.54f,
                true,
                0xFFC0EF93,
                15728880
        );
        // Leaves the console tilt, so price and inscription sit on the untilted body.
        poses.popPose();

        // Price and inscription on the opposite face.
        poses.translate(0, 0, -0.422375);
        // The step and half turn move to the opposite face and turn the text to face outward from
        // it.
        poses.mulPose(Axis.YP.rotationDegrees(180f));
        // The price is drawn in its own push so the inscription below starts from the face origin,
        // not from the price height.
        poses.pushPose();
        poses.translate(0, 0.3109375, 0);
        draw(
                poses,
                buffers,
                TicketCurrency.withSymbol(register.priceText()),
                42.8f / 4f,
                1.85f,
                false,
                0xFF412615,
                light
        );
        poses.popPose();
        if (!register.inscription().isBlank()) {
            // The inscription sits 2.75 pixels higher and a tiny step along z; blank inscriptions
            // are skipped.
            poses.translate(0, 2.75 * PIXEL, 1 / 2048f);
            draw(
                    poses,
                    buffers,
                    register.inscription(),
                    42.8f / 4f,
                    9.6f / 8f,
                    false,
                    0xFF412615,
                    light
            );
        }
        poses.popPose();
    }

    // Tilts the console 22.5 degrees around its pivot.
    private static void rotateConsole(PoseStack poses) {
        // Moving to the pivot, rotating and moving back makes the tilt turn about the point (y 9
        // px, z -4.75 px) rather than the block origin.
        double pivotY = 9 * PIXEL;
        double pivotZ = -4.75 * PIXEL;
        poses.translate(0, pivotY, pivotZ);
        poses.mulPose(Axis.XP.rotationDegrees(22.5f));
        poses.translate(0, -pivotY, -pivotZ);
    }

    /**
     * Text is scaled uniformly to fit maxWidth by maxHeight pixels and anchored at the current
     * pose origin.
     */
    private void draw(
            PoseStack poses,
            MultiBufferSource buffers,
            String text,
            float maxWidth,
            float maxHeight,
            boolean topFacing,
            int color,
            int light
    ) {
        var visual = Component.literal(text).getVisualOrderText();
        int pixels = font.width(visual);
        if (pixels == 0)
            return; // nothing to draw; also avoids dividing by zero
        // The tighter of the width and height limits wins. With a line height of 9, a 30-pixel
        // price in a 10.7 by 1.85 box gives min(0.357, 0.206) = 0.206, times 1/16 = about 0.0129
        // blocks per font pixel.
        float scale = Math.min(maxWidth / pixels, maxHeight / font.lineHeight) * PIXEL;
        // Text on a vertical face gets a negative Y scale; top-facing text under the 90-degree X
        // turn keeps a positive one.
        poses.scale(scale, topFacing ? scale : -scale, scale);
        // Top-facing text is right-aligned to the origin (x = -width), other text is centred (x =
        // -width / 2); both are centred vertically on the line height.
        font.drawInBatch(
                visual,
                topFacing ? -pixels : -pixels / 2f,
                -font.lineHeight / 2f,
                color,
                false,
                poses.last().pose(),
                buffers,
                Font.DisplayMode.POLYGON_OFFSET,
                0,
                light
        );
    }
}

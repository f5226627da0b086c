/*
 * Draws the dynamic parts of a ticketing device. An invoice machine gets a workbench scene: a
 * platen that follows a mechanical press two blocks above, the paper held in its depot moving
 * along its belt path, and finished tickets set out in a ring. Any other device gets up to two
 * frequency boards placed on the sockets given by TicketingFrequencySlot. The static pose helpers
 * and renderBoardModel are package-visible, and the trade counter renderer uses them for its own
 * board sockets. Every pose push is matched by a pop in a finally block, so the caller's stack is
 * left as it was.
 */
package com.daltedex.client.render;

import com.daltedex.AFNItems;
import com.daltedex.block.DeviceKind;
import com.daltedex.block.TicketingDeviceBlock;
import com.daltedex.block.TicketingFrequencySlot;
import com.daltedex.block.entity.TicketWorkbenchDepot;
import com.daltedex.block.entity.TicketingDeviceBlockEntity;
import com.daltedex.client.AFNClientModels;
import com.daltedex.ticket.TicketData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.content.kinetics.press.MechanicalPressBlockEntity;
import com.simibubi.create.content.kinetics.press.PressingBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxRenderer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

public final class TicketingDeviceBlockEntityRenderer implements BlockEntityRenderer<TicketingDeviceBlockEntity> {

    private static final float BOARD_WIDTH_PIXELS = 13f;

    public TicketingDeviceBlockEntityRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(TicketingDeviceBlockEntity device, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Invoice machines take the workbench path and return early, so they never draw boards.
        DeviceKind kind = device.kind();
        Direction facing = facingOf(device.getBlockState());
        if (kind.isInvoiceMachine()) {
            renderWorkbench(device, partialTick, facing, poseStack, bufferSource, packedLight, packedOverlay);
            return;
        }
        // Board slots 0 and 1 are drawn in turn, and renderBoard skips a slot whose stack is
        // empty.
        for (int slot = 0; slot < 2; slot++) {
            renderBoard(
                    device,
                    device.frequencyBoard(slot),
                    device.frequencyBoardTitle(slot),
                    slot,
                    facing,
                    poseStack,
                    bufferSource,
                    packedLight,
                    packedOverlay
            );
        }
    }

    private static void renderWorkbench(
            TicketingDeviceBlockEntity table,
            float partialTick,
            Direction facing,
            PoseStack poses,
            MultiBufferSource buffers,
            int light,
            int overlay
    ) {
        // With no depot there is nothing to draw, not even the platen.
        TicketWorkbenchDepot depot = table.workbenchDepot();
        if (depot == null) {
            return;
        }

        TransportedItemStack paper = depot.heldPaper();
        // A missing paper counts as zero sheets, and that count sets the paper surface height the
        // platen stops at.
        int count = paper == null ? 0 : paper.stack.getCount();
        // Without a press two blocks above in belt mode, the platen stays at its rest offset of 0.
        float platen = 0f;
        if (table.getLevel() != null
                && table.getLevel().getBlockEntity(table.getBlockPos().above(2)) instanceof MechanicalPressBlockEntity press) {
            var pressing = press.getPressingBehaviour();
            if (pressing.mode == PressingBehaviour.Mode.BELT) {
                // With the head offset at 0 this is 2 blocks. If it minus the surface height is
                // 0.5, the clamp gives 0; if it is -0.3, the clamp gives -0.16250002.
                float basinToPress = 2f - pressing.getRenderedHeadOffset(partialTick) * pressing.mode.headOffset;
                // The platen follows the press head two blocks above down to the paper surface, within its travel.
                platen = Math.clamp(basinToPress - TicketItemRenderer.paperSurfaceHeight(count),
                        -0.16250002f, 0f);
            }
        }

        Minecraft client = Minecraft.getInstance();
        BakedModel platenModel = client.getModelManager().getModel(AFNClientModels.TICKET_WORKBENCH_PLATEN);
        // The outer push is popped in the finally block even if a model or item render throws.
        poses.pushPose();
        try {
            // One global transform keeps the platen and every paper on the same synchronized timeline.
            poses.translate(0f, platen, 0f);
            poses.pushPose();
            // Turning about the block centre by 180 minus the facing yaw aligns the platen model
            // with the block's facing.
            poses.translate(.5f, 0f, .5f);
            poses.mulPose(Axis.YP.rotationDegrees(180f - facing.toYRot()));
            poses.translate(-.5f, 0f, -.5f);
            client.getBlockRenderer().getModelRenderer().renderModel(poses.last(), buffers.getBuffer(RenderType.solid()), table.getBlockState(),
                    platenModel, 1f, 1f, 1f, light, overlay, ModelData.EMPTY, null);
            poses.popPose();

            if (paper != null) {
                poses.pushPose();
                Direction from = paper.insertedFrom;
                // Paper inserted vertically gets no offset and sits at the depot origin.
                if (from.getAxis().isHorizontal()) {
                    float along = Mth.lerp(partialTick, paper.prevBeltPosition, paper.beltPosition);
                    // The offset points toward the side opposite the insertion side. With along at
                    // 0 it is half a block; at 0.5 it is zero, the centre; at 1 it is half a block
                    // past the centre.
                    Vec3 entry = Vec3.atLowerCornerOf(from.getOpposite().getNormal()).scale(.5f - along);
                    float side = Mth.lerp(partialTick, paper.prevSideOffset, paper.sideOffset);
                    Direction lateral = from.getClockWise();
                    // The sideways offset is applied along the insertion direction turned
                    // clockwise.
                    poses.translate(entry.x + lateral.getStepX() * side, 0, entry.z + lateral.getStepZ() * side);
                }
                // Only a virtual table reads the face and owner from the paper's own ticket data;
                // otherwise, or when the stack has no ticket data, the table's invoice face and
                // owner are used.
                TicketData ink = table.isVirtual()
                        ? TicketData.fromStack(paper.stack).orElse(null)
                        : null;
                // The held paper turns by its own transported angle, while output tickets below
                // use a yaw derived from their slot.
                TicketItemRenderer.renderOnWorkbench(
                        ink == null ? table.invoicePaperFace() : ink.face(),
                        ink == null ? table.invoicePaperOwner() : ink.ownerName(),
                        count,
                        poses,
                        buffers,
                        light,
                        overlay,
                        paper.angle
                );
                poses.popPose();
            }

            // Finished tickets are spread around a ring by their slot instead of stacking on one point.
            if (!table.invoiceOutput().isEmpty()) {
                java.util.List<TicketingDeviceBlockEntity.PaperVisual> output = table.invoiceOutput();
                for (int stackIndex = 0; stackIndex < output.size(); stackIndex++) {
                    var item = output.get(stackIndex);
                    // Each slot step is 45 degrees, so eight slots go round the ring. Slot 2 gives
                    // cos 0 and sin 1, which puts its ticket at (0.5, 0.83).
                    float angle = item.slot() * ((float) Math.PI / 4f);
                    poses.pushPose();
                    poses.translate(.5f + Mth.cos(angle) * .33f, 0f, .5f + Mth.sin(angle) * .33f);
                    // Scaling by 0.51 about the ring point draws each output ticket at about half
                    // size, centred there.
                    poses.scale(.51f, 1f, .51f);
                    poses.translate(-.5f, 0f, -.5f);
                    TicketItemRenderer.renderOnWorkbench(item.face(), item.owner(), item.count(), poses, buffers, light, overlay, item.slot() * 73f);
                    poses.popPose();
                }
            }
        } finally {
            poses.popPose();
        }
    }

    private static void renderBoard(
            TicketingDeviceBlockEntity device,
            ItemStack board,
            String owner,
            int slot,
            Direction facing,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay
    ) {
        // An empty slot draws nothing.
        if (board.isEmpty()) {
            return;
        }
        boolean authBoard = AFNItems.isAuthBoard(board);
        poseStack.pushPose();
        try {
            // An item that is not a board is shown as a flat item in a value box at its socket, in
            // place of a board model.
            if (!AFNItems.isBoard(board)) {
                TicketingFrequencySlot socket = TicketingFrequencySlot.of(device.kind(), slot);
                poseStack.translate(.5, 0, .5);
                poseStack.mulPose(Axis.YP.rotationDegrees(yRotation(device.kind(), facing)));
                // For a socket 4 pixels wide the ratio is 1, which gives a scale of 0.4975 and
                // pulls the item 0.01 pixel inward in z.
                float ratio = (float) (socket.width() / 4.0);
                poseStack.translate((socket.x() - 8.0) / 16.0, socket.y() / 16.0,
                        (socket.z() - 0.01 * ratio - 8.0) / 16.0);
                float scale = .4975f * ratio;
                poseStack.scale(scale, scale, scale);
                ValueBoxRenderer.renderItemIntoValueBox(
                        board,
                        poseStack,
                        bufferSource,
                        packedLight,
                        packedOverlay
                );
                // Returning inside the try still runs the finally block, which pops the pose.
                return;
            }
            // Both device boards and auth cards go through the same slot pose, and the auth flag
            // changes only the depth offset.
            applySlotPose(poseStack, device.kind(), facing, slot, authBoard);
            // The owner title and board face are drawn around the callback, which renders the item
            // model. Its seed comes from the block position hash, so it is the same every frame.
            FrequencyBoardFace.render(owner, authBoard, poseStack, bufferSource, packedLight, buffers -> renderBoardModel(
                    device.getLevel(),
                    device.getBlockPos().hashCode(),
                    board,
                    poseStack,
                    buffers,
                    packedLight,
                    packedOverlay
            ));
        } finally {
            poseStack.popPose();
        }
    }

    /** Places the board on its socket of the device. */
    static void applySlotPose(PoseStack poseStack, DeviceKind kind, Direction facing, int index, boolean authCard) {
        // The rotation pivots on the block centre, so the socket coordinates after it are measured
        // in the device's facing frame.
        poseStack.translate(.5f, 0f, .5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(yRotation(kind, facing)));
        TicketingFrequencySlot slot = TicketingFrequencySlot.of(kind, index);
        // Upward-facing sockets lay the board flat in place of standing it on a side.
        if (slot.outward() == net.minecraft.core.Direction.UP) {
            applyTopSocketPose(poseStack, slot, authCard);
            return;
        }
        // A board is treated as 13 pixels wide, so a 13-pixel socket gives 12.85 / 13, about
        // 0.988.
        float scale = (float) ((slot.width() - .15) / 13.0);
        // Centre of the socket depth, pushed outward by the board's offset from the rim.
        double okCenterOutward = slot.depth() / 2.0 + boardOffsetFromRim(scale, authCard);
        net.minecraft.core.Direction outward = slot.outward();
        // Socket pixel coordinates run from 0 to 16, so subtracting 8 and dividing by 16 turns
        // them into block offsets from the centre.
        poseStack.translate(
                (slot.x() - 8.0 + outward.getStepX() * okCenterOutward) / 16.0,
                slot.y() / 16.0,
                (slot.z() - 8.0 + outward.getStepZ() * okCenterOutward) / 16.0
        );
        // East-facing sockets turn the board to face outward.
        if (outward == net.minecraft.core.Direction.EAST) {
            poseStack.mulPose(Axis.YP.rotationDegrees(-90f));
        }
        poseStack.scale(scale, scale, scale);
        // The item model spans one unit from its corner, so this shift centres it on the socket
        // point.
        poseStack.translate(-.5f, -.5f, -.5f);
    }

    /**
     * Places a board flat on a top-facing socket, optionally turned by the given yaw.
     */
    static void applyTopSocketPose(PoseStack poses, TicketingFrequencySlot slot, boolean authCard) {
        // A yaw of 0 skips the extra turn, so this overload lays the board flat with no rotation.
        applyTopSocketPose(poses, slot, authCard, 0f);
    }

    /**
     * Puts the board at the socket's top face height plus its rim offset, applies the optional
     * yaw, then tips the board 90 degrees about X so it lies flat. After that it scales by the
     * socket width and centres the model on the socket.
     */
    static void applyTopSocketPose(PoseStack poses, TicketingFrequencySlot slot, boolean authCard, float yaw) {
        float scale = (float) ((slot.width() - .15) / 13.0);
        double distanceFromTop = boardOffsetFromRim(scale, authCard);
        poses.translate(
                (slot.x() - 8.0) / 16.0,
                (slot.face() + distanceFromTop) / 16.0,
                (slot.z() - 8.0) / 16.0
        );
        if (yaw != 0f) {
            poses.mulPose(Axis.YP.rotationDegrees(yaw));
        }
        poses.mulPose(Axis.XP.rotationDegrees(90f));
        poses.scale(scale, scale, scale);
        poses.translate(-.5f, -.5f, -.5f);
    }

    private static double boardOffsetFromRim(float scale, boolean authCard) {
        // The board's back sits at a different depth in the auth card model than in the plain board model.
        double backWithinBakedModel = authCard ? 6.16 : 9.0;
        // Plain board at scale 1: 0.01 + (9 - 8) = 1.01 pixels. Auth card at scale 1: 0.01 + (6.16
        // - 8) = -1.83 pixels.
        return 0.01 + (backWithinBakedModel - 8.0) * scale;
    }

    /**
     * Renders the board's item model at the current pose.
     */
    static void renderBoardModel(
            Level level,
            int seed,
            ItemStack board,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay
    ) {
        ItemRenderer itemRenderer = Minecraft.getInstance().getItemRenderer();
        // Dynamic models are unwrapped so the original model's passes are rendered.
        BakedModel model = itemRenderer.getModel(board, level, null, seed);
        BakedModel originalModel = model instanceof DynamicItemBakedModel dynamic
                ? dynamic.originalModel()
                : model;
        // Each render pass is drawn once for every render type it reports, each into a buffer with
        // glint applied when the board has foil.
        for (BakedModel pass : originalModel.getRenderPasses(board, true)) {
            for (RenderType renderType : pass.getRenderTypes(board, true)) {
                VertexConsumer consumer = ItemRenderer.getFoilBufferDirect(
                        bufferSource,
                        renderType,
                        true,
                        board.hasFoil()
                );
                itemRenderer.renderModelLists(pass, board, packedLight, packedOverlay, poseStack, consumer);
            }
        }
    }

    /**
     * A block state without the facing property falls back to north.
     */
    private static Direction facingOf(BlockState state) {
        return state.hasProperty(TicketingDeviceBlock.FACING)
                ? state.getValue(TicketingDeviceBlock.FACING)
                : Direction.NORTH;
    }

    /**
     * The auth card reader's yaw is always 90 degrees more than the other kinds for the same
     * facing, mod 360. Non-horizontal facings give 0.
     */
    private static float yRotation(DeviceKind kind, Direction facing) {
        if (kind == DeviceKind.AUTH_CARD_READER) {
            return switch (facing) {
                case NORTH -> 90f; case EAST -> 0f; case SOUTH -> -90f; case WEST -> 180f; default -> 0f;
            };
        }
        return switch (facing) {
            case NORTH -> 0f; case EAST -> -90f; case SOUTH -> 180f; case WEST -> 90f; default -> 0f;
        };
    }
}

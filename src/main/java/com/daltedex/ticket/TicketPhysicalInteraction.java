/*
 * Moves held ticket stacks out of a sneaking player's hand, either as a ground pile on the top
 * face of a solid block, into another player's inventory, or, in placeOrGiveOne, one ticket at a
 * time to whatever the player aims at. The client-side branches return SUCCESS without changing
 * anything, and the server does the transfer. Aiming uses a block ray cast (blockAtAim), then an
 * entity search cut short at that block hit (entityAtAim), then a pile search limited by
 * pileSightLimit. Inventory transfers use give, which reports how many items landed, and then
 * consume removes exactly that many from the sender.
 */
package com.daltedex.ticket;

import com.daltedex.item.TicketItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class TicketPhysicalInteraction {
    private TicketPhysicalInteraction() {
    }

    /**
     * Returns PASS for anything other than a sneaking, build-allowed, non-spectator click on an
     * upward face, so that normal item use goes ahead. On the server it tries to place the whole
     * held count.
     */
    public static InteractionResult place(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null || !player.isShiftKeyDown() || !player.mayBuild() || player.isSpectator()
                || context.getClickedFace() != Direction.UP) {
            return InteractionResult.PASS;
        }
        if (!(context.getLevel() instanceof ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }

        // Rebuilds a hit result from the context so that the same placeOnBlock check serves both
        // this path and the aimed path in placeOrGiveOne.
        BlockHitResult hit = new BlockHitResult(context.getClickLocation(), context.getClickedFace(), context.getClickedPos(), context.isInside());
        ItemStack held = context.getItemInHand();
        return placeOnBlock(level, player, held, held.getCount(), hit)
                ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    /**
     * Short-circuits in order, so GroundTicketPiles.place runs only for a top-face block hit the
     * player may use the item on and whose collision shape is not empty. The result is whatever
     * place reports.
     */
    private static boolean placeOnBlock(ServerLevel level, Player player, ItemStack held, int count, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        return hit.getType() == HitResult.Type.BLOCK
                && hit.getDirection() == Direction.UP
                && player.mayUseItemAt(pos, Direction.UP, held)
                && !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                && GroundTicketPiles.place(level, player, held, count, hit.getLocation(), pos);
    }

    public static InteractionResult handOver(Player from, Player to, ItemStack held) {
        // The zero passed to canInteractWithEntity means no extra reach is allowed beyond the
        // player's normal interaction range.
        if (!from.isShiftKeyDown() || from.isSpectator() || to.isSpectator()
                || !to.isAlive() || from == to || !from.canInteractWithEntity(to, 0)) {
            return InteractionResult.PASS;
        }
        if (from.level().isClientSide) {
            return InteractionResult.SUCCESS;
        }
        return handOver(from, to, held, held.getCount())
                ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    static Vec3 lookDirection(Player player) {
        return Vec3.directionFromRotation(player.getXRot(), player.getYRot());
    }

    static BlockHitResult blockAtAim(Player player) {
        Vec3 eye = player.getEyePosition();
        // Uses the longer of the two reaches so that one clip serves both the entity and the block
        // checks. The block path re-checks block reach later.
        double range = Math.max(player.blockInteractionRange(), player.entityInteractionRange());
        return player.level().clip(new ClipContext(eye, eye.add(lookDirection(player).scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
    }

    private static EntityHitResult entityAtAim(Player player, BlockHitResult block) {
        Vec3 eye = player.getEyePosition();
        double range = player.entityInteractionRange();
        Vec3 end = eye.add(lookDirection(player).scale(range));
        // The squared limit is the smaller of the entity reach and the distance to the block hit,
        // so an entity behind a wall is not found. Returns null when nothing pickable and
        // non-spectating lies on the ray.
        return ProjectileUtil.getEntityHitResult(player, eye, end, new AABB(eye, end).inflate(1),
                entity -> !entity.isSpectator() && entity.isPickable(),
                Math.min(range * range, eye.distanceToSqr(block.getLocation())));
    }

    private static double pileSightLimit(Player player, BlockHitResult block, EntityHitResult entity) {
        Vec3 eye = player.getEyePosition();
        Vec3 blocker = entity == null ? block.getLocation() : entity.getLocation();
        // Example: with an entity reach of 3 and the first blocker 2 blocks away, the limit is 2.
        // A clip that misses reports its ray end, so the limit falls back to the entity reach.
        return Math.min(player.entityInteractionRange(), eye.distanceTo(blocker));
    }

    public static double pileSightLimit(Player player) {
        BlockHitResult block = blockAtAim(player);
        return pileSightLimit(player, block, entityAtAim(player, block));
    }

    /**
     * Tries targets in priority order: an aimed pile, then an aimed player, then a block top with
     * no entity in between. Returns false only when none applies. Once a target is tried it
     * returns true even if nothing moved, and then the full menu state is resent so the client's
     * held stack is corrected.
     */
    public static boolean placeOrGiveOne(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        if (!(held.getItem() instanceof TicketItem) || !player.isShiftKeyDown() || player.isSpectator()) {
            return false;
        }

        ServerLevel level = player.serverLevel();
        BlockHitResult block = blockAtAim(player);
        EntityHitResult entityHit = entityAtAim(player, block);
        GroundTicketPiles.Location pile = GroundTicketPiles.aimed(player,
                pos -> GroundTicketPiles.locations(level, pos), pileSightLimit(player, block, entityHit));
        boolean moved;
        if (pile != null) {
            moved = GroundTicketPiles.addOrPlace(level, player, pile, held, 1);
        } else if (entityHit != null && entityHit.getEntity() instanceof Player recipient) {
            moved = recipient.isAlive() && player.canInteractWithEntity(recipient, 0)
                    && handOver(player, recipient, held, 1);
        } else if (entityHit == null && player.mayBuild() && block.getType() == HitResult.Type.BLOCK
                && block.getDirection() == Direction.UP
                && player.getEyePosition().distanceToSqr(block.getLocation())
                <= player.blockInteractionRange() * player.blockInteractionRange()) {
            moved = placeOnBlock(level, player, held, 1, block);
        } else {
            return false;
        }

        if (moved) {
            player.containerMenu.broadcastChanges();
        } else {
            player.containerMenu.broadcastFullState();
        }
        return true;
    }

    private static boolean handOver(Player from, Player to, ItemStack held, int count) {
        // Only the amount actually added is removed from the sender. The int cast holds because
        // added never exceeds the int count.
        long added = give(to, held, count);
        if (added == 0) {
            return false;
        }
        consume(from, held, (int) added);
        return true;
    }

    static void consume(Player player, ItemStack held, int count) {
        held.shrink(count);
        player.getInventory().setChanged();
    }

    /**
     * Fills TicketAutoStorage first, then tops up matching stacks, then uses empty slots, each up
     * to the inventory's stack limit for the sample. Returns how many were placed, which is less
     * than count when space runs out.
     */
    static long give(Player target, ItemStack sample, long count) {
        Inventory inventory = target.getInventory();
        int capacity = inventory.getMaxStackSize(sample);
        long left = count - TicketAutoStorage.collect(inventory, sample, count);
        for (int i = 0; i < inventory.items.size() && left > 0; i++) {
            ItemStack existing = inventory.items.get(i);
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, sample)) {
                // The max with zero keeps a stack already above capacity from giving a negative
                // move.
                int moved = (int) Math.min(left, Math.max(0, capacity - existing.getCount()));
                existing.grow(moved);
                left -= moved;
            }
        }
        for (int i = 0; i < inventory.items.size() && left > 0; i++) {
            if (inventory.items.get(i).isEmpty()) {
                int moved = (int) Math.min(left, capacity);
                // New slots get copies, so the sample stack's own count is not changed here.
                inventory.items.set(i, sample.copyWithCount(moved));
                left -= moved;
            }
        }
        if (left != count) {
            inventory.setChanged();
        }
        return count - left;
    }
}

/*
 * Sets the throttle detent of one placed wireless throttle from a client drag. The handler drops
 * the packet for dead, spectating or non-building players and for steps outside 0 to 15. It then
 * requires the packet's dimension to match the player's, the position to be loaded, in reach and
 * interactable, and the block to be a wireless throttle whose link behaviour lets this player
 * write. Only then does it delegate to adjustThrottle. inReach is public because the title payload
 * applies the same reach rule.
 */
package com.daltedex.network;

import com.daltedex.AFNBlocks;
import com.daltedex.DalteDex;
import com.daltedex.block.entity.WirelessControlBlockEntity;
import com.daltedex.security.TerminalSecurity;
import com.simibubi.create.content.redstone.link.LinkBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-to-server throttle drag that applies one detent (0 to 15) to a specific placed
 * controller.
 */
public record WirelessThrottlePayload(ResourceLocation dimension, BlockPos pos, int step)
    implements CustomPacketPayload {
  public static final Type<WirelessThrottlePayload> TYPE =
      new Type<>(DalteDex.id("wireless_throttle_grip"));
  /**
   * The step is decoded as any int; its range is enforced in handle, not here.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, WirelessThrottlePayload> CODEC =
      StreamCodec.composite(
          ResourceLocation.STREAM_CODEC, WirelessThrottlePayload::dimension,
          BlockPos.STREAM_CODEC, WirelessThrottlePayload::pos,
          ByteBufCodecs.VAR_INT, WirelessThrottlePayload::step,
          WirelessThrottlePayload::new);

  /** Normal block reach, or within one block beyond reach of the projected link center. */
  public static boolean inReach(Player player, BlockPos pos) {
    // Two ways pass: the usual block check with one extra block of slack, or eye distance to the
    // point from AFNLinkRange.projectedCenter. With an interaction range of 4.5, that point must
    // lie within 5.5 blocks (squared distance at most 30.25), so comparing squares avoids a square
    // root.
    return player.canInteractWithBlock(pos, 1.0) || player.getEyePosition().distanceToSqr(
        AFNLinkRange.projectedCenter(player.level(), pos)) <= Math.pow(player.blockInteractionRange() + 1.0, 2.0);
  }

  public static void handle(WirelessThrottlePayload payload, IPayloadContext ctx) {
    // Range checks come before any level access, so a step of -1 or 16 is dropped without touching
    // the world.
    if (!(ctx.player() instanceof ServerPlayer player) || !player.isAlive() || player.isSpectator()
        || !player.mayBuild() || payload.step < 0 || payload.step > 15) return;
    ServerLevel level = player.serverLevel();
    if (!level.dimension().location().equals(payload.dimension) || !level.isLoaded(payload.pos)
        || !inReach(player, payload.pos) || !level.mayInteract(player, payload.pos)) return;
    // The block state check restricts this to throttle blocks, since the same block entity type
    // can back other controls; the current state is passed on so adjustThrottle works from what is
    // actually placed.
    if (level.getBlockEntity(payload.pos) instanceof WirelessControlBlockEntity control
        && control.getBlockState().is(AFNBlocks.WIRELESS_THROTTLE.get())
        && TerminalSecurity.canWriteTerminal(
            control.getBehaviour(LinkBehaviour.TYPE), player.getUUID()))
      AFNBlocks.WIRELESS_THROTTLE.get().adjustThrottle(level, payload.pos, control.getBlockState(), payload.step);
  }

  @Override public Type<WirelessThrottlePayload> type() { return TYPE; }
}

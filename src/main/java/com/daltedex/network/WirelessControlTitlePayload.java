/*
 * Renames a placed wireless control on the server. The codec carries the dimension, the position,
 * the title the client last saw and the new title. The handler first rejects spectators and
 * players who may not build. It then checks the target location, reusing
 * WirelessThrottlePayload.inReach for reach. It writes the new title only when the block entity
 * still shows the expected title and the terminal security of its link behaviour lets this player
 * write.
 */
package com.daltedex.network;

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
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Edits a placed control title on the server. */
public record WirelessControlTitlePayload(ResourceLocation dimension, BlockPos pos, String original, String title)
    implements CustomPacketPayload {
  public static final Type<WirelessControlTitlePayload> TYPE =
      new Type<>(DalteDex.id("wireless_control_title"));
  /**
   * Both titles are capped at 64 characters by the codec itself, so an oversized title is rejected
   * while decoding, before handle ever runs.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, WirelessControlTitlePayload> CODEC =
      StreamCodec.composite(
          ResourceLocation.STREAM_CODEC, WirelessControlTitlePayload::dimension,
          BlockPos.STREAM_CODEC, WirelessControlTitlePayload::pos,
          ByteBufCodecs.stringUtf8(64), WirelessControlTitlePayload::original,
          ByteBufCodecs.stringUtf8(64), WirelessControlTitlePayload::title,
          WirelessControlTitlePayload::new);

  public static void handle(WirelessControlTitlePayload payload, IPayloadContext ctx) {
    // Rejected requests return silently, and the client receives no feedback.
    if (!(ctx.player() instanceof ServerPlayer player) || player.isSpectator() || !player.mayBuild()) return;
    ServerLevel level = player.serverLevel();
    // The position must be in the player's current dimension, loaded, in reach and interactable
    // before the block entity is read. Loaded is checked before reach, since the projected
    // center reads the level at this position.
    if (!level.dimension().location().equals(payload.dimension)
        || !level.isLoaded(payload.pos) || !WirelessThrottlePayload.inReach(player, payload.pos)
        || !level.mayInteract(player, payload.pos)) return;
    // Comparing against the original title works as a compare-and-set: if someone else renamed the
    // control after this client read it, the stale edit is dropped instead of overwriting theirs.
    if (level.getBlockEntity(payload.pos) instanceof WirelessControlBlockEntity control
        && control.title().equals(payload.original)
        && TerminalSecurity.canWriteTerminal(
            control.getBehaviour(LinkBehaviour.TYPE), player.getUUID()))
      control.setTitle(payload.title);
  }

  @Override public Type<WirelessControlTitlePayload> type() { return TYPE; }
}

/*
 * Swaps the stream codecs that three dashpanels classes build from serialization codecs in their
 * static initializers. Each one is built by PanelChannelTextCodec.config instead, which sets the
 * text handling used by these packets and module info.
 */
package com.daltedex.mixin.compat.dashpanels;

import com.daltedex.compat.dashpanels.PanelChannelTextCodec;
import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = {
		"moth.boxxed.panels.network.packet.ConfigureModulePacket",
		"moth.boxxed.panels.network.packet.DefaultModuleUpdatePacket",
		"moth.boxxed.panels.api.module.Module$ModuleInfo"
}, remap = false)
public abstract class PanelTextPacketMixin {
	// No ordinal is given, so every fromCodec call inside these static initializers is redirected,
	// for each element type T.
	@Redirect(
			method = "<clinit>",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/network/codec/ByteBufCodecs;fromCodec(Lcom/mojang/serialization/Codec;)Lnet/minecraft/network/codec/StreamCodec;")
	)
	private static <T> StreamCodec<ByteBuf, T> create_afn$configTextBudget(final Codec<T> codec) {
		return PanelChannelTextCodec.config(codec);
	}
}

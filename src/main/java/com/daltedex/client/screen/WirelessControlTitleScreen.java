/*
 * Opens the shared inscription screen to edit the title of a wireless control block at `pos`,
 * checking input with WirelessPanelTitle::valid. When the edit is done it sends the dimension,
 * position, original and edited title to the server; with no client level loaded nothing is sent.
 */
package com.daltedex.client.screen;

import com.daltedex.data.WirelessPanelTitle;
import com.daltedex.network.WirelessControlTitlePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class WirelessControlTitleScreen extends BlockInscriptionScreen {
    public WirelessControlTitleScreen(BlockPos pos, String original) {
        super(Component.translatable("gui.create_afn.wireless_control.title"), original, 8,
                WirelessPanelTitle::valid, edited -> {
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null)
                PacketDistributor.sendToServer(new WirelessControlTitlePayload(level.dimension().location(),
                        pos, original, edited));
        });
    }
}

// Stand-in for Create: the client's request to clear the open ghost menu.
package com.simibubi.create.foundation.gui.menu;

import net.minecraft.server.level.ServerPlayer;

public class ClearMenuPacket {
    public static final ClearMenuPacket INSTANCE = new ClearMenuPacket();

    public void handle(ServerPlayer player) {
        if (player != null && player.containerMenu instanceof IClearableMenu menu) menu.clearContents();
    }
}

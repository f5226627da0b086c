// Stand-in for CC: Tweaked: the client side of a computer's input, sending typed events for a menu to the server.
package dan200.computercraft.client.gui;

import dan200.computercraft.client.network.ClientNetworking;
import dan200.computercraft.core.input.ComputerInput;
import dan200.computercraft.shared.network.server.KeyEventServerMessage;

import java.nio.ByteBuffer;

import net.minecraft.world.inventory.AbstractContainerMenu;

public final class ClientComputerInput implements ComputerInput {
    private final AbstractContainerMenu menu;

    public ClientComputerInput(AbstractContainerMenu menu) {
        this.menu = menu;
    }

    @Override
    public void charTyped(byte chr) {
        ClientNetworking.sendToServer(new KeyEventServerMessage(menu, KeyEventServerMessage.Action.CHAR, chr & 0xFF));
    }

    @Override
    public void paste(ByteBuffer contents) {
        while (contents.hasRemaining()) charTyped(contents.get());
    }
}

// Stand-in for CC: Tweaked: a terminal's contents packed for the network (text and colours, then cursor and palette).
package dan200.computercraft.shared.computer.terminal;

import net.minecraft.network.FriendlyByteBuf;

public class TerminalState {
    private final int width;
    private final int height;
    private final byte[] contents;

    public TerminalState(int width, int height, byte[] contents) {
        this.width = width;
        this.height = height;
        this.contents = contents;
    }

    public TerminalState(FriendlyByteBuf buf) {
        width = buf.readVarInt();
        height = buf.readVarInt();
        contents = buf.readByteArray();
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(width);
        buf.writeVarInt(height);
        buf.writeByteArray(contents);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] contents() {
        return contents;
    }
}

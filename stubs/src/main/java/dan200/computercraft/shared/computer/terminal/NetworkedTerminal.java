// Stand-in for CC: Tweaked: a terminal that can be written to and read from a network state.
package dan200.computercraft.shared.computer.terminal;

import dan200.computercraft.core.terminal.Terminal;
import dan200.computercraft.core.terminal.TextBuffer;

public class NetworkedTerminal extends Terminal {
    private static final int TRAILER = 48;

    public NetworkedTerminal(int width, int height) {
        super(width, height);
    }

    /**
     * The trailer holds only the cursor position; CC: Tweaked also stores cursor blink, cursor
     * colours and palette.
     */
    public TerminalState write() {
        int cells = width * height;
        byte[] contents = new byte[cells * 2 + TRAILER];
        for (int y = 0; y < height; y++) {
            TextBuffer line = getLine(y), fg = getTextColourLine(y), bg = getBackgroundColourLine(y);
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                contents[i] = (byte) line.charAt(x);
                int f = Character.digit(fg.charAt(x), 16), b = Character.digit(bg.charAt(x), 16);
                contents[cells + i] = (byte) (((Math.max(b, 0) & 15) << 4) | (Math.max(f, 0) & 15));
            }
        }
        int tail = cells * 2;
        contents[tail] = (byte) getCursorX();
        contents[tail + 1] = (byte) getCursorY();
        return new TerminalState(width, height, contents);
    }

    /**
     * The cursor and palette are not read back here, unlike CC: Tweaked.
     */
    public void read(TerminalState state) {
        byte[] contents = state.contents();
        int w = Math.min(width, state.getWidth()), h = Math.min(height, state.getHeight());
        int cells = state.getWidth() * state.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * state.getWidth() + x;
                getLine(y).setChar(x, (char) (contents[i] & 0xFF));
                getTextColourLine(y).setChar(x, Character.forDigit(contents[cells + i] & 15, 16));
                getBackgroundColourLine(y).setChar(x, Character.forDigit((contents[cells + i] >> 4) & 15, 16));
            }
        }
        setChanged();
    }
}

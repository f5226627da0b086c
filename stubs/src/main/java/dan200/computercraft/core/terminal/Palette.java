// Stand-in for CC: Tweaked: the 16-colour palette of a terminal.
package dan200.computercraft.core.terminal;

import dan200.computercraft.core.util.Colour;

public class Palette {
    private final int[] colours = new int[16];

    public Palette() {
        for (Colour colour : Colour.values()) colours[colour.ordinal()] = colour.getHex();
    }


    public int getRenderColours(int i) {
        return 0xFF000000 | colours[i & 15];
    }
}

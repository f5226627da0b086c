// Stand-in for CC: Tweaked: draws terminal text in the fixed-width font (drawing is the engine's business and does nothing).
package dan200.computercraft.client.render.text;

import dan200.computercraft.core.terminal.Palette;
import dan200.computercraft.core.terminal.TextBuffer;
import dan200.computercraft.core.util.Colour;

public final class FixedWidthFontRenderer {
    public static final int FONT_HEIGHT = 9;
    public static final int FONT_WIDTH = 6;

    private FixedWidthFontRenderer() {
    }

    public interface QuadEmitter {
    }

    public static int getColour(char c, Colour def) {
        int digit = Character.digit(c, 16);
        return 15 - (digit < 0 ? def.ordinal() : digit);
    }

    /**
     * Empty in this stub, so nothing is drawn; CC: Tweaked emits the character's glyph quad here.
     */
    private static void drawChar(QuadEmitter emitter, float x, float y, int index, int colour, int light) {
    }

    public static void drawString(QuadEmitter emitter, float x, float y, TextBuffer text, TextBuffer textColour,
            Palette palette, int light) {
        for (int i = 0; i < text.length(); i++) {
            int colour = palette.getRenderColours(getColour(textColour.charAt(i), Colour.BLACK));
            drawChar(emitter, x + i * FONT_WIDTH, y, text.charAt(i), colour, light);
        }
    }
}

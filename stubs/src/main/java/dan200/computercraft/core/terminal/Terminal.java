// Stand-in for CC: Tweaked: a grid of text, text-colour and background-colour lines with a cursor.
package dan200.computercraft.core.terminal;

public class Terminal {
    private static final String BASE_16 = "0123456789abcdef";

    protected int width;
    protected int height;
    protected TextBuffer[] text;
    protected TextBuffer[] textColour;
    protected TextBuffer[] backgroundColour;
    private int cursorX;
    private int cursorY;
    private int cursorColour = 0;
    private int cursorBackgroundColour = 15;
    private final Runnable onChanged;
    private final Palette palette = new Palette();

    public Terminal(int width, int height) {
        this(width, height, null);
    }

    public Terminal(int width, int height, Runnable onChanged) {
        this.width = width;
        this.height = height;
        this.onChanged = onChanged;
        text = new TextBuffer[height];
        textColour = new TextBuffer[height];
        backgroundColour = new TextBuffer[height];
        for (int i = 0; i < height; i++) {
            text[i] = new TextBuffer(' ', width);
            textColour[i] = new TextBuffer(BASE_16.charAt(cursorColour), width);
            backgroundColour[i] = new TextBuffer(BASE_16.charAt(cursorBackgroundColour), width);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getCursorX() {
        return cursorX;
    }

    public int getCursorY() {
        return cursorY;
    }

    public void setCursorPos(int x, int y) {
        cursorX = x;
        cursorY = y;
        setChanged();
    }

    public int getTextColour() {
        return cursorColour;
    }


    public int getBackgroundColour() {
        return cursorBackgroundColour;
    }



    public Palette getPalette() {
        return palette;
    }

    public TextBuffer getLine(int y) {
        return text[y];
    }

    public TextBuffer getTextColourLine(int y) {
        return textColour[y];
    }

    public TextBuffer getBackgroundColourLine(int y) {
        return backgroundColour[y];
    }

    public void setChanged() {
        if (onChanged != null) onChanged.run();
    }
}

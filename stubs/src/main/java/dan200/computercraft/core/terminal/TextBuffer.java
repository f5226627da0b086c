// Stand-in for CC: Tweaked: one fixed-width line of terminal characters.
package dan200.computercraft.core.terminal;

import java.nio.ByteBuffer;

public class TextBuffer {
    private final char[] text;

    public TextBuffer(char c, int length) {
        text = new char[length];
        java.util.Arrays.fill(text, c);
    }

    public TextBuffer(String text) {
        this.text = text.toCharArray();
    }

    public int length() {
        return text.length;
    }

    public void write(String text) {
        write(text, 0);
    }

    public void write(String text, int start) {
        int end = Math.min(start + text.length(), this.text.length);
        for (int i = Math.max(start, 0); i < end; i++) this.text[i] = text.charAt(i - start);
    }

    public void write(ByteBuffer text, int start) {
        int pos = text.position();
        int end = Math.min(start + text.remaining(), this.text.length);
        for (int i = Math.max(start, 0); i < end; i++) this.text[i] = (char) (text.get(pos + i - start) & 0xFF);
    }

    public void write(TextBuffer text) {
        int end = Math.min(text.length(), this.text.length);
        for (int i = 0; i < end; i++) this.text[i] = text.charAt(i);
    }

    public void fill(char c) {
        fill(c, 0, text.length);
    }

    public void fill(char c, int start, int end) {
        for (int i = Math.max(start, 0); i < Math.min(end, text.length); i++) text[i] = c;
    }

    public char charAt(int i) {
        return text[i];
    }

    public void setChar(int i, char c) {
        if (i >= 0 && i < text.length) text[i] = c;
    }

    @Override
    public String toString() {
        return new String(text);
    }
}

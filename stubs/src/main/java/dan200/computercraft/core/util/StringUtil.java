// Stand-in for CC: Tweaked: text helpers for what a terminal accepts.
package dan200.computercraft.core.util;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isTypableChar(int c) {
        c &= 0xFF;
        return c != 0 && c != '\r' && c != '\n' && (c < 0x7F || c >= 0xA0) && c >= 32;
    }

    public static boolean isTypableChar(byte c) {
        return isTypableChar((int) c);
    }
}

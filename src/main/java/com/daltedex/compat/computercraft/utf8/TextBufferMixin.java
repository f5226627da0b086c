/*
 * Gives the terminal text buffer a parallel int array of code points, so cells can hold characters
 * above 0xFF while the char array stays in the legacy range. The array is created lazily when the
 * first such character is stored; until then every method works on the char array alone. Once it
 * exists, each extended cell holds '?' in text and the full value in the int array, and
 * dalteDex$unicodeCells counts those cells. Writes, fills and copies are overwritten to keep both
 * arrays and the counter in step.
 */
package com.daltedex.compat.computercraft.utf8;

import com.daltedex.compat.computercraft.utf8support.CcUtf8TextBufferAccess;

import dan200.computercraft.core.terminal.TextBuffer;

import java.nio.ByteBuffer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TextBuffer.class, remap = false)
public class TextBufferMixin implements CcUtf8TextBufferAccess {
    @Shadow @Final private char[] text;
    /**
     * Null until an extended character is stored; once built it has the same length as text.
     */
    @Unique private int[] dalteDex$codePoints;
    /**
     * Number of cells whose code point is above 0xFF; dalteDex$hasUnicode reads it.
     */
    @Unique private int dalteDex$unicodeCells;

    @Inject(method = "<init>(CI)V", at = @At("RETURN"), remap = false)
    private void dalteDex$initChar(char c, int length, CallbackInfo ci) {
        // text is already filled here, so building the array turns the extended chars into '?'
        // placeholders.
        if (c > 0xFF) this.dalteDex$points(true);
    }

    @Inject(method = "<init>(Ljava/lang/String;)V", at = @At("RETURN"), remap = false)
    private void dalteDex$initString(String value, CallbackInfo ci) {
        if (dalteDex$hasNonLegacyChar(value)) this.dalteDex$points(true);
    }

    /**
     * Builds the array from text when create is true or the existing one has the wrong length, and
     * returns null if there is none and create is false. A rebuild also resets the counter.
     * Invalid and surrogate values become '?' in both arrays; values above 0xFF are kept in the
     * int array and counted, while text gets '?'.
     */
    @Unique
    private int[] dalteDex$points(boolean create) {
        int[] points = this.dalteDex$codePoints;
        if (points != null || create) {
            if (points == null || points.length != this.text.length) {
                points = new int[this.text.length];
                int unicodeCells = 0;
                for (int i = 0; i < this.text.length; i++) {
                    int codePoint = this.text[i];
                    if (!Character.isValidCodePoint(codePoint) || codePoint >= 0xD800 && codePoint <= 0xDFFF) {
                        codePoint = '?';
                        this.text[i] = '?';
                    } else if (codePoint > 0xFF) {
                        this.text[i] = '?';
                        unicodeCells++;
                    }
                    points[i] = codePoint;
                }
                this.dalteDex$codePoints = points;
                this.dalteDex$unicodeCells = unicodeCells;
            }
            return points;
        }
        return null;
    }

    /**
     * Single-cell write: out-of-range indices are ignored and invalid or surrogate values become
     * '?'. An extended value forces the array into existence. The counter drops for an old
     * extended value and rises for a new one, so swapping one extended character for another
     * leaves it unchanged.
     */
    @Unique
    private void dalteDex$store(int index, int codePoint) {
        if (index < 0 || index >= this.text.length) return;
        int stored = Character.isValidCodePoint(codePoint) && (codePoint < 0xD800 || codePoint > 0xDFFF)
            ? codePoint : '?';
        int[] points = this.dalteDex$codePoints;
        if (stored > 0xFF) points = this.dalteDex$points(true);
        if (points != null) {
            int old = points[index];
            if (old > 0xFF) this.dalteDex$unicodeCells--;
            points[index] = stored;
            if (stored > 0xFF) this.dalteDex$unicodeCells++;
        }
        this.text[index] = stored > 0xFF ? '?' : (char) stored;
    }

    @Unique
    private static boolean dalteDex$hasNonLegacyChar(String value) {
        if (value == null) return false;
        for (int i = 0; i < value.length(); i++) if (value.charAt(i) > 0xFF) return true;
        return false;
    }

    @Unique
    private void dalteDex$writeCodePoints(String value, int start) {
        // A negative start skips that many leading code points. Example: start -2 with "a中b" skips
        // 'a' and '中' and writes 'b' to cell 0.
        int target = Math.max(start, 0);
        int skip = start < 0 ? -start : 0;
        int sourceIndex = 0;
        int sourceCell = 0;
        while (sourceIndex < value.length() && target < this.text.length) {
            int codePoint = value.codePointAt(sourceIndex);
            // Advancing by charCount keeps a surrogate pair in one cell.
            sourceIndex += Character.charCount(codePoint);
            if (sourceCell++ >= skip) this.dalteDex$store(target++, codePoint);
        }
    }

    @Overwrite(remap = false) public int length() { return this.text.length; }

    @Overwrite(remap = false)
    public void write(String value) {
        this.write(value, 0);
    }

    @Overwrite(remap = false)
    public void write(String value, int start) {
        if (value == null || value.isEmpty()) return;
        // Fast path for strings that stay within 0xFF: chars are copied directly, and an existing
        // array is updated, lowering the counter for each extended cell replaced.
        if (!dalteDex$hasNonLegacyChar(value)) {
            int pos = start;
            int first = Math.max(start, 0);
            // With a negative start, first is 0 and end is start + length. Example: start -3 with
            // length 5 writes chars 3 and 4 to cells 0 and 1.
            int end = Math.min(first + value.length(), pos + value.length());
            end = Math.min(end, this.text.length);
            int[] points = this.dalteDex$codePoints;
            for (int i = first; i < end; i++) {
                char c = value.charAt(i - pos);
                this.text[i] = c;
                if (points != null) {
                    if (points[i] > 0xFF) this.dalteDex$unicodeCells--;
                    points[i] = c;
                }
            }
            return;
        }
        this.dalteDex$writeCodePoints(value, start);
    }

    /**
     * Reads bytes by absolute index from the buffer's position without moving it, maps each to 0
     * through 255, and applies the same negative-start offset as the string path.
     */
    @Overwrite(remap = false)
    public void write(ByteBuffer value, int start) {
        if (value == null) return;
        int pos = start;
        int bufferPos = value.position();
        int first = Math.max(start, 0);
        int length = value.remaining();
        int end = Math.min(first + length, pos + length);
        end = Math.min(end, this.text.length);
        int[] points = this.dalteDex$codePoints;
        for (int i = first; i < end; i++) {
            char c = (char) (value.get(bufferPos + i - pos) & 0xFF);
            this.text[i] = c;
            if (points != null) {
                if (points[i] > 0xFF) this.dalteDex$unicodeCells--;
                points[i] = c;
            }
        }
    }

    @Overwrite(remap = false)
    public void write(TextBuffer value) {
        if (value == null) return;
        int end = Math.min(value.length(), this.text.length);
        // Extended sources copy full code points; other sources fall back to their chars, which
        // still pass through store.
        if (value instanceof CcUtf8TextBufferAccess) {
            CcUtf8TextBufferAccess source = (CcUtf8TextBufferAccess) value;
            for (int i = 0; i < end; i++) this.dalteDex$store(i, source.dalteDex$getCodePoint(i));
        } else {
            for (int i = 0; i < end; i++) this.dalteDex$store(i, value.charAt(i));
        }
    }

    @Overwrite(remap = false)
    public void fill(char value) {
        this.fill(value, 0, this.text.length);
    }

    @Overwrite(remap = false)
    public void fill(char value, int start, int end) {
        int first = Math.max(start, 0);
        int last = Math.min(end, this.text.length);
        // An extended fill char goes through store cell by cell so the array and counter are set
        // up; legacy chars take the direct path.
        if (value > 0xFF) {
            for (int i = first; i < last; i++) this.dalteDex$store(i, value);
            return;
        }
        int[] points = this.dalteDex$codePoints;
        for (int i = first; i < last; i++) {
            this.text[i] = value;
            if (points != null) {
                if (points[i] > 0xFF) this.dalteDex$unicodeCells--;
                points[i] = value;
            }
        }
    }

    @Overwrite(remap = false)
    public char charAt(int index) {
        int[] points = this.dalteDex$codePoints;
        // Without the array text is read directly; with it, extended cells read as '?'.
        if (points == null) return this.text[index];
        int codePoint = points[index];
        return codePoint >= 0 && codePoint <= 0xFF ? (char) codePoint : '?';
    }

    @Overwrite(remap = false)
    public void setChar(int index, char value) {
        if (index < 0 || index >= this.text.length) return;
        if (value > 0xFF) {
            this.dalteDex$store(index, value);
            return;
        }
        this.text[index] = value;
        if (this.dalteDex$codePoints != null) {
            if (this.dalteDex$codePoints[index] > 0xFF) this.dalteDex$unicodeCells--;
            this.dalteDex$codePoints[index] = value;
        }
    }

    /**
     * With the array, the string is rebuilt from code points, so extended characters come back
     * intact. Any invalid or surrogate entry switches to a legacy string with '?' for every value
     * above 0xFF.
     */
    @Override
    @Overwrite(remap = false)
    public String toString() {
        int[] points = this.dalteDex$codePoints;
        if (points == null) return new String(this.text);
        for (int codePoint : points) {
            if (!Character.isValidCodePoint(codePoint) || codePoint >= 0xD800 && codePoint <= 0xDFFF) {
                return dalteDex$legacyString(points);
            }
        }
        return new String(points, 0, points.length);
    }

    @Unique
    private String dalteDex$legacyString(int[] points) {
        char[] value = new char[points.length];
        for (int i = 0; i < points.length; i++) {
            int codePoint = points[i];
            value[i] = codePoint >= 0 && codePoint <= 0xFF ? (char) codePoint : '?';
        }
        return new String(value);
    }

    /**
     * Returns the text char when no array exists.
     */
    @Override public int dalteDex$getCodePoint(int index) { return this.dalteDex$codePoints == null ? this.text[index] : this.dalteDex$codePoints[index]; }
    @Override public void dalteDex$setCodePoint(int index, int codePoint) { this.dalteDex$store(index, codePoint); }
    @Override public boolean dalteDex$hasUnicode() { return this.dalteDex$unicodeCells > 0; }
}

/*
 * Carries cells whose code point is above 0xFF through NetworkedTerminal's state sync. After write
 * builds a TerminalState, two passes over the lines collect flat cell indices (y * width + x) and
 * code points into parallel arrays. These are stored on the state through
 * CcUtf8TerminalStateAccess. After read applies a state, those arrays are checked and written back
 * into the lines, and the terminal is marked changed. Both directions skip states without the
 * accessor and terminals larger than dalteDex$MAX_CELLS.
 */
package com.daltedex.compat.computercraft.utf8;

import com.daltedex.compat.computercraft.utf8support.CcUtf8TerminalStateAccess;
import com.daltedex.compat.computercraft.utf8support.CcUtf8TextBufferAccess;

import dan200.computercraft.core.terminal.TextBuffer;
import dan200.computercraft.shared.computer.terminal.NetworkedTerminal;
import dan200.computercraft.shared.computer.terminal.TerminalState;

import java.util.Arrays;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = NetworkedTerminal.class, remap = false)
public class NetworkedTerminalMixin {
    /**
     * The limit is 16384 cells, for example a 128 by 128 terminal.
     */
    private static final @Unique int dalteDex$MAX_CELLS = 128 * 128;

    @Inject(method = "write", at = @At("RETURN"), remap = false)
    private void dalteDex$write(CallbackInfoReturnable<TerminalState> cir) {
        TerminalState state = cir.getReturnValue();
        if (!(state instanceof CcUtf8TerminalStateAccess stateAccess)) return;

        NetworkedTerminal terminal = (NetworkedTerminal) (Object) this;
        // Multiplying as long avoids int overflow. A zero-sized or oversized terminal sends no
        // extra data.
        long maxLong = (long) terminal.getWidth() * (long) terminal.getHeight();
        if (maxLong <= 0 || maxLong > dalteDex$MAX_CELLS) return;
        int max = (int) maxLong;
        // The first pass only counts, so the arrays can be sized before filling. It counts every
        // value above 0xFF, including ones the second pass later filters out.
        int count = 0;
        for (int y = 0; y < terminal.getHeight(); y++) {
            TextBuffer line = terminal.getLine(y);
            CcUtf8TextBufferAccess lineData = (CcUtf8TextBufferAccess) line;
            // Lines whose hasUnicode is false are skipped in both passes.
            if (!lineData.dalteDex$hasUnicode()) continue;

            for (int x = 0; x < terminal.getWidth(); x++) {
                if (lineData.dalteDex$getCodePoint(x) > 0xFF) count++;
            }
        }

        if (count == 0) return;

        int[] indices = new int[count];
        int[] replacementCodePoints = new int[count];
        int next = 0;
        for (int y = 0; y < terminal.getHeight(); y++) {
            TextBuffer line = terminal.getLine(y);
            CcUtf8TextBufferAccess lineData = (CcUtf8TextBufferAccess) line;
            if (!lineData.dalteDex$hasUnicode()) continue;

            for (int x = 0; x < terminal.getWidth(); x++) {
                int cp = lineData.dalteDex$getCodePoint(x);
                // Code points up to 0xFF already travel in the normal state. Invalid values and
                // surrogates are never sent.
                if (cp <= 0xFF || !Character.isValidCodePoint(cp) || (cp >= Character.MIN_SURROGATE && cp <= Character.MAX_SURROGATE))
                    continue;
                // For example, with width 51, cell x=3, y=2 gets index 105. Row-major order makes
                // the indices strictly ascending, which read requires.
                indices[next] = y * terminal.getWidth() + x;
                replacementCodePoints[next++] = cp;
            }
        }

        // The arrays are trimmed when the second pass rejected entries that the first pass
        // counted.
        if (next != indices.length) {
            indices = Arrays.copyOf(indices, next);
            replacementCodePoints = Arrays.copyOf(replacementCodePoints, next);
        }

        stateAccess.dalteDex$setUtf8Data(indices, replacementCodePoints);
    }

    @Inject(method = "read", at = @At("RETURN"), remap = false)
    private void dalteDex$read(TerminalState state, CallbackInfo ci) {
        if (!(state instanceof CcUtf8TerminalStateAccess stateAccess)) return;

        int[] indices = stateAccess.dalteDex$getUtf8Indices();
        int[] replacementCodePoints = stateAccess.dalteDex$getUtf8CodePoints();
        // The state is ignored when either array is missing or empty, the lengths differ, or there
        // are more entries than the cell limit.
        if (indices == null || replacementCodePoints == null || indices.length == 0 || indices.length != replacementCodePoints.length || indices.length > dalteDex$MAX_CELLS)
            return;

        NetworkedTerminal terminal = (NetworkedTerminal) (Object) this;
        long maxLong = (long) terminal.getWidth() * (long) terminal.getHeight();
        // The bound for indices comes from this receiving terminal's own size.
        if (maxLong <= 0 || maxLong > dalteDex$MAX_CELLS) return;
        int max = (int) maxLong;

        int previous = -1;
        for (int i = 0; i < indices.length; i++) {
            int index = indices[i];
            int codePoint = replacementCodePoints[i];
            // The first bad entry stops processing, and entries before it stay applied. The check
            // index <= previous rejects duplicates and descending order.
            if (index < 0 || index >= max || index <= previous || !Character.isValidCodePoint(codePoint) || codePoint <= 0xFF || (codePoint >= Character.MIN_SURROGATE && codePoint <= Character.MAX_SURROGATE))
                return;
            previous = index;
            // For example, with width 51, index 105 gives y = 2 and x = 3.
            int y = index / terminal.getWidth();
            int x = index % terminal.getWidth();
            TextBuffer line = terminal.getLine(y);
            CcUtf8TextBufferAccess lineData = (CcUtf8TextBufferAccess) line;
            lineData.dalteDex$setCodePoint(x, codePoint);
        }

        // This is reached only when every entry was applied.
        terminal.setChanged();
    }
}

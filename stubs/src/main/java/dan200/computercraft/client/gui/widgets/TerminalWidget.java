// Stand-in for CC: Tweaked: the on-screen terminal widget of a computer screen (draws nothing).
package dan200.computercraft.client.gui.widgets;

import dan200.computercraft.core.input.UserComputerInput;
import dan200.computercraft.core.terminal.Terminal;

import net.minecraft.client.gui.GuiGraphics;

public class TerminalWidget {
    private final Terminal terminal;
    private final UserComputerInput computerInput;
    private final int innerX;
    private final int innerY;
    private boolean focused;

    public TerminalWidget(Terminal terminal, UserComputerInput computerInput, int x, int y) {
        this.terminal = terminal;
        this.computerInput = computerInput;
        this.innerX = x;
        this.innerY = y;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean isFocused() {
        return focused;
    }

    /**
     * Every character goes to the computer input and true is returned, while CC: Tweaked's widget
     * passes on only typable characters.
     */
    public boolean charTyped(char ch, int modifiers) {
        computerInput.codepointTyped(ch);
        return true;
    }

    /**
     * The body is empty here, while CC: Tweaked's widget sends the clipboard text to the computer.
     */
    public void paste() {
    }

    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
    }
}

// Stand-in for Minecraft: frequently used text components.
package net.minecraft.network.chat;

import java.util.Collection;

public final class CommonComponents {
    private CommonComponents() {}

    public static final Component EMPTY = Component.empty();
    public static final Component OPTION_ON = Component.translatable("options.on");
    public static final Component OPTION_OFF = Component.translatable("options.off");
    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");
    public static final Component GUI_YES = Component.translatable("gui.yes");
    public static final Component GUI_NO = Component.translatable("gui.no");
    public static final Component GUI_OK = Component.translatable("gui.ok");
    public static final Component GUI_PROCEED = Component.translatable("gui.proceed");
    public static final Component GUI_CONTINUE = Component.translatable("gui.continue");
    public static final Component GUI_BACK = Component.translatable("gui.back");
    public static final Component GUI_TO_TITLE = Component.translatable("gui.toTitle");
    public static final Component GUI_ACKNOWLEDGE = Component.translatable("gui.acknowledge");
    public static final Component GUI_OPEN_IN_BROWSER = Component.translatable("chat.link.open");
    public static final Component GUI_COPY_LINK_TO_CLIPBOARD = Component.translatable("gui.copy_link_to_clipboard");
    public static final Component GUI_DISCONNECT = Component.translatable("menu.disconnect");
    public static final Component CONNECT_FAILED = Component.translatable("connect.failed");
    public static final Component NEW_LINE = Component.literal("\n");
    public static final Component NARRATION_SEPARATOR = Component.literal(". ");
    public static final Component ELLIPSIS = Component.literal("...");
    public static final Component SPACE = space();

    public static MutableComponent space() { return Component.literal(" "); }
    public static MutableComponent days(long n) { return Component.translatable("gui.days", n); }
    public static MutableComponent hours(long n) { return Component.translatable("gui.hours", n); }
    public static MutableComponent minutes(long n) { return Component.translatable("gui.minutes", n); }
    public static Component optionStatus(boolean on) { return on ? OPTION_ON : OPTION_OFF; }
    public static MutableComponent optionStatus(Component name, boolean on) { return Component.translatable(on ? "options.on.composed" : "options.off.composed", name); }
    public static MutableComponent optionNameValue(Component name, Component value) { return Component.translatable("options.generic_value", name, value); }
    public static MutableComponent joinForNarration(Component... parts) {
        MutableComponent out = Component.empty();
        for (int i = 0; i < parts.length; i++) {
            out.append(parts[i]);
            if (i != parts.length - 1) out.append(NARRATION_SEPARATOR);
        }
        return out;
    }
    public static Component joinLines(Component... lines) { return joinLines(java.util.List.of(lines)); }
    public static Component joinLines(Collection<? extends Component> lines) {
        MutableComponent out = Component.empty();
        int i = 0;
        for (Component c : lines) { if (i++ > 0) out.append(NEW_LINE); out.append(c); }
        return out;
    }
}

// Stand-in for Minecraft's "open this link?" dialog: keeps the URL and passes the answer to its callback.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends ConfirmScreen {
    private final String url;
    private final boolean showWarning;

    public ConfirmLinkScreen(Consumer<Boolean> callback, String url, boolean trusted) {
        super(callback, Component.translatable(trusted ? "chat.link.confirmTrusted" : "chat.link.confirm"),
                Component.literal(url), Component.translatable("chat.link.open"), Component.translatable("gui.cancel"));
        this.url = url;
        // Never drawn; Minecraft shows a warning for untrusted links.
        this.showWarning = !trusted;
    }

    public String getUrl() {
        return url;
    }
}

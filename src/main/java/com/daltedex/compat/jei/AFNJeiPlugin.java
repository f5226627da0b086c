/*
 * Keeps JEI's ingredient overlay off this mod's own screens by registering, for each screen class,
 * a GUI handler that reports no screen properties. JEI finds the class through the @JeiPlugin
 * annotation, tells it apart from other plugins by the identifier returned from getPluginUid, and
 * then calls registerGuiHandlers during its own setup. All of the work happens in that single
 * registration pass; the class keeps no state beyond the constant identifier.
 */
package com.daltedex.compat.jei;

import com.daltedex.DalteDex;
import com.daltedex.client.screen.BlockEntityFrequencyScreen;
import com.daltedex.client.screen.BlueprintEditorScreen;
import com.daltedex.client.screen.BridgeScreen;
import com.daltedex.client.screen.CardReaderScreen;
import com.daltedex.client.screen.ContainerFrequencyScreen;
import com.daltedex.client.screen.DeviceContainerScreen;
import com.daltedex.client.screen.EmbeddedFrequencyScreen;
import com.daltedex.client.screen.FrequencyScreen;
import com.daltedex.client.screen.HiddenTerminalScreen;
import com.daltedex.client.screen.InvoiceWorkbenchScreen;
import com.daltedex.client.screen.ItemFrequencyScreen;
import com.daltedex.client.screen.LogisticsMailboxScreen;
import com.daltedex.client.screen.MailboxScreen;
import com.daltedex.client.screen.PagerMapDetailScreen;
import com.daltedex.client.screen.PortableMapTerminalConfigScreen;
import com.daltedex.client.screen.PortableMapTerminalMapScreen;
import com.daltedex.client.screen.StockMailboxScreen;
import com.daltedex.client.xaero.XaeroReceiverScreen;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.handlers.IGuiProperties;
import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.resources.ResourceLocation;

@JeiPlugin
public final class AFNJeiPlugin implements IModPlugin {
    /**
     * The identifier JEI uses to tell this plugin apart from others, so it should stay unchanged
     * once released.
     */
    private static final ResourceLocation UID = DalteDex.id("jei_bridge_screen");

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        // Returning no GUI properties keeps the JEI overlay off these screens.
        registration.addGuiScreenHandler(BridgeScreen.class, screen -> null);
        // Every line registers the same null-returning handler for one screen class, so keeping
        // JEI off another screen only needs another matching line.
        registration.addGuiScreenHandler(CardReaderScreen.class, screen -> null);
        registration.addGuiScreenHandler(DeviceContainerScreen.class, screen -> null);
        registration.addGuiScreenHandler(InvoiceWorkbenchScreen.class, screen -> null);
        registration.addGuiScreenHandler(FrequencyScreen.class, screen -> null);
        registration.addGuiScreenHandler(ItemFrequencyScreen.class, screen -> null);
        registration.addGuiScreenHandler(BlockEntityFrequencyScreen.class, screen -> null);
        registration.addGuiScreenHandler(ContainerFrequencyScreen.class, screen -> null);
        registration.addGuiScreenHandler(EmbeddedFrequencyScreen.class, screen -> null);
        registration.addGuiScreenHandler(MailboxScreen.class, screen -> null);
        registration.addGuiScreenHandler(LogisticsMailboxScreen.class, screen -> null);
        registration.addGuiScreenHandler(StockMailboxScreen.class, screen -> null);
        registration.addGuiScreenHandler(HiddenTerminalScreen.class, screen -> null);
        registration.addGuiScreenHandler(PortableMapTerminalConfigScreen.class, screen -> null);
        registration.addGuiScreenHandler(PortableMapTerminalMapScreen.class, screen -> null);
        registration.addGuiScreenHandler(BlueprintEditorScreen.class, screen -> null);
        // The Xaero receiver screen is registered the same way as the other screens, even though
        // it comes from a different client package.
        registration.addGuiScreenHandler(XaeroReceiverScreen.class, screen -> null);
        registration.addGuiScreenHandler(PagerMapDetailScreen.class, screen -> null);
    }
}

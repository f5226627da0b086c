/*
 * Strips controls that other mods add to this mod's own screens. After init, and before each
 * render of a screen listed in AFN_SCREENS, every child listener judged external is removed, or
 * hidden and disabled, and external renderables are dropped; the optional-overlay clearing runs
 * next. What counts as external depends on the screen: one implementing AFNGuiWidgetOwnership with
 * a snapshot decides by ownership plus a package check, otherwise only widgets whose class is
 * outside three package prefixes count.
 */
package com.daltedex.client;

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
import com.daltedex.client.screen.PagerScreen;
import com.daltedex.client.screen.PortableMapTerminalConfigScreen;
import com.daltedex.client.screen.PortableMapTerminalMapScreen;
import com.daltedex.client.screen.StockMailboxScreen;
import com.daltedex.client.xaero.XaeroReceiverScreen;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class AFNExternalGuiButtons {
    /**
     * Matching uses isInstance, so subclasses of these screens are covered too.
     */
    private static final List<Class<? extends Screen>> AFN_SCREENS = List.of(
            BridgeScreen.class,
            CardReaderScreen.class,
            DeviceContainerScreen.class,
            InvoiceWorkbenchScreen.class,
            FrequencyScreen.class,
            ItemFrequencyScreen.class,
            BlockEntityFrequencyScreen.class,
            ContainerFrequencyScreen.class,
            EmbeddedFrequencyScreen.class,
            MailboxScreen.class,
            LogisticsMailboxScreen.class,
            StockMailboxScreen.class,
            HiddenTerminalScreen.class,
            PortableMapTerminalConfigScreen.class,
            PortableMapTerminalMapScreen.class,
            PagerScreen.class,
            PagerMapDetailScreen.class,
            BlueprintEditorScreen.class,
            XaeroReceiverScreen.class
    );

    /**
     * LOWEST priority lets other init handlers add their widgets first, so they can be removed
     * here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!isAfnScreen(event.getScreen())) {
            return;
        }
        // Walks a copy because removeListener changes the list being iterated.
        for (GuiEventListener listener : List.copyOf(event.getListenersList())) {
            if (isExternalWidget(event.getScreen(), listener)) {
                event.removeListener(listener);
            }
        }
        removeExternalRenderables(event.getScreen());
        AFNOptionalGuiOverlays.afterInit(event.getScreen());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onScreenRender(ScreenEvent.Render.Pre event) {
        if (!isAfnScreen(event.getScreen())) {
            return;
        }
        Screen screen = event.getScreen();
        // Render-time cleanup catches widgets added after init; a tracking screen removes them
        // through its own hook, while other screens only make them invisible and inactive, so they
        // stay listed but neither draw nor react.
        AFNGuiWidgetOwnership ownership = screen instanceof AFNGuiWidgetOwnership tracked ? tracked : null;
        for (GuiEventListener listener : List.copyOf(screen.children())) {
            if (isExternalWidget(screen, listener)) {
                if (ownership != null) {
                    ownership.afnRemoveGuiElement(listener);
                } else if (listener instanceof AbstractWidget widget) {
                    widget.visible = false;
                    widget.active = false;
                }
            }
        }
        removeExternalRenderables(screen);
        AFNOptionalGuiOverlays.beforeRender(event.getScreen());
    }

    private AFNExternalGuiButtons() {
    }

    public static boolean isAfnScreen(Screen screen) {
        if (screen == null) {
            return false;
        }
        for (var type : AFN_SCREENS) {
            if (type.isInstance(screen)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isExternalWidget(Screen screen, GuiEventListener listener) {
        // With a snapshot, anything not owned is external unless its class is in this mod's or the
        // Create packages, and non-widget listeners are judged here too.
        if (screen instanceof AFNGuiWidgetOwnership ownership && ownership.afnHasGuiOwnershipSnapshot()) {
            return !ownership.afnOwnsGuiElement(listener) && !isAuthoredClass(listener);
        }
        // Without a snapshot only AbstractWidget instances are considered, and classes from this
        // mod, the base game and Create are kept.
        if (!(listener instanceof AbstractWidget)) {
            return false;
        }
        String name = listener.getClass().getName();
        return !name.startsWith("com.daltedex.")
                && !name.startsWith("net.minecraft.")
                && !name.startsWith("com.simibubi.create.");
    }

    private static void removeExternalRenderables(Screen screen) {
        // Renderables are filtered only for screens with a snapshot; other screens keep theirs.
        if (screen instanceof AFNGuiWidgetOwnership ownership && ownership.afnHasGuiOwnershipSnapshot()) {
            screen.renderables.removeIf(renderable ->
                    !ownership.afnOwnsGuiElement(renderable) && !isAuthoredClass(renderable));
        }
    }

    private static boolean isAuthoredClass(Object element) {
        String name = element.getClass().getName();
        return name.startsWith("com.daltedex.") || name.startsWith("com.simibubi.create.");
    }
}

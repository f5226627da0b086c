/*
 * Contract a screen implements so external-widget filtering can ask which GUI elements it added
 * itself and remove the rest.
 */
package com.daltedex.client;

import net.minecraft.client.gui.components.events.GuiEventListener;

public interface AFNGuiWidgetOwnership {
    boolean afnHasGuiOwnershipSnapshot();

    boolean afnOwnsGuiElement(Object element);

    void afnRemoveGuiElement(GuiEventListener listener);
}

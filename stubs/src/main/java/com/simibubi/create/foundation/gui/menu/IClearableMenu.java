// Stand-in for Create: a menu whose contents can be cleared.
package com.simibubi.create.foundation.gui.menu;

public interface IClearableMenu {
    void clearContents();
}

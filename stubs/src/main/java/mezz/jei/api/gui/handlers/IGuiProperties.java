// Stand-in for JEI: the on-screen area of a GUI that JEI draws its overlay around.
package mezz.jei.api.gui.handlers;

/**
 * Empty in this stub, unlike JEI's interface, which reports the screen class, position and size.
 */
public interface IGuiProperties {
}

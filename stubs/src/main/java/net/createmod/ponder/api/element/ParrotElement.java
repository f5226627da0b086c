// Stand-in for Ponder: a parrot shown in a Ponder scene.
package net.createmod.ponder.api.element;

public interface ParrotElement extends PonderElement {
}

// Stand-in for Ponder: something shown in a Ponder scene.
package net.createmod.ponder.api.element;

public interface PonderElement {
}

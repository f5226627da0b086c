// Stand-in for Ponder: an entity shown in a Ponder scene.
package net.createmod.ponder.api.element;

public interface EntityElement extends PonderElement {
}

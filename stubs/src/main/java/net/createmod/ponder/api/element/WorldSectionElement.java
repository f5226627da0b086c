// Stand-in for Ponder: a section of the scene's world shown in a Ponder scene.
package net.createmod.ponder.api.element;

public interface WorldSectionElement extends PonderElement {
}

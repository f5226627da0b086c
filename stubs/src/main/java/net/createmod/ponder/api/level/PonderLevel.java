// Stand-in for Ponder: the level a Ponder scene runs in.
package net.createmod.ponder.api.level;

public abstract class PonderLevel {
}

// Stand-in for Create: draws the frequency items of link behaviours (drawing is the engine's business and does nothing here).
package com.simibubi.create.content.redstone.link;

public class LinkRenderer {
}

// Stand-in for Create: draws a depot's items (drawing is the engine's business and does nothing here).
package com.simibubi.create.content.logistics.depot;

public class DepotRenderer {
}

// Stand-in for Create: a connected-texture sprite shift.
package com.simibubi.create.foundation.block.connected;

/**
 * Empty here; Create's holds sprite data.
 */
public class CTSpriteShiftEntry {
}

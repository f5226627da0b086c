// Stand-in for Create: the size of a Display Link target (rows, columns) and the target itself, enough for the mod's code to run.
package com.simibubi.create.content.redstone.displayLink.target;

import com.simibubi.create.api.behaviour.display.DisplayTarget;

public record DisplayTargetStats(int maxRows, int maxColumns, DisplayTarget type) {
}

/*
 * Decides which keys and characters quick pager input takes: in digit-only mode, just digits and
 * the editing, Enter and Escape keys; otherwise every key and any printable code point.
 */
package com.daltedex.pager;

import org.lwjgl.glfw.GLFW;

public final class PagerQuickInputKeys {
	private PagerQuickInputKeys() {}

	public static boolean captures(int key, boolean numericOnly) {
		if (!numericOnly) return true;
		return key >= GLFW.GLFW_KEY_0 && key <= GLFW.GLFW_KEY_9
				|| key >= GLFW.GLFW_KEY_KP_0 && key <= GLFW.GLFW_KEY_KP_9
				|| key == GLFW.GLFW_KEY_BACKSPACE || key == GLFW.GLFW_KEY_DELETE
				|| key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER
				|| key == GLFW.GLFW_KEY_ESCAPE;
	}

	public static boolean accepts(int point, boolean numericOnly) {
		if (numericOnly) return point >= '0' && point <= '9';
		// Rejects invalid and control code points, surrogates, format characters and 0x00A7.
		return Character.isValidCodePoint(point) && !Character.isISOControl(point) && Character.getType(point) != Character.SURROGATE
				&& point != 0x00A7 && Character.getType(point) != Character.FORMAT;
	}
}

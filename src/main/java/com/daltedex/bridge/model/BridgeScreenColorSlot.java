package com.daltedex.bridge.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The Bridge screen-colour slots; the first three are the base surfaces.
 */
public enum BridgeScreenColorSlot {
	CONTROL("control"),
	BACKGROUND("background"),
	OTHER("other"),

	BUTTON("button"),
	EDGE("edge"),
	DEEP_PANEL("deep_panel"),
	CRT_PANEL("crt_panel"),
	TEXT_PALE("text_pale"),
	TEXT_VALUE("text_value"),
	ACTIVE("active"),
	INACTIVE("inactive"),
	MUTED("muted"),
	GRAPH_BACK("graph_back"),
	GRAPH_FILL("graph_fill"),
	SWITCH_ON("switch_on"),
	SWITCH_OFF("switch_off"),
	MAP_SAVED("map_saved"),
	HOSTILE("hostile"),
	ENTITY("entity"),
	MAP_TARGET("map_target"),
	MAP_PATH("map_path"),
	MAP_SELF("map_self");

	/** The language-key prefix; {@link #langKey()} completes it with the id. */
	public static final String LANG_PREFIX = "gui.create_afn.bridge.color.slot.";

	/** The key the screen colour overrides are stored under. */
	public static final String OVERRIDES_KEY = "screen_colors";

	private static final Map<String, BridgeScreenColorSlot> BY_ID = new HashMap<>();
	static {
		// Ids must be unique; a duplicate would map to whichever slot comes later.
		for (BridgeScreenColorSlot slot : values()) BY_ID.put(slot.id, slot);
	}

	private final String id;

	BridgeScreenColorSlot(String id) {
		this.id = id;
	}

	public String id() {
		return id;
	}

	/** The lang key for this slot's name. */
	public String langKey() {
		return LANG_PREFIX + id;
	}

	/** True for the three base surface slots. */
	public boolean isBase() {
		return this == CONTROL || this == BACKGROUND || this == OTHER;
	}

	/** Resolves a slot by its id, or {@code null} for an unknown id. */
	public static BridgeScreenColorSlot byId(String id) {
		// A null id returns null here instead of being looked up.
		return id == null ? null : BY_ID.get(id);
	}
}

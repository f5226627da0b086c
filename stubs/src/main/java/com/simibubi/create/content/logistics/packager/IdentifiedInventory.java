// Stand-in for Create: an item handler with an optional identifier of the inventory behind it, enough for the mod's code to run.
package com.simibubi.create.content.logistics.packager;

import com.simibubi.create.api.packager.InventoryIdentifier;

import net.neoforged.neoforge.items.IItemHandler;

public record IdentifiedInventory(InventoryIdentifier identifier, IItemHandler handler) {
}

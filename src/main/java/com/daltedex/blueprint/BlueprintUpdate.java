/*
 * Pairs a frequency group side with the stack it will hold.
 */
package com.daltedex.blueprint;

import net.minecraft.world.item.ItemStack;

record BlueprintUpdate(BlueprintDocument.FrequencyGroup group, int side, ItemStack stack) {
}

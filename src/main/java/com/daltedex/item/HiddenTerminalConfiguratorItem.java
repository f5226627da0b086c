/*
 * Plain item that only limits its stack size to one and adds no behavior.
 */
package com.daltedex.item;

import net.minecraft.world.item.Item;

public final class HiddenTerminalConfiguratorItem extends Item {
    public HiddenTerminalConfiguratorItem(Properties properties) { super(properties.stacksTo(1)); }
}

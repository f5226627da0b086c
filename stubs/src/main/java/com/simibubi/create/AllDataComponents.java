// Stand-in for Create: Create's item data component types.
package com.simibubi.create;

import com.simibubi.create.content.logistics.item.filter.attribute.ItemAttribute;
import com.simibubi.create.content.logistics.filter.AttributeFilterWhitelistMode;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * These component types are built with no codec and are put in no registry, unlike Create's
 * components, which are registered under create ids with codecs for saving and syncing.
 */
public class AllDataComponents {
    public static final DataComponentType<String> SCHEMATIC_FILE = DataComponentType.<String>builder().build();
    public static final DataComponentType<String> SCHEMATIC_OWNER = DataComponentType.<String>builder().build();
    public static final DataComponentType<BlockPos> SCHEMATIC_ANCHOR = DataComponentType.<BlockPos>builder().build();
    public static final DataComponentType<String> SCHEMATIC_HASH = DataComponentType.<String>builder().build();
    public static final DataComponentType<Boolean> SCHEMATIC_DEPLOYED = DataComponentType.<Boolean>builder().build();
    public static final DataComponentType<Vec3i> SCHEMATIC_BOUNDS = DataComponentType.<Vec3i>builder().build();
    public static final DataComponentType<CompoundTag> TRAIN_SCHEDULE = DataComponentType.<CompoundTag>builder().build();
    public static final DataComponentType<List<ItemStack>> FILTER_ITEMS = DataComponentType.<List<ItemStack>>builder().build();
    public static final DataComponentType<AttributeFilterWhitelistMode> ATTRIBUTE_FILTER_WHITELIST_MODE =
            DataComponentType.<AttributeFilterWhitelistMode>builder().build();
    public static final DataComponentType<List<ItemAttribute.ItemAttributeEntry>> ATTRIBUTE_FILTER_MATCHED_ATTRIBUTES =
            DataComponentType.<List<ItemAttribute.ItemAttributeEntry>>builder().build();
}

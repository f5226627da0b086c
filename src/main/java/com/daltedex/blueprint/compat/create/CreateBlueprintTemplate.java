/*
 * A get and set pair through which a structure template carries its blueprint extension tag.
 */
package com.daltedex.blueprint.compat.create;

import net.minecraft.nbt.CompoundTag;

public interface CreateBlueprintTemplate {
    CompoundTag dalteDex$blueprintExtension();

    void dalteDex$blueprintExtension(CompoundTag extension);
}

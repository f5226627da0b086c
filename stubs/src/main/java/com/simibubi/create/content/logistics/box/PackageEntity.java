// Stand-in for Create: a package lying in the world as an entity, enough for the mod's code to run.
package com.simibubi.create.content.logistics.box;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PackageEntity extends Entity {
    /** The registered entity type; set by whoever registers it. */
    public static EntityType<PackageEntity> TYPE;

    public ItemStack box = ItemStack.EMPTY;

    public PackageEntity(EntityType<? extends PackageEntity> type, Level level) {
        super(type, level);
    }

    public static PackageEntity fromItemStack(Level level, Vec3 position, ItemStack itemstack) {
        // Builds through the static TYPE, which is null until something assigns it; Create creates
        // the entity from its registered package entity type.
        PackageEntity packageEntity = new PackageEntity(TYPE, level);
        packageEntity.setPos(position);
        packageEntity.setBox(itemstack);
        return packageEntity;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
        box = ItemStack.parseOptional(registryAccess(), compound.getCompound("Box"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
        compound.put("Box", box.saveOptional(registryAccess()));
    }

    public ItemStack getBox() {
        return box;
    }

    public void setBox(ItemStack box) {
        this.box = box.copy();
    }
}

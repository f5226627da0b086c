// Stand-in for Minecraft: an entity with health and equipment (hands and armour).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health = 20.0F;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private boolean usingItem;
    public boolean swinging;
    public InteractionHand swingingArm;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }

    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }

    public boolean isHolding(net.minecraft.world.item.Item item) {
        return getMainHandItem().is(item) || getOffhandItem().is(item);
    }

    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }

    /**
     * Max health is fixed at 20 here, whereas Minecraft reads the max health attribute.
     */
    public float getMaxHealth() { return 20.0F; }

    public boolean isDeadOrDying() { return health <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    public void swing(InteractionHand hand) { swing(hand, false); }

    public void swing(InteractionHand hand, boolean updateSelf) {
        swinging = true;
        swingingArm = hand;
    }

    public boolean isUsingItem() { return usingItem; }

    public InteractionHand getUsedItemHand() { return usedItemHand; }

    public ItemStack getUseItem() { return usingItem ? getItemInHand(usedItemHand) : ItemStack.EMPTY; }

    /**
     * Use starts whatever the hand holds. Minecraft ignores an empty hand and also tracks the
     * remaining use time.
     */
    public void startUsingItem(InteractionHand hand) {
        usingItem = true;
        usedItemHand = hand;
    }

    public void stopUsingItem() { usingItem = false; }

    public boolean isSleeping() { return false; }

    /**
     * Head yaw is body yaw here, while Minecraft's LivingEntity keeps a separate head rotation.
     */
    public float getYHeadRot() { return getYRot(); }

    @Override
    public boolean isPickable() { return !isRemoved(); }
}

// Stand-in for Minecraft: a player with profile (UUID, name), inventory, abilities and the open menu.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stat;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class Player extends LivingEntity {
    public static final float DEFAULT_EYE_HEIGHT = 1.62F;
    public static final double DEFAULT_BLOCK_INTERACTION_RANGE = 4.5;
    public static final double DEFAULT_ENTITY_INTERACTION_RANGE = 3.0;

    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private int containerCounter;
    private RegistryFriendlyByteBuf openMenuData;
    private boolean spectator;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        this.uuid = profile.getId();
        this.inventoryMenu = new InventoryMenu(inventory, level == null || !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    /**
     * Minecraft registers the player's synced values here; this stub defines none.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    /**
     * Only the inventory and selected slot are read, with no superclass data, abilities or
     * experience as in Minecraft; addAdditionalSaveData likewise writes only these two.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Inventory")) inventory.load(tag.getList("Inventory", 10));
        inventory.selected = tag.getInt("SelectedItemSlot");
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.put("Inventory", inventory.save(new net.minecraft.nbt.ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
    }

    public GameProfile getGameProfile() { return gameProfile; }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    @Override
    public String getScoreboardName() { return gameProfile.getName(); }

    public Inventory getInventory() { return inventory; }

    public Abilities getAbilities() { return abilities; }

    /**
     * In Minecraft creative and spectator follow the game mode; here isCreative reads instabuild
     * and isSpectator a plain flag.
     */
    public boolean isCreative() { return abilities.instabuild; }

    @Override
    public boolean isSpectator() { return spectator; }

    /** Stand-in helper: switches spectator mode (a game-mode change in the real game). */
    public void setSpectator(boolean spectator) { this.spectator = spectator; }

    public boolean hasInfiniteMaterials() { return abilities.instabuild; }

    public boolean mayBuild() { return abilities.mayBuild; }

    /**
     * pos, face and stack are ignored, while Minecraft still lets a non-building player place
     * where the stack's adventure-mode rules allow.
     */
    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) { return abilities.mayBuild; }

    public boolean isLocalPlayer() { return false; }

    public boolean isScoping() { return false; }

    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    public boolean hasPermissions(int level) { return false; }

    /**
     * Fixed values: in Minecraft eye height follows the pose and both reaches come from
     * attributes, so sneaking or modifiers change nothing here.
     */
    @Override
    public float getEyeHeight() { return DEFAULT_EYE_HEIGHT; }

    public double blockInteractionRange() { return DEFAULT_BLOCK_INTERACTION_RANGE; }

    public double entityInteractionRange() { return DEFAULT_ENTITY_INTERACTION_RANGE; }

    public boolean canInteractWithBlock(BlockPos pos, double buffer) {
        double range = blockInteractionRange() + buffer;
        return new AABB(pos).distanceToSqr(getEyePosition()) < range * range;
    }

    public boolean canInteractWithEntity(Entity entity, double buffer) {
        double range = entityInteractionRange() + buffer;
        return entity.getBoundingBox().distanceToSqr(getEyePosition()) < range * range;
    }

    public boolean canInteractWithEntity(AABB box, double buffer) {
        double range = entityInteractionRange() + buffer;
        return box.distanceToSqr(getEyePosition()) < range * range;
    }

    // --- hands map onto the inventory ---

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.getIndex(), stack);
            default -> {}
        }
    }

    public boolean addItem(ItemStack stack) { return inventory.add(stack); }

    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) { return drop(stack, false, includeThrowerName); }

    /**
     * randomly is ignored and no velocity is given, while Minecraft throws with a random or
     * facing-based motion; the entity is also added to the level here.
     */
    public ItemEntity drop(ItemStack stack, boolean randomly, boolean includeThrowerName) {
        if (stack.isEmpty() || level() == null) return null;
        ItemEntity entity = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        entity.setPickUpDelay(40);
        if (includeThrowerName) entity.setThrower(this);
        level().addFreshEntity(entity);
        return entity;
    }

    // --- entities ---

    /** Vanilla order: NeoForge's EntityInteract event, then the entity's own interact, then the held stack on a living entity. */
    public InteractionResult interactOn(Entity target, InteractionHand hand) {
        // Minecraft also opens the target's menu for a spectator when the target provides one.
        if (isSpectator()) return InteractionResult.PASS;
        // The click at a point on the entity comes first; interactOn knows no hit point, so the entity's origin stands for it.
        PlayerInteractEvent.EntityInteractSpecific specific = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(this, hand, target, Vec3.ZERO));
        if (specific.isCanceled()) return specific.getCancellationResult();
        PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(this, hand, target));
        if (event.isCanceled()) return event.getCancellationResult();
        ItemStack held = getItemInHand(hand);
        ItemStack before = held.copy();
        InteractionResult result = target.interact(this, hand);
        if (result.consumesAction()) {
            if (abilities.instabuild && held == getItemInHand(hand) && held.getCount() < before.getCount()) held.setCount(before.getCount());
            return result;
        }
        if (!held.isEmpty() && target instanceof LivingEntity living) {
            if (abilities.instabuild) held = before;
            result = held.interactLivingEntity(this, living, hand);
            if (result.consumesAction()) {
                if (held.isEmpty() && !abilities.instabuild) setItemInHand(hand, ItemStack.EMPTY);
                return result;
            }
        }
        return InteractionResult.PASS;
    }

    // --- menus ---

    public OptionalInt openMenu(MenuProvider provider) {
        // Only the menu is stored, with no open-screen packet, slot sync or open event as on a
        // Minecraft server player.
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        openMenuData = null;
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    /** NeoForge: opens a menu and writes extra data for the client-side menu, kept as the open-screen packet would carry it. */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        OptionalInt opened = openMenu(provider);
        if (opened.isPresent()) {
            openMenuData = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
            extraDataWriter.accept(openMenuData);
        }
        return opened;
    }

    /** Stand-in helper: the extra data written for the open menu, read from its start (null when none was written). */
    public RegistryFriendlyByteBuf getOpenMenuData() {
        return openMenuData == null ? null : new RegistryFriendlyByteBuf(openMenuData.copy(), openMenuData.registryAccess());
    }

    public OptionalInt openMenu(MenuProvider provider, BlockPos pos) {
        return openMenu(provider, buf -> buf.writeBlockPos(pos));
    }

    public void closeContainer() {
        doCloseContainer();
    }

    protected void doCloseContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        inventoryMenu.transferState(containerMenu);
        containerMenu = inventoryMenu;
        openMenuData = null;
    }

    public boolean hasContainerOpen() { return containerMenu != inventoryMenu; }

    // --- feedback (shown to a real client only) ---

    public void displayClientMessage(Component message, boolean actionBar) {}

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void awardStat(Stat<?> stat) {}

    public void awardStat(Stat<?> stat, int amount) {}

    public void awardStat(ResourceLocation stat) {}

    /**
     * A profile without an id gives null here, while Minecraft derives an offline UUID from the
     * name.
     */
    public static UUID createPlayerUUID(GameProfile profile) { return profile.getId(); }

}

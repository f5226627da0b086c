// Stand-in for Minecraft: an item kind with its properties and the hooks mods override.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureElement;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item implements FeatureElement, ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    public static final int DEFAULT_MAX_STACK_SIZE = 64;
    public static final int ABSOLUTE_MAX_STACK_SIZE = 99;

    static {
        // As the game's bootstrap does, the vanilla items are registered before any other item.
        try {
            java.lang.invoke.MethodHandles.lookup().ensureInitialized(Items.class);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private final int maxStackSize;
    private final int maxDamage;
    private final Rarity rarity;
    private final Item craftingRemainingItem;
    private final Map<DataComponentType<?>, Object> components;
    private final FeatureFlagSet requiredFeatures;
    private String descriptionId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.craftingRemainingItem = properties.craftingRemainingItem;
        this.components = new LinkedHashMap<>(properties.components);
        this.requiredFeatures = properties.requiredFeatures;
    }

    /** Default data components every stack of this item starts with. */
    public Map<DataComponentType<?>, Object> components() { return java.util.Collections.unmodifiableMap(components); }

    /** NeoForge: applies a patch to the item's default components (used by the modify-default-components event). */
    public void modifyDefaultComponentsFrom(net.minecraft.core.component.DataComponentPatch patch) {
        for (Map.Entry<DataComponentType<?>, java.util.Optional<?>> entry : patch.entrySet()) {
            if (entry.getValue().isPresent()) components.put(entry.getKey(), entry.getValue().get());
            else components.remove(entry.getKey());
        }
    }

    @Override
    public Item asItem() { return this; }

    @Override
    public FeatureFlagSet requiredFeatures() { return requiredFeatures; }

    public static Item byBlock(Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    public static Item byId(int id) { return BuiltInRegistries.ITEM.byId(id); }

    public static int getId(Item item) { return item == null ? 0 : BuiltInRegistries.ITEM.getId(item); }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) { return InteractionResult.PASS; }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) { return stack; }

    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {}

    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 0; }

    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {}

    public void onCraftedBy(ItemStack stack, Level level, Player player) {}

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {}

    public boolean overrideStackedOnOther(ItemStack stack, Slot slot, ClickAction action, Player player) { return false; }

    public boolean overrideOtherStackedOnMe(ItemStack stack, ItemStack other, Slot slot, ClickAction action, Player player, SlotAccess access) {
        return false;
    }

    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return !oldStack.equals(newStack);
    }

    public Component getHighlightTip(ItemStack stack, Component displayName) { return displayName; }

    /**
     * Returns the fixed constructor value and ignores the stack, while NeoForge reads the stack's
     * max stack size component.
     */
    public int getMaxStackSize(ItemStack stack) {
        return maxStackSize;
    }

    public int getDefaultMaxStackSize() { return maxStackSize; }

    /**
     * Ignores the stack here, while NeoForge reads the stack's max damage component.
     */
    public int getMaxDamage(ItemStack stack) { return maxDamage; }

    public boolean canBeDepleted() { return maxDamage > 0; }

    /**
     * Always false here, while vanilla shows the glint on enchanted stacks.
     */
    public boolean isFoil(ItemStack stack) { return false; }

    public java.util.Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> getTooltipImage(ItemStack stack) {
        return java.util.Optional.empty();
    }

    /**
     * Always false in this stub, while vanilla returns true for items such as tools and armour.
     */
    public boolean isEnchantable(ItemStack stack) { return false; }

    public Rarity getRarity() { return rarity; }

    public boolean canFitInsideContainerItems() { return true; }

    public net.minecraft.core.Holder.Reference<Item> builtInRegistryHolder() {
        return BuiltInRegistries.ITEM.getResourceKey(this).flatMap(BuiltInRegistries.ITEM::getHolder)
                .orElseThrow(() -> new IllegalStateException("Unregistered item " + this));
    }

    public Item getCraftingRemainingItem() { return craftingRemainingItem; }

    public boolean hasCraftingRemainingItem() { return craftingRemainingItem != null; }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    protected String getOrCreateDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
            descriptionId = id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public String getDescriptionId() { return getOrCreateDescriptionId(); }

    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? super.toString() : id.getPath();
    }

    /** Context handed to tooltip code: the registries and the ticking rate. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
            @Override
            public HolderLookup.Provider registries() { return null; }

            @Override
            public float tickRate() { return 20.0F; }
        };

        HolderLookup.Provider registries();

        float tickRate();

        default Level level() { return null; }

        static TooltipContext of(Level level) {
            if (level == null) return EMPTY;
            return new TooltipContext() {
                @Override
                public HolderLookup.Provider registries() { return level.registryAccess(); }

                // Fixed at 20 in this stub, while vanilla reads the level's current tick rate.
                @Override
                public float tickRate() { return 20.0F; }

                @Override
                public Level level() { return level; }
            };
        }

        static TooltipContext of(HolderLookup.Provider registries) {
            return new TooltipContext() {
                @Override
                public HolderLookup.Provider registries() { return registries; }

                @Override
                public float tickRate() { return 20.0F; }
            };
        }
    }

    /** What an item is built from: stack size, durability and default components. */
    public static class Properties {
        int maxStackSize = DEFAULT_MAX_STACK_SIZE;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        Item craftingRemainingItem;
        FeatureFlagSet requiredFeatures = FeatureFlags.VANILLA_SET;
        final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

        public Properties stacksTo(int maxStackSize) {
            if (maxDamage > 0) throw new RuntimeException("Unable to have damage AND stack.");
            this.maxStackSize = maxStackSize;
            return this;
        }

        public Properties durability(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties craftRemainder(Item item) {
            this.craftingRemainingItem = item;
            return this;
        }

        /**
         * Ignored here, while vanilla makes the item resist fire and lava damage.
         */
        public Properties fireResistant() { return this; }

        /**
         * Ignored here, while NeoForge marks the item as not repairable.
         */
        public Properties setNoRepair() { return this; }

        public Properties requiredFeatures(net.minecraft.world.flag.FeatureFlag... flags) {
            this.requiredFeatures = FeatureFlagSet.of(flags);
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            if (value == null) components.remove(type);
            else components.put(type, value);
            return this;
        }
    }
}

// Stand-in for Minecraft: a count of an item with its data components (patch over the item's defaults).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentHolder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public final class ItemStack implements DataComponentHolder {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    public static final Codec<ItemStack> OPTIONAL_CODEC = new StackCodec(true);
    public static final Codec<ItemStack> CODEC = new StackCodec(false);
    /**
     * Same as CODEC here, while vanilla's single-item codec reads and writes no count and always
     * gives a count of one.
     */
    public static final Codec<ItemStack> SINGLE_ITEM_CODEC = CODEC;
    public static final Codec<ItemStack> STRICT_CODEC = CODEC;

    /**
     * Sends the stack as an NBT compound, while vanilla writes a var-int count, the item and the
     * component patch instead.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> buf.writeNbt(stack.isEmpty() ? new CompoundTag() : stack.saveTag()),
            buf -> {
                Tag tag = buf.readNbt();
                return tag instanceof CompoundTag compound ? fromTag(compound) : EMPTY;
            });
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                if (stack.isEmpty()) throw new io.netty.handler.codec.EncoderException("Empty ItemStack not allowed");
                OPTIONAL_STREAM_CODEC.encode(buf, stack);
            },
            buf -> {
                ItemStack stack = OPTIONAL_STREAM_CODEC.decode(buf);
                if (stack.isEmpty()) throw new io.netty.handler.codec.DecoderException("Empty ItemStack not allowed");
                return stack;
            });

    private final Item item;
    private int count;
    /** Changes to the item's default components: a value, or Optional.empty() for a removed default. */
    private final Map<DataComponentType<?>, Optional<?>> patch;
    private Entity entityRepresentation;

    private ItemStack(Void unused) {
        this.item = null;
        this.count = 0;
        this.patch = new LinkedHashMap<>();
    }

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(Holder<Item> item) { this(item.value(), 1); }

    public ItemStack(Holder<Item> item, int count) { this(item.value(), count); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.patch = new LinkedHashMap<>();
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Optional<?>> patch) {
        this.item = item;
        this.count = count;
        this.patch = new LinkedHashMap<>(patch);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public Holder<Item> getItemHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()); }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(TagKey<Item> tag) { return getItemHolder().is(tag); }

    public boolean is(Holder<Item> holder) { return getItem() == holder.value(); }

    public boolean is(java.util.function.Predicate<Holder<Item>> predicate) { return predicate.test(getItemHolder()); }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) setCount(max);
    }

    public void grow(int amount) { setCount(count + amount); }

    public void shrink(int amount) { grow(-amount); }

    public void consume(int amount, net.minecraft.world.entity.LivingEntity entity) {
        if (entity == null || !(entity instanceof Player player && player.hasInfiniteMaterials())) shrink(amount);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        return new ItemStack(item, count, patch);
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    public ItemStack transmuteCopy(ItemLike newItem, int newCount) {
        if (isEmpty()) return EMPTY;
        return new ItemStack(newItem.asItem(), newCount, patch);
    }

    public int getMaxStackSize() { return isEmpty() ? 64 : item.getMaxStackSize(this); }

    public boolean isStackable() { return getMaxStackSize() > 1; }

    // --- data components ---

    private Map<DataComponentType<?>, Object> defaults() {
        return isEmpty() || item == null ? Map.of() : item.components();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(DataComponentType<? extends T> type) {
        Optional<?> changed = patch.get(type);
        if (changed != null) return (T) changed.orElse(null);
        return (T) defaults().get(type);
    }

    @Override
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    @Override
    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataComponentMap getComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        componentValues().forEach((type, value) -> builder.set((DataComponentType) type, value));
        return builder.build();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataComponentPatch getComponentsPatch() {
        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        patch.forEach((type, value) -> {
            if (value.isPresent()) builder.set((DataComponentType) type, value.get());
            else builder.remove(type);
        });
        return builder.build();
    }

    public void applyComponents(DataComponentPatch changes) {
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : changes.entrySet()) {
            if (entry.getValue().isPresent()) setRaw(entry.getKey(), entry.getValue().get());
            else remove(entry.getKey());
        }
    }

    public void applyComponents(DataComponentMap components) {
        for (DataComponentType<?> type : components.keySet()) setRaw(type, components.get(type));
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) return null;
        T previous = (T) get(type);
        if (value == null) return remove((DataComponentType<? extends T>) type);
        if (Objects.equals(defaults().get(type), value)) patch.remove(type);
        else patch.put(type, Optional.of(value));
        return previous;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) return null;
        T previous = get(type);
        if (defaults().containsKey(type)) patch.put(type, Optional.empty());
        else patch.remove(type);
        return previous;
    }

    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> updater) {
        return set(type, updater.apply(getOrDefault(type, fallback)));
    }

    public <T, U> T update(DataComponentType<T> type, T fallback, U argument, java.util.function.BiFunction<T, U, T> updater) {
        return set(type, updater.apply(getOrDefault(type, fallback), argument));
    }

    /** Every component this stack has, defaults with the patch applied. */
    public Map<DataComponentType<?>, Object> componentValues() {
        Map<DataComponentType<?>, Object> all = new LinkedHashMap<>(defaults());
        patch.forEach((type, value) -> {
            if (value.isPresent()) all.put(type, value.get());
            else all.remove(type);
        });
        return all;
    }

    public boolean isComponentsPatchEmpty() { return patch.isEmpty(); }

    /** Copies the listed components from another stack (removing those it lacks). */
    public void copyFrom(ItemStack from, DataComponentType<?>... types) {
        for (DataComponentType<?> type : types) {
            Object value = from.get(type);
            if (value != null) setRaw(type, value);
            else remove(type);
        }
    }

    public Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> getTooltipImage() {
        return isEmpty() ? Optional.empty() : getItem().getTooltipImage(this);
    }

    public void copyComponentsFrom(ItemStack other) {
        patch.clear();
        if (other.isEmpty()) return;
        other.componentValues().forEach((type, value) -> setRaw(type, value));
    }

    @SuppressWarnings("unchecked")
    private void setRaw(DataComponentType<?> type, Object value) {
        set((DataComponentType<Object>) type, value);
    }


    // --- comparisons ---

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.is(b.getItem()); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.componentValues().equals(b.componentValues());
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static boolean listMatches(List<ItemStack> a, List<ItemStack> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) if (!matches(a.get(i), b.get(i))) return false;
        return true;
    }

    public static int hashItemAndComponents(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        return 31 * stack.getItem().hashCode() + stack.componentValues().hashCode();
    }

    public static int hashStackList(List<ItemStack> list) {
        int hash = 0;
        for (ItemStack stack : list) hash = hash * 31 + hashItemAndComponents(stack);
        return hash;
    }

    // --- names and tooltips ---

    public String getDescriptionId() { return getItem().getDescriptionId(this); }

    public Component getHoverName() {
        Component custom = customName();
        // Unlike vanilla, the item_name component is never consulted when no custom name is set.
        return custom != null ? custom : getItem().getName(this);
    }

    private Component customName() { return get(DataComponents.CUSTOM_NAME); }

    /**
     * Plain text here, while vanilla colours the brackets by rarity and adds a hover event showing
     * the stack.
     */
    public Component getDisplayName() {
        return Component.literal("[").append(getHoverName()).append("]");
    }

    /**
     * Holds only the name and the item's own lines, while vanilla also adds enchantments,
     * attribute modifiers, durability and other component lines.
     */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, lines, flag);
        return lines;
    }

    /**
     * Ignores the rarity component and enchantments, both of which set or raise the rarity in
     * vanilla.
     */
    public Rarity getRarity() { return getItem().getRarity(); }

    public boolean hasFoil() { return getItem().isFoil(this); }

    /**
     * Ignores the unbreakable component, which in vanilla makes a stack not damageable.
     */
    public boolean isDamageableItem() { return getItem().getMaxDamage(this) > 0; }

    public int getMaxDamage() { return getItem().getMaxDamage(this); }

    public void inventoryTick(Level level, Entity entity, int slot, boolean selected) {
        if (!isEmpty()) getItem().inventoryTick(this, level, entity, slot, selected);
    }

    public InteractionResult interactLivingEntity(Player player, LivingEntity entity, InteractionHand hand) {
        return getItem().interactLivingEntity(this, player, entity, hand);
    }

    public Entity getEntityRepresentation() { return entityRepresentation; }

    public void setEntityRepresentation(Entity entity) {
        if (!isEmpty()) entityRepresentation = entity;
    }

    public void forEachComponent(Consumer<Object> action) { componentValues().values().forEach(action); }

    // --- saving ---

    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return saveTag();
    }

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        CompoundTag tag = saveTag();
        if (prefix instanceof CompoundTag into) {
            into.merge(tag);
            return into;
        }
        return tag;
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : saveTag();
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound)) return Optional.empty();
        ItemStack stack = fromTag(compound);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag == null || tag.isEmpty()) return EMPTY;
        return fromTag(tag);
    }

    CompoundTag saveTag() {
        CompoundTag tag = new CompoundTag();
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(getItem());
        tag.putString("id", id == null ? "minecraft:air" : id.toString());
        tag.putInt("count", getCount());
        if (!patch.isEmpty()) {
            CompoundTag components = new CompoundTag();
            patch.forEach((type, value) -> {
                ResourceLocation key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                if (key == null) return;
                if (value.isEmpty()) {
                    components.put("!" + key, new CompoundTag());
                    return;
                }
                Tag encoded = encodeComponent(type, value.get());
                if (encoded != null) components.put(key.toString(), encoded);
            });
            if (!components.isEmpty()) tag.put("components", components);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static Tag encodeComponent(DataComponentType<?> type, Object value) {
        Codec<Object> codec = (Codec<Object>) type.codec();
        if (codec == null) return null;
        // Plain NbtOps are used and the registries arguments of the save methods are ignored,
        // while vanilla encodes through registry-aware ops.
        return codec.encodeStart(NbtOps.INSTANCE, value).result().orElse(null);
    }

    static ItemStack fromTag(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null) return EMPTY;
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR) return EMPTY;
        int count = tag.contains("count") ? tag.getInt("count") : 1;
        ItemStack stack = new ItemStack(item, count);
        CompoundTag components = tag.getCompound("components");
        for (String key : components.getAllKeys()) {
            boolean removed = key.startsWith("!");
            ResourceLocation typeId = ResourceLocation.tryParse(removed ? key.substring(1) : key);
            DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(typeId);
            if (type == null) continue;
            if (removed) {
                stack.remove(type);
                continue;
            }
            Codec<?> codec = type.codec();
            if (codec == null) continue;
            codec.parse(NbtOps.INSTANCE, components.get(key)).result().ifPresent(value -> stack.setRaw(type, value));
        }
        return stack;
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }

    /** Codec over any format, going through the NBT form. */
    private static final class StackCodec implements Codec<ItemStack> {
        private final boolean optional;

        StackCodec(boolean optional) { this.optional = optional; }

        @Override
        public <T> DataResult<T> encode(ItemStack input, DynamicOps<T> ops, T prefix) {
            if (input.isEmpty()) {
                if (!optional) return DataResult.error(() -> "Empty ItemStack not allowed");
                return DataResult.success(ops.emptyMap());
            }
            // The prefix is ignored here, while vanilla merges the encoded fields into it.
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, input.saveTag()));
        }

        @Override
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            Tag tag = ops.convertTo(NbtOps.INSTANCE, input);
            ItemStack stack = tag instanceof CompoundTag compound && !compound.isEmpty() ? fromTag(compound) : EMPTY;
            if (stack.isEmpty() && !optional) return DataResult.error(() -> "Empty ItemStack not allowed");
            return DataResult.success(Pair.of(stack, ops.empty()));
        }
    }
}

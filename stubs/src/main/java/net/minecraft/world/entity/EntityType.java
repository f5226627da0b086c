// Stand-in for Minecraft: a kind of entity with its factory and size.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /**
     * All four types keep the builder's default tracking range of 5. Minecraft sets its own for
     * each: 10 for chicken and villager, 6 for items and 32 for players.
     */
    public static final EntityType<Chicken> CHICKEN = Builder.of(Chicken::new, MobCategory.CREATURE).sized(0.4F, 0.7F).build("chicken");
    public static final EntityType<Villager> VILLAGER = Builder.<Villager>of(Villager::new, MobCategory.MISC).sized(0.6F, 1.95F).build("villager");
    public static final EntityType<ItemEntity> ITEM = Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("item");
    public static final EntityType<Player> PLAYER = Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).build("player");

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final int clientTrackingRange;
    private final String name;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, int clientTrackingRange, String name) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.clientTrackingRange = clientTrackingRange;
        this.name = name;
    }

    public T create(Level level) { return factory == null ? null : factory.create(this, level); }

    public MobCategory getCategory() { return category; }

    public float getWidth() { return width; }

    public float getHeight() { return height; }

    public int clientTrackingRange() { return clientTrackingRange; }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id != null ? "entity." + id.getNamespace() + "." + id.getPath() : "entity.minecraft." + name;
    }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    @Override
    public String toString() { return name; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private int clientTrackingRange = 5;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        /**
         * These four builder calls only return the builder. Minecraft records the update interval
         * and the summon, save and fire-immunity settings from them.
         */
        public Builder<T> updateInterval(int interval) { return this; }

        public Builder<T> noSummon() { return this; }

        public Builder<T> noSave() { return this; }

        public Builder<T> fireImmune() { return this; }

        public EntityType<T> build(String name) {
            return new EntityType<>(factory, category, width, height, clientTrackingRange, name);
        }
    }
}

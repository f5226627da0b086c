// Stand-in for Ponder: the scene-building API of Ponder.
package net.createmod.ponder.api.scene;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import net.createmod.catnip.gui.element.ScreenElement;
import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.EntityElement;
import net.createmod.ponder.api.element.ParrotElement;
import net.createmod.ponder.api.element.ParrotPose;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public interface SceneBuilder {
    OverlayInstructions overlay();
    WorldInstructions world();
    EffectInstructions effects();
    SpecialInstructions special();
    PonderScene getScene();

    void title(String sceneId, String title);
    void configureBasePlate(int xOffset, int zOffset, int basePlateSize);
    void scaleSceneView(float factor);
    void setSceneOffsetY(float yOffset);
    void removeShadow();
    void showBasePlate();
    void idle(int ticks);
    void addKeyframe();
    void rotateCameraY(float degrees);

    interface OverlayInstructions {
        TextElementBuilder showText(int duration);
        InputElementBuilder showControls(Vec3 sceneSpace, Pointing direction, int duration);
        void showLine(PonderPalette color, Vec3 start, Vec3 end, int duration);
        void showOutline(PonderPalette color, Object slot, Selection selection, int duration);
        void chaseBoundingBoxOutline(PonderPalette color, Object slot, AABB boundingBox, int duration);
        void showFilterSlotInput(Vec3 location, Direction side, int duration);
    }

    interface TextElementBuilder {
        TextElementBuilder text(String defaultText, Object... params);
        TextElementBuilder sharedText(String key, Object... params);
        TextElementBuilder pointAt(Vec3 vec);
        TextElementBuilder placeNearTarget();
        TextElementBuilder attachKeyFrame();
        TextElementBuilder colored(PonderPalette color);
    }

    interface InputElementBuilder {
        InputElementBuilder rightClick();
        InputElementBuilder leftClick();
        InputElementBuilder whileSneaking();
        InputElementBuilder withItem(ItemStack stack);
        InputElementBuilder showing(ScreenElement icon);
    }

    interface WorldInstructions {
        void showSection(Selection selection, Direction fadeInDirection);
        void hideSection(Selection selection, Direction fadeOutDirection);
        ElementLink<WorldSectionElement> showIndependentSectionImmediately(Selection selection);
        void moveSection(ElementLink<WorldSectionElement> link, Vec3 offset, int duration);
        void setBlock(BlockPos pos, BlockState state, boolean spawnParticles);
        void destroyBlock(BlockPos pos);
        void modifyBlock(BlockPos pos, UnaryOperator<BlockState> stateFunc, boolean spawnParticles);
        void modifyBlocks(Selection selection, UnaryOperator<BlockState> stateFunc, boolean spawnParticles);
        void toggleRedstonePower(Selection selection);
        <T extends BlockEntity> void modifyBlockEntity(BlockPos position, Class<T> beType, Consumer<T> entityCallBack);
        void modifyBlockEntityNBT(Selection selection, Class<? extends BlockEntity> beType, Consumer<CompoundTag> consumer);
        ElementLink<EntityElement> createEntity(Function<Level, Entity> factory);
        ElementLink<EntityElement> createItemEntity(Vec3 location, Vec3 motion, ItemStack stack);
        void modifyEntity(ElementLink<EntityElement> link, Consumer<Entity> entityCallBack);
        <T extends Entity> void modifyEntities(Class<T> entityClass, Consumer<T> entityCallBack);
        HolderLookup.Provider getHolderLookupProvider();
    }

    interface EffectInstructions {
        void indicateSuccess(BlockPos pos);
        void indicateRedstone(BlockPos pos);
    }

    interface SpecialInstructions {
        ElementLink<ParrotElement> createBirb(Vec3 location, Supplier<? extends ParrotPose> pose);
        void changeBirbPose(ElementLink<ParrotElement> birb, Supplier<? extends ParrotPose> pose);
        void movePointOfInterest(Vec3 location);
        void movePointOfInterest(BlockPos location);
        void moveParrot(ElementLink<ParrotElement> link, Vec3 offset, int duration);
    }
}

/*
 * Block entity for wireless control blocks. It transmits a link signal whose strength is read from
 * the block state and keeps an optional panel title with an ink. The title and ink are carried in
 * NBT, in item data components and in client syncs through sendData. On the server, syncTitlePlate
 * makes the HAS_TITLE block state follow whether a title is set. signalChanged tells the link
 * network to read the strength again.
 */
package com.daltedex.block.entity;

import com.daltedex.AFNBlockEntities;
import com.daltedex.AFNBlocks;
import com.daltedex.AFNDataComponents;
import com.daltedex.block.WirelessControlBlock;
import com.daltedex.data.WirelessPanelTitle;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import com.simibubi.create.foundation.utility.CreateLang;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

public final class WirelessControlBlockEntity extends SmartBlockEntity implements IHaveGoggleInformation {
    /**
     * This is set in addBehaviours, so it is null until the behaviours have been created.
     */
    private LinkBehaviour link;
    /**
     * An empty title means the panel has no title. The ink is reset to default whenever the title
     * is empty, so the ink only matters alongside a title.
     */
    private String title = "";
    private WirelessPanelTitle.Ink ink = WirelessPanelTitle.Ink.DEFAULT;

    public WirelessControlBlockEntity(BlockPos pos, BlockState state) {
        super(AFNBlockEntities.WIRELESS_CONTROL.get(), pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        // The strength is read from the current block state on every query, so the link reflects
        // state changes once it is notified.
        link = LinkBehaviour.transmitter(this,
                ValueBoxTransform.Dual.makeSlots(FrequencySlot::new),
                () -> WirelessControlBlock.strength(getBlockState()));
        behaviours.add(link);
    }

    /** A button loaded while still pressed gets its release tick scheduled again if none is pending. */
    @Override
    public void initialize() {
        super.initialize();
        // The plate sync is repeated here because it does nothing while the level is not a server
        // level, for example during a read before the world is set.
        syncTitlePlate();
        var state = getBlockState();
        if (level instanceof ServerLevel serverLevel
                && state.is(AFNBlocks.WIRELESS_BUTTON.get())
                && WirelessControlBlock.strength(state) > 0
                && !serverLevel.getBlockTicks().hasScheduledTick(worldPosition, state.getBlock()))
            serverLevel.scheduleTick(worldPosition, state.getBlock(), 20);
    }

    public String title() { return title; }
    public WirelessPanelTitle.Ink ink() { return ink; }

    /**
     * Invalid values are ignored. The normalized form is what gets compared, so an input that
     * normalizes to the current title changes nothing. Clearing the title also resets the ink.
     */
    public void setTitle(String value) {
        if (!WirelessPanelTitle.valid(value)) return;
        value = WirelessPanelTitle.fromStored(value);
        if (title.equals(value)) return;
        title = value;
        if (title.isEmpty()) ink = WirelessPanelTitle.Ink.DEFAULT;
        syncTitlePlate();
        sendData();
    }

    /**
     * Returns false without changing anything when there is no title or the ink is already the
     * same, so ink cannot be set on an untitled panel.
     */
    public boolean setInk(WirelessPanelTitle.Ink value) {
        if (title.isEmpty() || ink.equals(value)) return false;
        ink = value;
        sendData();
        return true;
    }

    /**
     * This runs only on the server. The getBlockEntity check skips the update when this instance
     * is not the one placed at this position. Flag 2 sends the state change to clients without a
     * neighbour update.
     */
    private void syncTitlePlate() {
        if (!(level instanceof ServerLevel server)) return;
        var state = getBlockState();
        boolean visible = !title.isEmpty();
        if (state.getValue(WirelessControlBlock.HAS_TITLE) != visible
                && server.getBlockEntity(worldPosition) == this) {
            server.setBlock(worldPosition, state.setValue(WirelessControlBlock.HAS_TITLE, visible), 2);
        }
    }

    /** Copies the title and a non-default ink onto the given stack. */
    public void copyTitleTo(ItemStack stack) {
        if (!title.isEmpty()) stack.set(DataComponents.CUSTOM_NAME, Component.literal(title));
        if (!ink.equals(WirelessPanelTitle.Ink.DEFAULT)) stack.set(AFNDataComponents.PANEL_INK, ink);
    }

    /**
     * Mirrors copyTitleTo: an untitled panel with default ink adds no extra components.
     */
    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        if (!title.isEmpty()) builder.set(DataComponents.CUSTOM_NAME, Component.literal(title));
        if (!ink.equals(WirelessPanelTitle.Ink.DEFAULT)) builder.set(AFNDataComponents.PANEL_INK, ink);
    }

    @Override
    protected void applyImplicitComponents(DataComponentInput components) {
        super.applyImplicitComponents(components);
        // A missing name keeps the current title. The ink is taken from the component, falling
        // back to the current ink, only when a title exists; otherwise it is reset.
        var name = components.get(DataComponents.CUSTOM_NAME);
        if (name != null) title = WirelessPanelTitle.fromName(name);
        ink = title.isEmpty() ? WirelessPanelTitle.Ink.DEFAULT
                : components.getOrDefault(AFNDataComponents.PANEL_INK, ink);
        syncTitlePlate();
        if (level instanceof ServerLevel) sendData();
    }

    @Override
    public void sendData() {
        // Marks the block entity changed on every send, so each client sync also flags it for
        // saving.
        setChanged();
        super.sendData();
    }

    @Override protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) { super.write(tag, registries, clientPacket); writeTitle(tag); }
    @Override public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) { super.writeSafe(tag, registries); writeTitle(tag); }

    /**
     * Nothing is written for an empty title. A black color and a non-glowing ink are omitted, and
     * read restores them as black and not glowing.
     */
    private void writeTitle(CompoundTag tag) {
        if (title.isEmpty()) return;
        tag.putString("PanelTitle", title);
        if (ink.color() != DyeColor.BLACK) tag.putString("PanelColor", ink.color().getName());
        if (ink.glowing()) tag.putBoolean("PanelGlowing", true);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        title = WirelessPanelTitle.fromStored(tag.getString("PanelTitle"));
        // The ink is rebuilt from the tag only when the stored title is non-empty; otherwise it is
        // the default.
        ink = title.isEmpty() ? WirelessPanelTitle.Ink.DEFAULT :
                new WirelessPanelTitle.Ink(
                        DyeColor.byName(tag.getString("PanelColor"), DyeColor.BLACK),
                        tag.getBoolean("PanelGlowing"));
        // The block state is left unchanged while a client packet is being applied.
        if (!clientPacket) syncTitlePlate();
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean playerSneaking) {
        // Only the throttle shows goggle info; for other controls, returning false leaves the
        // tooltip unchanged.
        if (!getBlockState().is(AFNBlocks.WIRELESS_THROTTLE.get())) return false;
        CreateLang.translate("tooltip.analogStrength", link.getTransmittedStrength()).forGoggles(tooltip);
        return true;
    }

    public void signalChanged() { link.notifySignalChange(); }

    private static final class FrequencySlot extends ValueBoxTransform.Dual {
        FrequencySlot(boolean first) { super(first); }

        @Override
        public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
            // The two boxes share the first two model coordinates and differ only in the third:
            // 5.5 for the first box and 10.5 for the second.
            return WirelessControlBlock.fromModel(state, 5d, 3.01d, isFirst() ? 5.5d : 10.5d);
        }

        @Override
        public void rotate(LevelAccessor level, BlockPos pos, BlockState state, PoseStack pose) {
            Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
            pose.mulPose(Axis.YP.rotationDegrees(180 - facing.toYRot()));
            // Tilt the box to match the control's mount pitch.
            pose.mulPose(Axis.XP.rotationDegrees(90 - WirelessControlBlock.mountPitch(state)));
        }

        @Override
        public float getScale() { return .4975f; }
    }
}

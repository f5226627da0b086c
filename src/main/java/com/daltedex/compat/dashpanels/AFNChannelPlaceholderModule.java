/*
 * Passive panel output that stores the payload and strength pushed by linked panels, and a
 * configurable tint for its renderer. Incoming payloads and strength go into an AFNDisplayContent,
 * and each accepted change sets dirty. The next server tick turns that flag into one block update,
 * so several changes within a tick sync once.
 */
package com.daltedex.compat.dashpanels;

import com.daltedex.compat.dashpanels.client.AFNChannelPlaceholderRenderer;
import com.daltedex.network.AFNWirelessPayload;
import com.daltedex.network.AFNWirelessPayloadSnapshot;
import com.mojang.blaze3d.vertex.PoseStack;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.module.config.ModuleConfig;
import moth.boxxed.panels.api.module.config.ModuleConfigValue;
import moth.boxxed.panels.api.module.io.IOutput;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

public final class AFNChannelPlaceholderModule extends Module implements IOutput, AFNPanelReceiver {
    private final AFNDisplayContent content = new AFNDisplayContent(false, false);
    private final ColorValue color = new ColorValue();
    private int tint = 0xFF808080;
    /**
     * Set by content or color changes and cleared once the server tick has marked the block
     * changed.
     */
    private boolean dirty;

    public AFNChannelPlaceholderModule(int x, int y) {
        this(DashpanelsCompat.CHANNEL_PLACEHOLDER.get(), x, y);
    }

    AFNChannelPlaceholderModule(ModuleType<?> type, int x, int y) {
        super(type, x, y);
        // A color change both updates the cached tint and queues a block update so clients redraw.
        color.addChangeListener((oldValue, newValue) -> {
            tint = parseColor(newValue);
            dirty = true;
        });
    }

    public int color() { return tint; }

    @Override
    public AFNWirelessPayload afnPanelPayload() { return content.payload(); }

    @Override
    public int afnPanelStrength() { return content.strength(); }

    public void setAnalog(int strength) { setPanelStrength(strength); }

    /**
     * dirty only rises when the content reports that the strength actually changed; an equal value
     * sends no update.
     */
    @Override
    public void setPanelStrength(int strength) { dirty |= content.setStrength(strength); }

    @Override
    public void acceptPanelPayload(AFNWirelessPayloadSnapshot snapshot) {
        dirty |= content.accept(snapshot);
    }

    public void createConfig(ModuleConfig.Builder builder) { builder.add(color); }

    @Override
    public boolean saveData(CompoundTag tag, HolderLookup.Provider registries) {
        content.save(tag);
        return super.saveData(tag, registries);
    }

    @Override
    public boolean loadData(CompoundTag tag, HolderLookup.Provider registries) {
        content.load(tag);
        boolean loaded = super.loadData(tag, registries);
        tint = parseColor(color.get());
        // Freshly loaded state already matches what was saved, so loading queues no sync.
        dirty = false;
        return loaded;
    }

    public void tick(Level level, BlockPos pos, BlockState state) {
        // Client ticks, removed panels and ticks with nothing pending return early and leave dirty
        // set.
        if (!dirty || !(level instanceof ServerLevel)
                || parentBlockEntity == null || parentBlockEntity.isRemoved()) return;
        dirty = false;
        parentBlockEntity.setChanged();
        parentBlockEntity.blockChanged();
    }

    public VoxelShape getVoxelShape() { return Block.box(0, 0, 0, 1, 0.25, 1); }

    public PolyVoxel getShape() { return new PolyVoxel(0, 0, 1, 1); }

    @OnlyIn(Dist.CLIENT)
    public void render(AbstractPanelBlockEntity parent, PoseStack poses, float partialTick,
                       MultiBufferSource buffers, int light, int overlay) {
        AFNChannelPlaceholderRenderer.render(this, poses, buffers, light, overlay);
    }

    /**
     * Same rule as the action button color: six hex digits, with an optional leading #.
     */
    private static boolean validColor(String value) {
        if (value == null) return false;
        int offset = value.startsWith("#") ? 1 : 0;
        if (value.length() - offset != 6) return false;
        for (int i = offset; i < value.length(); i++)
            if (Character.digit(value.charAt(i), 16) < 0) return false;
        return true;
    }

    private static int parseColor(String value) {
        // Invalid text falls back to the default gray, so "#00FF00" gives 0xFF00FF00 and "green"
        // gives 0xFF808080.
        if (!validColor(value)) return 0xFF808080;
        return 0xFF000000 | Integer.parseInt(value.startsWith("#") ? value.substring(1) : value, 16);
    }

    private static final class ColorValue extends ModuleConfigValue.StringValue {
        private ColorValue() {
            super("afn_color", "808080");
        }

        @Override
        public void set(String value) {
            // Invalid colors are ignored so the last valid one is kept.
            if (validColor(value)) super.set(value);
        }

        /**
         * Keeps the current color unless the saved string passes both the hex check and the
         * validator; loadData then recomputes the tint.
         */
        public void load(CompoundTag tag, HolderLookup.Provider registries) {
            if (!tag.contains("value", Tag.TAG_STRING)) return;
            String candidate = tag.getString("value");
            if (validColor(candidate) && validator.test(candidate)) value = candidate;
        }
    }
}

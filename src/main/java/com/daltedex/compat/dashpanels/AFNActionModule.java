/*
 * Runs a dashpanel action control in three forms: a switch, a push button (also built as a
 * toggle), and a hold button that the client drives through update packets. Each server tick, tick
 * recompiles the content and strength expressions when the rules change. It then polls the sources
 * those expressions depend on and ends expired or invalid holds. refresh evaluates the expressions
 * into an output strength and a wireless payload, marks the block changed and publishes to linked
 * panels. Saved data gives the client its strength and payload, while the server state is reset so
 * the first refresh after loading republishes.
 */
package com.daltedex.compat.dashpanels;

import com.daltedex.compat.dashpanels.PanelExpressions.Source;
import com.daltedex.compat.dashpanels.client.AFNActionClient;
import com.daltedex.compat.dashpanels.client.AFNActionRenderer;
import com.daltedex.network.AFNWirelessPayload;
import com.daltedex.network.AFNWirelessValue;
import com.daltedex.network.AFNWirelessValueCodec;
import com.daltedex.structured.StructuredLimits;
import com.daltedex.structured.StructuredRulesConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import moth.boxxed.panels.api.module.IExternalUpdatable;
import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.module.config.ModuleConfig;
import moth.boxxed.panels.api.module.config.ModuleConfigValue;
import moth.boxxed.panels.api.module.io.IInput;
import moth.boxxed.panels.api.network.ModulesNetwork;
import moth.boxxed.panels.api.network.ModulesNetworkManager;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

public final class AFNActionModule extends Module implements IInput, IExternalUpdatable, AFNPanelValue {
    private static boolean initialized;
    private final PanelTextConfigValue content =
        new PanelTextConfigValue("afn_content", "").withPreview(this);
    private final PanelRuleConfigValue strength =
        new PanelRuleConfigValue("afn_strength", "15", false).withPreview(this);
    private final ButtonColorValue buttonColor = new ButtonColorValue();
    private final PanelActionSignal signal = new PanelActionSignal();
    /**
     * True for switches and push buttons, which flip on use; false for hold buttons, which only
     * hold while press packets arrive and are the only form offered a color setting.
     */
    private final boolean toggle;
    private final boolean pushButton;
    /**
     * Last Source seen for each dependency name; tick compares against it to spot changes, and
     * compile clears it.
     */
    private final Map<String, Source> observations = new HashMap<>();
    private PanelActionExpressions expressions;
    private StructuredLimits limits;
    private Set<String> dependencies = Set.of();
    /**
     * Starts at -1 so the first tick or refresh always compiles, and any later configuration
     * revision change forces a recompile.
     */
    private long rulesRevision = -1L;
    /**
     * Replaced by the saved id in loadData; hold packets must carry this id, and it seeds the
     * payload channel UUID.
     */
    private UUID moduleId = UUID.randomUUID();
    /**
     * payload is the server-evaluated output, while clientPayload is rebuilt from saved data and
     * is what client-side reads see.
     */
    private AFNWirelessPayload payload, clientPayload;
    private int clientStrength;
    /**
     * revision rises with each new payload; lastSoundTick limits sound to once per game tick.
     */
    private long revision, lastSoundTick = Long.MIN_VALUE;
    private int outputStrength;
    private int buttonTint = 0xFFC43D42;
    /**
     * dirty asks tick for a refresh, rulesDirty asks for a recompile, and outputInitialized marks
     * the first refresh after construction or loading.
     */
    private boolean dirty = true, rulesDirty = true, outputInitialized, pressed;

    public AFNActionModule(int x, int y, boolean toggle) {
        this(toggle ? DashpanelsCompat.ACTION_SWITCH.get() : DashpanelsCompat.ACTION_BUTTON.get(), x, y, toggle);
    }

    AFNActionModule(ModuleType<?> type, int x, int y, boolean toggle) {
        this(type, x, y, toggle, false);
    }

    /**
     * Content or strength edits force a recompile, and color edits update the cached tint straight
     * away.
     */
    private AFNActionModule(ModuleType<?> type, int x, int y, boolean toggle, boolean pushButton) {
        super(type, x, y);
        this.toggle = toggle;
        this.pushButton = pushButton;
        content.addChangeListener((oldValue, newValue) -> invalidateRules());
        strength.addChangeListener((oldValue, newValue) -> invalidateRules());
        buttonColor.addChangeListener((oldValue, newValue) ->
            buttonTint = parseButtonColor(newValue));
    }

    public boolean toggle() { return toggle; }

    public boolean pushButton() { return pushButton; }

    /**
     * Push buttons pass toggle = true, so they click on and off like switches and differ only in
     * shape and type.
     */
    public static AFNActionModule pushButton(int x, int y) {
        return new AFNActionModule(DashpanelsCompat.PUSH_BUTTON.get(), x, y, true, true);
    }

    public boolean pressed() { return pressed; }

    public int buttonColor() { return buttonTint; }

    public UUID animationId() { return moduleId; }

    @Override
    public int getAnalog() {
        return afnPanelStrength();
    }

    @Override
    public int afnPanelStrength() {
        // Client reads see the strength restored from saved data, and server reads see the live
        // evaluated strength.
        return clientSide() ? clientStrength : outputStrength;
    }

    @Override
    public AFNWirelessPayload afnPanelPayload() {
        return clientSide() ? clientPayload : payload;
    }

    private boolean clientSide() {
        return parentBlockEntity != null && parentBlockEntity.getLevel() != null
            && parentBlockEntity.getLevel().isClientSide;
    }

    /**
     * Repeat calls are ignored, so the chunk-unload listener is only registered once.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(AFNActionModule::unload);
    }

    private static void unload(ChunkEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel) || !(event.getChunk() instanceof LevelChunk chunk)) return;
        // Iterates over copies of the block-entity and module maps rather than the live maps while
        // each action module reacts.
        for (BlockEntity entity : new ArrayList<>(chunk.getBlockEntities().values())) {
            if (entity instanceof AbstractPanelBlockEntity panel) {
                for (Module module : new ArrayList<>(panel.getModules().values()))
                    if (module instanceof AFNActionModule action) action.onUnloaded();
            }
        }
    }

    public void createConfig(ModuleConfig.Builder builder) {
        builder.add(content);
        builder.add(strength);
        // Switches and push buttons get no color setting.
        if (!toggle) builder.add(buttonColor);
    }

    public InteractionResult onUse(Level level, Player player) {
        if (level.isClientSide) {
            // A hold button consumes the click when the client could not start a hold; toggles
            // report success and leave the real change to the server.
            return !toggle && !AFNActionClient.tryStartHold(level, player, this)
                ? InteractionResult.CONSUME : InteractionResult.SUCCESS;
        }
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer serverPlayer)
                || !canUse(serverPlayer, server)) return InteractionResult.FAIL;
        // Hold buttons change state only through update, so a server-side use just consumes the
        // click.
        if (!toggle) return InteractionResult.CONSUME;
        signal.toggle();
        refresh(server, true);
        sound(server);
        return InteractionResult.SUCCESS;
    }

    public void update(ServerPlayer player, CompoundTag tag, HolderLookup.Provider registries) {
        // Only hold buttons take these packets, and only when the panel is loaded on the player's
        // level and the tag names this module's id with both flags present.
        if (toggle || parentBlockEntity == null || parentBlockEntity.isRemoved()
                || !(parentBlockEntity.getLevel() instanceof ServerLevel level)
                || player.level() != level || !tag.contains("pressed", Tag.TAG_BYTE)
                || !tag.contains("afn_hold_start", Tag.TAG_BYTE) || !tag.hasUUID("afn_module_id")
                || !moduleId.equals(tag.getUUID("afn_module_id"))) return;
        long now = level.getGameTime();
        // Press packets need canUse, but release packets do not, so a player who loses access can
        // still let go.
        if (tag.getBoolean("pressed")) {
            if (!canUse(player, level)) return;
            // A press with afn_hold_start false is a heartbeat that keeps an existing hold alive;
            // only a hold start that the signal accepts refreshes and plays sound.
            if (!tag.getBoolean("afn_hold_start")) {
                signal.heartbeat(player.getUUID(), now);
            } else if (signal.hold(player.getUUID(), now)) {
                refresh(level, true); sound(level);
            }
        } else if (signal.release(player.getUUID(), now)) {
            refresh(level, false); sound(level);
        }
    }

    private boolean canUse(ServerPlayer player, ServerLevel level) {
        // Checks that the player is alive, able to build and in reach, and that this exact module
        // is still the one registered under its name on the block entity at the parent position.
        return player != null && parentBlockEntity != null && !parentBlockEntity.isRemoved()
            && parentBlockEntity.getLevel() == level && player.level() == level
            && player.isAlive() && !player.isSpectator() && player.mayBuild()
            && level.hasChunkAt(getParentPos())
            && level.getBlockEntity(getParentPos()) == parentBlockEntity
            && parentBlockEntity.getModules().normalGet(getName()) == this
            && level.mayInteract(player, getParentPos())
            && player.canInteractWithBlock(getParentPos(), 1.0);
    }

    private void sound(ServerLevel server) {
        long now = server.getGameTime();
        // Two state changes in the same game tick produce one click.
        if (lastSoundTick == now) return;
        lastSoundTick = now;
        // Switches use a lever click pitched 0.6 when on and 0.5 when off; hold buttons use stone
        // button on/off at normal pitch.
        server.playSound(null, getParentPos(), toggle ? SoundEvents.LEVER_CLICK
            : pressed ? SoundEvents.STONE_BUTTON_CLICK_ON : SoundEvents.STONE_BUTTON_CLICK_OFF,
            SoundSource.BLOCKS, 0.1f, toggle ? (pressed ? 0.6f : 0.5f) : 1f);
    }

    public void tick(Level level, BlockPos pos, BlockState state) {
        if (!(level instanceof ServerLevel server)) return;
        // Recompiles when content or strength changed or when the global rules configuration moved
        // to a new revision.
        if (rulesDirty || rulesRevision != StructuredRulesConfig.configurationRevision()) compile();
        for (String name : dependencies) {
            Source current = source(name);
            // put returns the previous Source, so any change, including the first sighting after
            // compile, marks the output dirty.
            if (!Objects.equals(observations.put(name, current), current)) dirty = true;
        }
        boolean released = signal.expire(level.getGameTime());
        UUID holder = signal.holder();
        // A hold is dropped when its holder is offline or fails canUse, and the |= keeps an expiry
        // already reported this tick.
        if (!toggle && holder != null && (!(server.getPlayerByUUID(holder) instanceof ServerPlayer player)
                || !canUse(player, server))) released |= signal.resetHold();
        if (released || dirty) refresh(server, false);
    }

    public void onRemove(Player player) { onUnloaded(); }

    public void onUnloaded() {
        // Only hold buttons with an active hold react; resetting the hold is what decides whether
        // anything changes.
        if (toggle || !signal.resetHold()) return;
        pressed = false;
        outputStrength = 0;
        dirty = true;
        if (parentBlockEntity != null && parentBlockEntity.getLevel() instanceof ServerLevel level) {
            Map<UUID, ModulesNetwork> networks = ModulesNetworkManager.ALL.get(level);
            // Publishes the zero strength only while the panel's network is still registered for
            // this level.
            if (networks != null && networks.get(parentBlockEntity.network) != null)
                PanelLinkPayloads.publish(this, true);
        }
    }

    private void refresh(ServerLevel level, boolean event) {
        // expressions is null before the first compile, so this also covers a refresh triggered by
        // use before any tick.
        if (expressions == null || rulesDirty || rulesRevision != StructuredRulesConfig.configurationRevision()) compile();
        dirty = false;
        boolean first = !outputInitialized;
        outputInitialized = true;
        boolean active = signal.active(level.getGameTime(), toggle);
        boolean visualChanged = pressed != active;
        pressed = active;
        int previousStrength = outputStrength;
        PanelActionExpressions.Output output = expressions.evaluate(
            PanelExpressions.context(this::source, limits), StructuredRulesConfig.enabled(), getName());
        // Strength is non-zero only while the control is active and the expressions are ready; an
        // inactive control still publishes its value.
        outputStrength = active && output.ready() ? output.strength() : 0;
        // Unready expressions publish empty text instead of a stale value.
        AFNWirelessValue value = output.ready() ? output.value() : new AFNWirelessValue.Text("");
        boolean valueChanged = payload == null || !payload.value().equals(value);
        if (first || valueChanged || event) {
            // revision stops at Long.MAX_VALUE rather than wrapping to negative.
            if (revision < Long.MAX_VALUE) revision++;
            String anchor = level.dimension().location() + ":" + getParentPos().asLong();
            // Name-based UUID from dimension and block position, so every module on one panel
            // shares the same device id across reloads.
            UUID device = UUID.nameUUIDFromBytes(("afn-panel:" + anchor)
                .getBytes(StandardCharsets.UTF_8));
            // Channel id depends on the module id and its grid position, so moving the module
            // changes its channel.
            UUID channel = UUID.nameUUIDFromBytes((moduleId + ":" + getPos().x + ":" + getPos().y)
                .getBytes(StandardCharsets.UTF_8));
            payload = new AFNWirelessPayload(device, channel, revision, value);
        }
        // Strength or pressed-state changes alone still resync the block, even when the payload is
        // kept.
        if (first || valueChanged || event || visualChanged || previousStrength != outputStrength) {
            parentBlockEntity.setChanged();
            parentBlockEntity.blockChanged();
            // The second argument is true only on the first refresh or when the strength moved.
            PanelLinkPayloads.publish(this, first || previousStrength != outputStrength);
        }
    }

    private void invalidateRules() {
        rulesDirty = true;
        dirty = true;
    }

    /**
     * Takes a fresh snapshot of limits and revision and resets observations, so every dependency
     * is re-read on the next tick.
     */
    private void compile() {
        limits = StructuredRulesConfig.snapshotLimits();
        rulesRevision = StructuredRulesConfig.configurationRevision();
        expressions = new PanelActionExpressions(content.get(), strength.get(), limits);
        dependencies = expressions.dependencies();
        observations.clear();
        rulesDirty = false;
        dirty = true;
    }

    private Source source(String name) {
        // A rule that refers to this module by its own name reads its own current payload and
        // strength instead of looking up a link.
        if (getName().equals(name)) {
            AFNWirelessPayload own = afnPanelPayload();
            return new Source(own == null ? null : own.value(), afnPanelStrength());
        }
        return PanelLinkPayloads.source(this, name);
    }

    @Override
    public boolean saveData(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putUUID("afn_module_id", moduleId);
        tag.putLong("afn_revision", revision);
        // Only switch state is kept; hold state is not saved, so a reload never restores a held
        // button.
        tag.putBoolean("afn_switch_state", signal.enabled());
        tag.putBoolean("afn_pressed", pressed);
        tag.putInt("afn_output_strength", outputStrength);
        if (payload != null) {
            CompoundTag output = AFNWirelessValueCodec.toTag(payload.value());
            output.putUUID("origin_device", payload.originBridgeId());
            output.putUUID("origin_channel", payload.originChannelId());
            output.putLong("revision", payload.revision());
            tag.put("afn_output", output);
        } else tag.remove("afn_output");
        return super.saveData(tag, registries);
    }

    @Override
    public boolean loadData(CompoundTag tag, HolderLookup.Provider registries) {
        // Older tags without an id keep the random one from construction.
        if (tag.hasUUID("afn_module_id")) moduleId = tag.getUUID("afn_module_id");
        revision = Math.max(0L, tag.getLong("afn_revision"));
        // Hold buttons always restore as released, because the saved flag only counts for toggles.
        signal.restore(toggle && tag.getBoolean("afn_switch_state"));
        boolean result = super.loadData(tag, registries);
        // Recomputed after super.loadData, because the color load assigns the field directly
        // instead of going through set.
        buttonTint = parseButtonColor(buttonColor.get());
        pressed = toggle ? signal.enabled() : tag.getBoolean("afn_pressed");
        // Clamped to 0..15 so a corrupt tag cannot give clients an out-of-range strength.
        clientStrength = Math.clamp(tag.getInt("afn_output_strength"), 0, 15);
        clientPayload = null;
        CompoundTag output = tag.getCompound("afn_output");
        if (output.hasUUID("origin_device") && output.hasUUID("origin_channel"))
            AFNWirelessValueCodec.fromTag(output).ifPresent(value -> {
                // A payload that the constructor rejects leaves clientPayload null rather than
                // failing the whole load.
                try {
                    clientPayload = new AFNWirelessPayload(
                        output.getUUID("origin_device"), output.getUUID("origin_channel"),
                        Math.max(0L, output.getLong("revision")), value);
                } catch (IllegalArgumentException ignored) {}
            });
        // Server output is cleared so the next refresh counts as first and republishes with a new
        // revision.
        outputStrength = 0;
        payload = null;
        outputInitialized = false;
        invalidateRules();
        return result;
    }

    public VoxelShape getVoxelShape() {
        // Push buttons use a 2x3 base box; switches add a lever box over a 2x2 base, and hold
        // buttons use a slightly inset 2x2.
        if (pushButton) return Block.box(0, 0, 0, 2, 1, 3);
        return toggle ? Shapes.or(Block.box(0, 0, 0, 2, 1, 2), Block.box(0.5, 0, 1, 1.5, 1, 3))
            : Block.box(0.1, 0, 0.1, 1.9, 1, 1.9);
    }

    /**
     * Switches and push buttons take a 2x3 grid area, hold buttons 2x2.
     */
    public PolyVoxel getShape() { return new PolyVoxel(0, 0, 2, toggle ? 3 : 2); }

    @OnlyIn(Dist.CLIENT)
    public void render(AbstractPanelBlockEntity parent, PoseStack poseStack, float partialTick,
                       MultiBufferSource buffers, int light, int overlay) {
        AFNActionRenderer.render(this, parent, poseStack, partialTick, buffers, light);
    }

    private static boolean validButtonColor(String value) {
        if (value == null) return false;
        // Accepts six hex digits with an optional leading #; "#C43D42" passes, "C43D4" fails on
        // length, and "+12345" fails because '+' is not a hex digit, even though parseInt would
        // accept it.
        int offset = value.startsWith("#") ? 1 : 0;
        if (value.length() - offset != 6) return false;
        for (int i = offset; i < value.length(); i++)
            if (Character.digit(value.charAt(i), 16) < 0) return false;
        return true;
    }

    private static int parseButtonColor(String value) {
        // Adds full alpha, so "#C43D42" becomes 0xFFC43D42; invalid text falls back to that same
        // default red.
        if (!validButtonColor(value)) return 0xFFC43D42;
        return 0xFF000000 | Integer.parseInt(value.startsWith("#") ? value.substring(1) : value, 16);
    }

    private static final class ButtonColorValue extends ModuleConfigValue.StringValue {
        private ButtonColorValue() {
            super("afn_button_color", "C43D42");
        }

        @Override
        public void set(String value) {
            // Invalid colors are ignored so the last valid one is kept.
            if (validButtonColor(value)) super.set(value);
        }

        /**
         * A missing, malformed or validator-rejected value keeps the current color.
         */
        public void load(CompoundTag tag, HolderLookup.Provider registries) {
            if (!tag.contains("value", Tag.TAG_STRING)) return;
            String candidate = tag.getString("value");
            if (validButtonColor(candidate) && validator.test(candidate)) value = candidate;
        }
    }
}

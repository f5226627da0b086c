/*
 * Shows a disc-shaped map of an incoming wireless value, plus a set of fixed points, on a panel in
 * one of two sizes. Accepted payload snapshots rebuild the wireless map data. On server ticks the
 * module recompiles its rotation, scale and fixed-point rule expressions when those settings or
 * the global rules revision change. It re-evaluates them when any source they depend on changes,
 * and flags the parent block entity when results differ. Colour settings become ARGB ints through
 * change listeners and again after loading, while rendering and outlines go to AFNMapRenderer.
 */
package com.daltedex.compat.dashpanels;

import com.daltedex.bridge.model.BridgeMapData;
import com.daltedex.compat.dashpanels.client.AFNMapRenderer;
import com.daltedex.network.AFNLinkRange;
import com.daltedex.network.AFNWirelessPayload;
import com.daltedex.network.AFNWirelessPayloadSnapshot;
import com.daltedex.network.AFNWirelessValue;
import com.daltedex.structured.StructuredLimits;
import com.daltedex.structured.StructuredRootProvider;
import com.daltedex.structured.StructuredRulesConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import moth.boxxed.panels.api.module.ModuleHitResult;
import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.module.config.ModuleConfig;
import moth.boxxed.panels.api.module.config.ModuleConfigValue;
import moth.boxxed.panels.api.module.io.IOutput;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.util.FlatAABB;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

public final class AFNMapModule extends moth.boxxed.panels.api.module.Module implements IOutput, AFNPanelReceiver {
	public static final int SIZE = 6;
	private final Variant variant;

	/**
	 * Each constant pairs a size with a model name, and its constructor builds the disc footprint
	 * and hit shape once, so every module of that variant shares the same shapes.
	 */
	public enum Variant {
		STANDARD(6, "afn_map"),
		LARGE(10, "afn_large_radar");

		private final int size;
		private final String model;
		private final PolyVoxel footprint;
		private final VoxelShape hitShape;

		Variant(int size, String model) {
			this.size = size;
			this.model = model;
			footprint = new PolyVoxel();
			VoxelShape unioned = Shapes.empty();
			double radius = size / 2.0;
			// Approximate a disc with quarter-block rows, each as wide as the circle allows.
			for (int index = 0; index < size * 4; index++) {
				double low = index / 4.0;
				double high = (index + 1) / 4.0;
				// Distance is how far the row's nearest edge lies from the centre line, or zero
				// when the row straddles it. For size 6, radius 3: row 0 spans 0 to 0.25, so
				// distance is 2.75 and x is sqrt(9 - 7.5625) ≈ 1.20, giving 1.80 to 4.20. Rows 11
				// and 12 both touch 3.0 and run the full 0 to 6.
				double distance = low <= radius && high >= radius
					? 0.0 : Math.min(Math.abs(low - radius), Math.abs(high - radius));
				double x = Math.sqrt(Math.max(0.0, radius * radius - distance * distance));
				// The flat footprint lays rows along its second axis, while the hit shape puts
				// them along z; Block.box takes sixteenths of a block, so the shape is half a
				// pixel thick.
				footprint.add(new FlatAABB(radius - x, low, radius + x, high));
				unioned = Shapes.or(unioned,
					Block.box(radius - x, 0.0, low, radius + x, 0.5, high));
			}
			// Optimizing merges the 4 × size unioned row boxes into a simpler shape for hit tests.
			hitShape = unioned.optimize();
		}

		public int size() { return size; }
		public String model() { return model; }
	}

	private final AFNDisplayContent content = new AFNDisplayContent(false, false);
	/**
	 * These settings hold rule expressions, not numbers; tick compiles them into program, and the
	 * defaults "0" and "64" match the initial resolved values.
	 */
	private final PanelRuleConfigValue rotation
		= new PanelRuleConfigValue("afn_map_rotation", "0", false);
	private final PanelRuleConfigValue scale
		= new PanelRuleConfigValue("afn_map_scale", "64", false);
	private final PanelTextConfigValue fixed
		= new PanelTextConfigValue("afn_map_fixed_points", "");
	/**
	 * Colours are six hex digits with an optional leading '#', and each default matches the ARGB
	 * fallback used in rgb below.
	 */
	private final ModuleConfigValue.StringValue background
		= color("afn_map_background", "101A18");
	private final ModuleConfigValue.StringValue grid
		= color("afn_map_grid_color", "315D50");
	private final ModuleConfigValue.StringValue point
		= color("afn_map_point_color", "7AE4AE");
	private final ModuleConfigValue.StringValue fixedColor
		= color("afn_map_fixed_color", "E5B66B");

	/**
	 * Holds the last source seen for each program dependency; a differing value triggers
	 * evaluation, and the map is cleared whenever the program is rebuilt.
	 */
	private final Map<String, PanelExpressions.Source> observations = new HashMap<>();
	/**
	 * Last wireless value turned into map data, so updateMap skips rebuilding when the value has
	 * not changed.
	 */
	private AFNWirelessValue mappedValue;
	private BridgeMapData data = PanelMapData.wireless(null);
	private BridgeMapData fixedData = PanelMapData.fixed("");
	private PanelMapProgram program;
	private StructuredLimits limits;
	/**
	 * Together with rulesDirty starting true, this makes the first server tick compile the
	 * program.
	 */
	private long rulesRevision = -1L;
	/**
	 * The resolved results are what the accessors, renderer and saved data use.
	 */
	private double resolvedRotation;
	private double resolvedScale = 64.0;
	private String resolvedFixed = "";
	private int backgroundRgb = 0xFF101A18;
	private int gridRgb = 0xFF315D50;
	private int pointRgb = 0xFF7AE4AE;
	private int fixedRgb = 0xFFE5B66B;
	/**
	 * Set when a change must be reported; tick clears it and notifies the parent block entity.
	 */
	private boolean dirty;
	private boolean rulesDirty = true;

	public AFNMapModule(int x, int y) {
		this((ModuleType<?>)DashpanelsCompat.MAP.get(), x, y, Variant.STANDARD);
	}

	public AFNMapModule(int x, int y, Variant variant) {
		// LARGE maps to the large radar module type, and every other variant maps to MAP.
		this(variant == Variant.LARGE ? (ModuleType<?>)DashpanelsCompat.LARGE_RADAR.get()
			: (ModuleType<?>)DashpanelsCompat.MAP.get(), x, y, variant);
	}

	AFNMapModule(ModuleType<?> type, int x, int y) {
		this(type, x, y, Variant.STANDARD);
	}

	AFNMapModule(ModuleType<?> type, int x, int y, Variant variant) {
		super(type, x, y);
		this.variant = variant;
		// Rule edits only mark rulesDirty; compiling and evaluating wait for the next server tick.
		this.rotation.addChangeListener((before, after) -> rulesDirty = true);
		this.scale.addChangeListener((before, after) -> rulesDirty = true);
		this.fixed.addChangeListener((before, after) -> rulesDirty = true);
		this.rotation.withPreview(this);
		this.scale.withPreview(this);
		this.fixed.withPreview(this);
		// Colour edits recompute the ARGB int at once, falling back to the default when the text
		// is not valid hex.
		background.addChangeListener((before, after) -> backgroundRgb = rgb(after, 0xFF101A18));
		grid.addChangeListener((before, after) -> gridRgb = rgb(after, 0xFF315D50));
		point.addChangeListener((before, after) -> pointRgb = rgb(after, 0xFF7AE4AE));
		fixedColor.addChangeListener((before, after) -> fixedRgb = rgb(after, 0xFFE5B66B));
	}

	public Variant variant() { return variant; }
	public int size() { return variant.size(); }
	public BridgeMapData data() { return data; }
	public BridgeMapData fixedData() { return fixedData; }
	public double rotation() { return resolvedRotation; }
	public double scale() { return resolvedScale; }
	public int backgroundColor() { return backgroundRgb; }
	public int gridColor() { return gridRgb; }
	public int pointColor() { return pointRgb; }
	public int fixedColor() { return fixedRgb; }
	public Vec3 worldCenter(Level level) {
		return AFNLinkRange.projectedCenter(level, getParentPos());
	}

	@Override public AFNWirelessPayload afnPanelPayload() { return content.payload(); }
	@Override public int afnPanelStrength() { return content.strength(); }
	public void setAnalog(int strength) { setPanelStrength(strength); }
	/**
	 * Marks dirty only when content reports that the strength actually changed.
	 */
	@Override public void setPanelStrength(int strength) { dirty |= content.setStrength(strength); }

	@Override
	public void acceptPanelPayload(AFNWirelessPayloadSnapshot snapshot) {
		// Snapshots that content rejects leave the map untouched; accepted ones rebuild the
		// wireless data and mark the module for sync.
		if (!content.accept(snapshot)) return;
		updateMap();
		dirty = true;
	}

	@Override
	public void createConfig(ModuleConfig.Builder builder) {
		builder.add(rotation);
		builder.add(scale);
		builder.add(background);
		builder.add(grid);
		builder.add(point);
		builder.add(fixed);
		builder.add(fixedColor);
	}

	@Override
	public boolean saveData(CompoundTag tag, HolderLookup.Provider registries) {
		content.save(tag);
		// Resolved results are stored alongside content so a loaded module has values to show
		// before its rules are evaluated again.
		tag.putDouble("afn_map_resolved_rotation", resolvedRotation);
		tag.putDouble("afn_map_resolved_scale", resolvedScale);
		tag.putString("afn_map_resolved_fixed", resolvedFixed);
		return super.saveData(tag, registries);
	}

	@Override
	public boolean loadData(CompoundTag tag, HolderLookup.Provider registries) {
		content.load(tag);
		updateMap();
		// A non-finite rotation becomes 0; otherwise IEEEremainder folds it into -180 to 180, so
		// 370 becomes 10 and 270 becomes -90.
		resolvedRotation = Double.isFinite(tag.getDouble("afn_map_resolved_rotation"))
			? Math.IEEEremainder(tag.getDouble("afn_map_resolved_rotation"), 360.0)
			: 0.0;
		double radius = tag.getDouble("afn_map_resolved_scale");
		// A stored scale is kept only if finite and between 0.001 and 6E07; a missing key reads as
		// 0 and so falls back to 64.
		resolvedScale = Double.isFinite(radius) && radius >= 0.001
			&& radius <= 6E07 ? radius : 64.0;
		String coordinates = tag.getString("afn_map_resolved_fixed");
		// Fixed-point text longer than BridgeMapData allows is replaced by an empty string.
		updateFixed(coordinates.length() <= BridgeMapData.maximumTextLength() ? coordinates : "");
		boolean result = super.loadData(tag, registries);
		// Colours are rederived after super.loadData, and rulesDirty forces a recompile on the
		// next server tick; dirty is cleared because loading is not a change to report.
		backgroundRgb = rgb(background.get(), 0xFF101A18);
		gridRgb = rgb(grid.get(), 0xFF315D50);
		pointRgb = rgb(point.get(), 0xFF7AE4AE);
		fixedRgb = rgb(fixedColor.get(), 0xFFE5B66B);
		rulesDirty = true;
		dirty = false;
		return result;
	}

	@Override
	public void tick(Level level, BlockPos pos, BlockState state) {
		// Rules run only on the server and only while the parent block entity exists and is not
		// removed.
		if (!(level instanceof ServerLevel) || parentBlockEntity == null
			|| parentBlockEntity.isRemoved()) return;
		boolean evaluate = false;
		// A settings change or a new global rules revision takes a fresh limits snapshot and
		// recompiles all three expressions.
		if (rulesDirty || rulesRevision != StructuredRulesConfig.configurationRevision()) {
			limits = StructuredRulesConfig.snapshotLimits();
			rulesRevision = StructuredRulesConfig.configurationRevision();
			program = new PanelMapProgram(rotation.get(), scale.get(), fixed.get(), limits);
			observations.clear();
			rulesDirty = false;
			evaluate = true;
		}
		// Every dependency is polled each tick; put returns the previous source, so a new or
		// changed one sets evaluate.
		for (String name : program.dependencies()) {
			PanelExpressions.Source current = source(name);
			if (!Objects.equals(observations.put(name, current), current)) evaluate = true;
		}
		if (evaluate) {
			StructuredRootProvider provider = PanelExpressions.context(this::source, limits);
			// Each evaluation receives the current resolved value as its second argument.
			double nextRotation = program.rotation(provider, resolvedRotation);
			double nextScale = program.scale(provider, resolvedScale);
			String nextFixed = program.fixed(provider);
			// Dirty is set only when a number actually changes or the fixed text differs.
			if (resolvedRotation != nextRotation || resolvedScale != nextScale) dirty = true;
			resolvedRotation = nextRotation;
			resolvedScale = nextScale;
			dirty |= updateFixed(nextFixed);
		}
		if (dirty) {
			// The flag is cleared before notifying the parent block entity.
			dirty = false;
			parentBlockEntity.setChanged();
			parentBlockEntity.blockChanged();
		}
	}

	private void updateMap() {
		// A missing payload maps to a null value.
		AFNWirelessValue value = content.payload() == null ? null : content.payload().value();
		if (Objects.equals(mappedValue, value)) return;
		mappedValue = value;
		data = PanelMapData.wireless(value);
	}

	/**
	 * Returns whether the text changed, so tick can OR the result into dirty.
	 */
	private boolean updateFixed(String source) {
		if (Objects.equals(resolvedFixed, source)) return false;
		resolvedFixed = source;
		fixedData = PanelMapData.fixed(source);
		return true;
	}

	private PanelExpressions.Source source(String name) {
		// The module's own name reads its own content and strength; other names resolve through
		// linked panel payloads.
		if (name.equals(getName())) {
			return new PanelExpressions.Source(content.payload() == null
				? null : content.payload().value(), content.strength());
		}
		return PanelLinkPayloads.source(this, name);
	}

	private static ModuleConfigValue.StringValue color(String name, String value) {
		ModuleConfigValue.StringValue result = new ModuleConfigValue.StringValue(name, value);
		result.withValidator(AFNMapModule::validColor);
		return result;
	}

	/**
	 * Accepts exactly six hex digits after an optional '#': "#1a2B3c" passes, while "12345" and
	 * "GG0000" fail.
	 */
	private static boolean validColor(String source) {
		if (source == null) return false;
		String hex = source.startsWith("#") ? source.substring(1) : source;
		if (hex.length() != 6) return false;
		for (int index = 0; index < hex.length(); index++) {
			if (Character.digit(hex.charAt(index), 16) < 0) return false;
		}
		return true;
	}

	private static int rgb(String source, int fallback) {
		// Alpha is forced to opaque, so "101A18" becomes 0xFF101A18.
		return validColor(source) ? 0xFF000000
			| Integer.parseInt(source.startsWith("#") ? source.substring(1) : source, 16)
			: fallback;
	}

	@Override
	public VoxelShape getVoxelShape() { return variant.hitShape; }

	@Override
	public PolyVoxel getShape() { return variant.footprint; }

	@OnlyIn(Dist.CLIENT)
	@Override
	public void renderOutline(ModuleHitResult hitResult, PoseStack poses,
		MultiBufferSource buffers, float partialTick, int color) {
		AFNMapRenderer.renderOutline(this, poses, buffers, color);
	}

	/**
	 * The deprecated overload draws the same outline, ignoring partialTick.
	 */
	@Deprecated
	@OnlyIn(Dist.CLIENT)
	@Override
	public void renderOutline(PoseStack poses, MultiBufferSource buffers,
		float partialTick, int color) {
		AFNMapRenderer.renderOutline(this, poses, buffers, color);
	}

	@OnlyIn(Dist.CLIENT)
	@Override
	public void render(AbstractPanelBlockEntity parent, PoseStack poses,
		float partialTick, MultiBufferSource buffers, int light, int overlay) {
		AFNMapRenderer.render(this, parent, poses, buffers, light);
	}
}

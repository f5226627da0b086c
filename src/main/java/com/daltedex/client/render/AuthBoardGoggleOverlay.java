/*
 * Draws a screen-space card listing the link frequencies of the block that a goggle-wearing player
 * looks at. After the level renders, onRenderLevel picks a target: the struck block, then a Sable
 * sub-level hit, then the closest readable neighbour. It checks line of sight, lays out wrapped
 * text, and projects a camera-facing quad to a GUI pose stored in hudCard. onRenderGui takes that
 * card once, re-checks player state and GUI size, and draws a background plus two text passes.
 * Inspection results are cached per LinkBehaviour and the layout is cached for the last frequency
 * list, so repeated frames reuse work.
 */
package com.daltedex.client.render;

import com.daltedex.AFNDataComponents;
import com.daltedex.AFNItems;
import com.daltedex.block.entity.LogisticsMailboxBlockEntity;
import com.daltedex.block.entity.MailboxBlockEntity;
import com.daltedex.block.entity.StockMailboxBlockEntity;
import com.daltedex.block.entity.TicketingDeviceBlockEntity;
import com.daltedex.block.entity.WirelessControlBlockEntity;
import com.daltedex.bridge.BridgeBlockEntity;
import com.daltedex.network.FrequencyExpression;
import com.daltedex.security.AuthBoardVisualAccess;
import com.mojang.blaze3d.systems.RenderSystem;
import com.simibubi.create.content.equipment.goggles.GogglesItem;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiFunction;

import net.createmod.catnip.data.Couple;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Shows the frequencies of the inspected link block as a HUD card while the
 * player wears Create goggles. The card is only kept when its projected quad
 * overlaps the screen.
 */
@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class AuthBoardGoggleOverlay {
	/**
	 * Tag keys read from an auth board's ACL component: a list under Entries whose compound
	 * entries may hold a Player UUID.
	 */
	private static final String ACL_ENTRIES = "Entries";
	private static final String ACL_PLAYER = "Player";
	/**
	 * Radius of the neighbour search; 1 gives a 3x3x3 cube, which is 26 blocks besides the struck
	 * one.
	 */
	private static final int SEARCH_RADIUS = 1;
	/**
	 * Squared limit (1.8225) from a neighbour's centre to the exact hit point. For a hit at a face
	 * centre, the neighbour across that face is 0.25 away squared and an edge neighbour is 1.25
	 * (both accepted), while a corner neighbour at 2.25 is rejected.
	 */
	private static final double MAX_HIT_DISTANCE_SQUARED = 1.35D * 1.35D;
	/**
	 * Line budget that fitLines tries to meet when choosing a wrap width.
	 */
	private static final int MAX_LINES = 6;

	private static final int PREFERRED_WRAP_WIDTH = 120;
	/**
	 * Upper bound on world units per text pixel; wider cards get a smaller scale so they never
	 * exceed MAX_WORLD_WIDTH.
	 */
	private static final float BASE_SCALE = 0.014F;
	private static final float MAX_WORLD_WIDTH = 1.75F;
	private static final int HORIZONTAL_PADDING = 4;
	private static final int VERTICAL_PADDING = 3;
	private static final int TEXT_COLOR = 0xFFFFFFFF;
	private static final int BACKGROUND_COLOR = 0x803A3A3A;
	/**
	 * Once this many links are cached, adding a new one clears the whole map first.
	 */
	private static final int MAX_CACHED_TERMINALS = 64;
	/**
	 * Weak keys let an entry disappear once its LinkBehaviour is no longer referenced elsewhere.
	 */
	private static final Map<LinkBehaviour, InspectionCache> INSPECTION_CACHE =
			new WeakHashMap<>();
	/**
	 * Single-entry layout cache, reused while the font and frequency list stay the same.
	 */
	private static RenderLayout renderLayout;
	/**
	 * Card built in the level pass and consumed by the next GUI pass; null means nothing to draw.
	 */
	private static HudCard hudCard;

	private AuthBoardGoggleOverlay() {
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onRenderLevel(RenderLevelStageEvent event) {
		// The card is projected once the whole level has been rendered and
		// drawn later in the GUI pass.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL)
			return;
		// Cleared first so that any early return below leaves no stale card from an earlier frame.
		hudCard = null;
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.level == null || minecraft.screen != null
				|| !GogglesItem.isWearingGoggles(minecraft.player))
			return;
		// Only block hits can be inspected; entity hits and misses end here.
		if (!(minecraft.hitResult instanceof BlockHitResult hit)
				|| hit.getType() != HitResult.Type.BLOCK)
			return;

		InspectionTarget target = findTarget(minecraft.level, hit);
		// An empty list also covers suppressed blocks and boards the viewer may not read.
		if (target == null || target.frequencies().isEmpty())
			return;
		if (!isTargetVisible(minecraft.level, target, event.getCamera().getPosition()))
			return;

		// Still null when the card's quad falls wholly outside the window.
		hudCard = projectHudCard(event, target, minecraft);
	}

	private static HudCard projectHudCard(RenderLevelStageEvent event, InspectionTarget target,
			Minecraft minecraft) {
		Font font = minecraft.font;
		RenderLayout layout = layoutFor(font, target);
		Vec3 camera = event.getCamera().getPosition();
		// Caps the card's world width. With widest 200, 1.75 / (200 + 8) ≈ 0.0084, below the base;
		// at widest 117 or less, the 0.014 base wins.
		float worldScale = Math.min(BASE_SCALE,
				MAX_WORLD_WIDTH / Math.max(1, layout.widest() + HORIZONTAL_PADDING * 2));

		Vec3 centre = SableClientProjection.projectForRender(minecraft.level,
				Vec3.atCenterOf(target.pos()),
				event.getPartialTick().getGameTimeDeltaPartialTick(true),
				target.subLevel());
		Vec3 toCamera = camera.subtract(centre);
		// Pulls the anchor 0.58 toward the camera so the card sits in front of the block; the
		// length test avoids normalising a near-zero vector when the camera is at the centre.
		if (toCamera.lengthSqr() > 1.0e-6D)
			centre = centre.add(toCamera.normalize().scale(0.58D));
		centre = centre.add(0.0D, 0.48D, 0.0D);

		int guiWidth = minecraft.getWindow().getGuiScaledWidth();
		int guiHeight = minecraft.getWindow().getGuiScaledHeight();
		// Clip space for a billboard: translate by the offset from the camera, rotate by the
		// camera orientation so the quad faces the viewer, and scale Y negatively because text
		// coordinates grow downward.
		Matrix4f clip = new Matrix4f(event.getProjectionMatrix())
				.mul(event.getModelViewMatrix())
				.translate((float) (centre.x - camera.x), (float) (centre.y - camera.y),
						(float) (centre.z - camera.z))
				.rotate(minecraft.getEntityRenderDispatcher().cameraOrientation())
				.scale(worldScale, -worldScale, worldScale);
		GoggleOverlayProjection.Plane projection =
				GoggleOverlayProjection.project(clip, guiWidth, guiHeight);
		// Half extents in text units; the card is kept only if that rectangle, mapped through the
		// plane, overlaps the GUI area.
		if (projection == null
				|| !projection.intersectsViewport(layout.widest() * 0.5F + HORIZONTAL_PADDING,
						layout.textHeight() * 0.5F + VERTICAL_PADDING, guiWidth, guiHeight)) {
			return null;
		}
		return new HudCard(minecraft.level, guiWidth, guiHeight, projection.guiPose(), layout);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onRenderGui(RenderGuiEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		// Taking and clearing the card draws each projection at most once; a frame without a fresh
		// level pass draws nothing.
		HudCard card = hudCard;
		hudCard = null;
		// Re-checked because the level, screen, HUD visibility or goggles may have changed since
		// the card was built.
		if (card == null || minecraft.player == null || minecraft.level == null
				|| minecraft.level != card.level() || minecraft.screen != null
				|| minecraft.options.hideGui
				|| !GogglesItem.isWearingGoggles(minecraft.player))
			return;

		GuiGraphics graphics = event.getGuiGraphics();
		// The pose was computed for the GUI size at projection time, so a resized window discards
		// the card.
		if (graphics.guiWidth() != card.guiWidth()
				|| graphics.guiHeight() != card.guiHeight())
			return;

		// Issues pending GUI geometry before the shader colour and pose change below.
		graphics.flush();
		// Saved here and restored in the finally block, so a failure while drawing still leaves
		// the colour as found.
		float[] shaderColour = RenderSystem.getShaderColor();
		float red = shaderColour[0];
		float green = shaderColour[1];
		float blue = shaderColour[2];
		float alpha = shaderColour[3];
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		graphics.pose().pushPose();
		try {
			graphics.pose().mulPose(card.guiPose());
			RenderLayout layout = card.layout();
			float firstY = -layout.textHeight() / 2.0F;
			// Rounds odd widths up before halving: widest 61 gives 31 + 4 = 35 on each side.
			int halfWidth = (layout.widest() + 1) / 2 + HORIZONTAL_PADDING;
			// Covers the text block plus padding: two lines of height 9 give textHeight 18, firstY
			// -9, and a fill from -12 to 12.
			graphics.fill(-halfWidth, (int) Math.floor(firstY) - VERTICAL_PADDING,
					halfWidth, (int) Math.ceil(firstY + layout.textHeight()) + VERTICAL_PADDING,
					BACKGROUND_COLOR);
			graphics.flush();

			// A faint see-through pass first, then the text at full colour.
			drawTextLines(minecraft.font, layout.lines(), firstY, graphics.pose().last().pose(),
					graphics.bufferSource(), Font.DisplayMode.SEE_THROUGH,
					(TEXT_COLOR & 0x00FFFFFF) | 0x20000000);
			// Each flush issues one display mode's batched text before the next mode is queued.
			graphics.flush();
			drawTextLines(minecraft.font, layout.lines(), firstY, graphics.pose().last().pose(),
					graphics.bufferSource(), Font.DisplayMode.NORMAL, TEXT_COLOR);
			graphics.flush();
		} finally {
			graphics.pose().popPose();
			RenderSystem.setShaderColor(red, green, blue, alpha);
		}
	}

	/**
	 * Ray-tests outlines from the camera to the target's centre, ignoring fluids; visible when
	 * nothing is hit or the first hit is the target itself. Sub-level targets skip the test, and a
	 * camera at the centre counts as visible.
	 */
	private static boolean isTargetVisible(ClientLevel level, InspectionTarget target,
			Vec3 camera) {
		if (target.subLevel() != null)
			return true;
		Vec3 anchor = Vec3.atCenterOf(target.pos());
		if (camera.distanceToSqr(anchor) < 1.0e-8D)
			return true;
		BlockHitResult clipped = level.clip(new ClipContext(camera, anchor,
				ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE,
				Minecraft.getInstance().player));
		return clipped.getType() == HitResult.Type.MISS
				|| clipped.getBlockPos().equals(target.pos());
	}

	private static InspectionTarget findTarget(ClientLevel level, BlockHitResult hit) {
		BlockPos hitPos = hit.getBlockPos();
		UUID viewer = Minecraft.getInstance().player.getUUID();

		// The block actually struck takes precedence.
		InspectionTarget exact = inspect(level, hitPos, viewer);
		// Any non-null result ends the search, even one with no frequencies, so a suppressed
		// struck block also hides its neighbours.
		if (exact != null)
			return exact;

		// Then try the hit inside Sable sub-levels.
		InspectionTarget physicalized = SableClientProjection.inspectIncludingSubLevels(
				level, hitPos, hit.getLocation(), viewer);
		if (physicalized != null)
			return physicalized;

		// Otherwise fall back to the nearest readable block around the hit.
		InspectionTarget nearest = null;
		// Starts at the distance limit so only neighbours within it can win; only larger distances
		// are rejected, so a later neighbour at an equal distance replaces an earlier one.
		double nearestDistance = MAX_HIT_DISTANCE_SQUARED;
		for (BlockPos cursor : BlockPos.betweenClosed(
				hitPos.offset(-SEARCH_RADIUS, -SEARCH_RADIUS, -SEARCH_RADIUS),
				hitPos.offset(SEARCH_RADIUS, SEARCH_RADIUS, SEARCH_RADIUS))) {
			if (cursor.equals(hitPos))
				continue;
			double distance = Vec3.atCenterOf(cursor).distanceToSqr(hit.getLocation());
			if (distance > nearestDistance)
				continue;
			InspectionTarget candidate = inspect(level, cursor, viewer);
			// Unlike the struck block, empty neighbours are skipped so they cannot shadow readable
			// ones.
			if (candidate == null || candidate.frequencies().isEmpty())
				continue;
			nearest = candidate;
			nearestDistance = distance;
		}
		return nearest;
	}

	private static InspectionTarget inspect(ClientLevel level, BlockPos pos, UUID viewer) {
		return inspect(level, level, pos, viewer);
	}

	/**
	 * Reads frequencies through getter, while cacheLevel keys the cache. Returns null for
	 * non-terminals, an empty target for suppressed or non-inspectable blocks, and otherwise the
	 * visible frequencies of both slots.
	 */
	private static InspectionTarget inspect(BlockGetter getter, ClientLevel cacheLevel,
			BlockPos pos, UUID viewer) {
		BlockEntity blockEntity = getter.getBlockEntity(pos);
		// These block entities never show their frequencies in the world.
		if (suppressesWorldFrequencyOverlay(blockEntity))
			return new InspectionTarget(pos.immutable(), List.of(), null);
		// Such blocks supply their own display frequency instead of link slots; a blank normalised
		// value or a non-inspectable block gives an empty target.
		if (blockEntity instanceof AuthBoardVisualAccess visual) {
			String frequency = FrequencyExpression.normalize(
					visual.afn$credentialDisplayFrequency());
			if (!visual.afn$credentialDisplayInspectable() || frequency.isEmpty())
				return new InspectionTarget(pos.immutable(), List.of(), null);
			return new InspectionTarget(pos.immutable(), List.of(frequency), null);
		}
		// Only these block entities are read through their LinkBehaviour.
		if (!(blockEntity instanceof RedstoneLinkBlockEntity)
				&& !(blockEntity instanceof WirelessControlBlockEntity)
				&& !(blockEntity instanceof MailboxBlockEntity)
				&& !(blockEntity instanceof LogisticsMailboxBlockEntity)
				&& !(blockEntity instanceof StockMailboxBlockEntity))
			return null;
		LinkBehaviour link = BlockEntityBehaviour.get(getter, pos, LinkBehaviour.TYPE);
		if (link == null)
			return null;

		// The true half becomes the first slot and the false half the second, which fixes the
		// order of listed frequencies.
		Couple<RedstoneLinkNetworkHandler.Frequency> key = link.getNetworkKey();
		ItemStack first = key.get(true).getStack();
		ItemStack second = key.get(false).getStack();
		InspectionCache cached = INSPECTION_CACHE.get(link);
		// A hit needs the same level, position and viewer, because the viewer decides which auth
		// boards are readable, and also needs the identical stacks with identical component
		// values.
		if (cached != null && cached.matches(cacheLevel, pos, viewer, first, second))
			return cached.target();

		List<String> frequencies = new ArrayList<>(2);
		appendVisibleFrequency(first, viewer, frequencies);
		appendVisibleFrequency(second, viewer, frequencies);
		InspectionTarget target = new InspectionTarget(pos.immutable(), frequencies, null);
		// Only a new terminal can overflow the cache; replacing an existing
		// entry keeps the others.
		if (!INSPECTION_CACHE.containsKey(link)
				&& INSPECTION_CACHE.size() >= MAX_CACHED_TERMINALS)
			INSPECTION_CACHE.clear();
		// put replaces any older entry for this link.
		INSPECTION_CACHE.put(link, new InspectionCache(
				cacheLevel, pos, viewer, first, second, target));
		return target;
	}

	/**
	 * Bridges and three ticketing device kinds are suppressed, while an identity pillar falls
	 * through to the normal checks. && binds tighter than ||, so the switch runs only for
	 * ticketing devices.
	 */
	private static boolean suppressesWorldFrequencyOverlay(BlockEntity blockEntity) {
		return blockEntity instanceof BridgeBlockEntity
				|| blockEntity instanceof TicketingDeviceBlockEntity device
				&& switch (device.kind()) {
					case INVOICE_MACHINE, TICKET_VALIDATOR, AUTH_CARD_READER -> true;
					case IDENTITY_PILLAR -> false;
				};
	}

	/**
	 * Plain boards always contribute and auth boards only when the viewer may inspect them; other
	 * stacks and blank normalised frequencies add nothing.
	 */
	private static void appendVisibleFrequency(
			ItemStack stack, UUID viewer, List<String> frequencies) {
		if (!AFNItems.isBoard(stack)
				|| (AFNItems.isAuthBoard(stack) && !canInspectAuthBoard(stack, viewer))) {
			return;
		}
		String frequency = FrequencyExpression.normalize(
				stack.getOrDefault(AFNDataComponents.FREQUENCY, ""));
		if (!frequency.isEmpty())
			frequencies.add(frequency);
	}

	/**
	 * An ownerless auth board is hidden from everyone, and the owner always sees it. Others must
	 * appear as Player in one of the first 64 ACL entries; entries without a Player UUID are
	 * skipped, and a missing ACL denies access.
	 */
	private static boolean canInspectAuthBoard(ItemStack stack, UUID viewer) {
		UUID owner = stack.get(AFNDataComponents.OWNER);
		if (owner == null)
			return false;
		if (owner.equals(viewer))
			return true;
		CompoundTag acl = stack.get(AFNDataComponents.ACL);
		if (acl == null)
			return false;
		ListTag entries = acl.getList(ACL_ENTRIES, Tag.TAG_COMPOUND);
		int limit = Math.min(entries.size(), 64);
		for (int index = 0; index < limit; index++) {
			CompoundTag entry = entries.getCompound(index);
			if (entry.hasUUID(ACL_PLAYER) && viewer.equals(entry.getUUID(ACL_PLAYER)))
				return true;
		}
		return false;
	}

	/**
	 * Each line is centred on x = 0 and placed lineHeight apart from firstY, drawn without shadow
	 * at full brightness so world light does not dim it.
	 */
	private static void drawTextLines(Font font, List<FormattedCharSequence> lines,
			float firstY, Matrix4f matrix, MultiBufferSource.BufferSource buffers,
			Font.DisplayMode mode, int color) {
		for (int index = 0; index < lines.size(); index++) {
			FormattedCharSequence line = lines.get(index);
			float x = -font.width(line) / 2.0F;
			font.drawInBatch(line, x, firstY + index * font.lineHeight, color, false,
					matrix, buffers, mode, 0, LightTexture.FULL_BRIGHT);
		}
	}

	/**
	 * Reuses the last layout when the same Font instance renders an equal frequency list;
	 * otherwise it wraps, measures and stores a new one, with height equal to line count times
	 * line height.
	 */
	private static RenderLayout layoutFor(Font font, InspectionTarget target) {
		RenderLayout cached = renderLayout;
		if (cached != null && cached.font() == font
				&& cached.frequencies().equals(target.frequencies())) {
			return cached;
		}
		List<FormattedCharSequence> lines = fitLines(font, target.frequencies());
		int widest = lines.stream().mapToInt(font::width).max().orElse(1);
		RenderLayout created = new RenderLayout(
				font, target.frequencies(), lines, widest, lines.size() * font.lineHeight);
		renderLayout = created;
		return created;
	}

	/**
	 * Finds the narrowest wrapping width, starting from the preferred width,
	 * that keeps all frequencies within six lines.
	 */
	private static List<FormattedCharSequence> fitLines(Font font, List<String> frequencies) {
		// Width of the widest frequency on one line; 1 for an empty list.
		int fullWidth = frequencies.stream().map(Component::literal)
				.mapToInt(font::width).max().orElse(1);
		int low = Math.min(PREFERRED_WRAP_WIDTH, fullWidth);
		int high = fullWidth;
		int wrapWidth = high;
		// Binary search over [min(120, fullWidth), fullWidth] for the smallest width giving at
		// most six lines; it relies on line count never rising as width grows. Widths 200 and 90
		// search 120..200. If even fullWidth needs more than six lines, as with seven frequencies,
		// wrapWidth stays fullWidth.
		while (low <= high) {
			int candidate = (low + high) >>> 1;
			int lineCount = 0;
			for (String frequency : frequencies) {
				lineCount += font.split(Component.literal(frequency), candidate).size();
			}
			if (lineCount <= MAX_LINES) {
				wrapWidth = candidate;
				high = candidate - 1;
			} else {
				low = candidate + 1;
			}
		}

		// Final split at the chosen width; the returned list is unmodifiable.
		List<FormattedCharSequence> result = new ArrayList<>(MAX_LINES);
		for (String frequency : frequencies) {
			result.addAll(font.split(Component.literal(frequency), wrapWidth));
		}
		return List.copyOf(result);
	}

	/**
	 * A block position, its visible frequencies, and the opaque Sable sub-level holding it, or
	 * null for the ordinary world. The compact constructor copies the list, so later changes to
	 * the caller's list cannot leak in.
	 */
	private record InspectionTarget(BlockPos pos, List<String> frequencies,
			Object subLevel) {
		private InspectionTarget {
			frequencies = List.copyOf(frequencies);
		}
	}

	/**
	 * Cached inspection result, valid while the level, position, viewer and
	 * both slot snapshots are unchanged.
	 */
	private record InspectionCache(WeakReference<ClientLevel> level, BlockPos pos,
			UUID viewer, SlotSnapshot first, SlotSnapshot second,
			InspectionTarget target) {
		/**
		 * Holds the level weakly so a cache entry does not keep an old client level reachable; the
		 * position is made immutable because the neighbour search passes mutable cursor positions.
		 */
		private InspectionCache(ClientLevel level, BlockPos pos, UUID viewer,
				ItemStack first, ItemStack second, InspectionTarget target) {
			this(new WeakReference<>(level), pos.immutable(), viewer,
					SlotSnapshot.capture(first), SlotSnapshot.capture(second), target);
		}

		private boolean matches(ClientLevel currentLevel, BlockPos currentPos,
				UUID currentViewer, ItemStack first, ItemStack second) {
			// Levels are compared by identity, and a collected level reads as null and fails the
			// match.
			return level.get() == currentLevel && pos.equals(currentPos)
					&& viewer.equals(currentViewer) && this.first.matches(first)
					&& this.second.matches(second);
		}
	}

	/**
	 * The slot stack and its frequency, owner and ACL component values as seen at inspection time.
	 */
	private record SlotSnapshot(ItemStack stack, String frequency, UUID owner,
			CompoundTag acl) {
		private static SlotSnapshot capture(ItemStack stack) {
			return new SlotSnapshot(stack, stack.get(AFNDataComponents.FREQUENCY),
					stack.get(AFNDataComponents.OWNER), stack.get(AFNDataComponents.ACL));
		}

		private boolean matches(ItemStack current) {
			// Identity comparisons: any replaced stack or component value, even an equal one,
			// counts as a change and forces re-inspection.
			return stack == current
					&& frequency == current.get(AFNDataComponents.FREQUENCY)
					&& owner == current.get(AFNDataComponents.OWNER)
					&& acl == current.get(AFNDataComponents.ACL);
		}
	}

	/**
	 * Wrapped lines with their widest width and total height, kept with the font and frequencies
	 * they came from.
	 */
	private record RenderLayout(Font font, List<String> frequencies,
			List<FormattedCharSequence> lines, int widest, int textHeight) {
	}

	/**
	 * What the GUI pass needs: the level and GUI size the card was projected for, its pose and its
	 * layout.
	 */
	private record HudCard(ClientLevel level, int guiWidth, int guiHeight,
			Matrix4f guiPose, RenderLayout layout) {
	}

	/**
	 * Optional reflective bridge to Sable: inspects blocks inside sub-levels and
	 * moves the HUD centre by the sub-level's render pose. Without Sable every
	 * call falls back to the ordinary world path.
	 */
	private static final class SableClientProjection {
		/**
		 * Null when Sable is absent or resolution failed; each method then returns its fallback.
		 */
		private static final Object HELPER;
		private static final Method GET_CONTAINING_CLIENT;
		private static final Method RUN_INCLUDING_SUB_LEVELS;
		private static final Method RENDER_POSE_PARTIAL;
		private static final Method RENDER_POSE;
		private static final Method TRANSFORM_POSITION;

		static {
			// Locals collect results so that each final field is assigned exactly once, after the
			// try.
			Object helper = null;
			Method containingClient = null;
			Method runIncluding = null;
			Method renderPosePartial = null;
			Method renderPose = null;
			Method transformPosition = null;
			try {
				Class<?> sable = Class.forName("dev.ryanhcode.sable.Sable");
				Field helperField = sable.getField("HELPER");
				helper = helperField.get(null);
				if (helper != null) {
					containingClient = findUnaryMethod(
							helper.getClass(), "getContainingClient", Vec3.class);
					runIncluding = findRunIncludingMethod(helper.getClass());
					Class<?> clientSubLevel = Class.forName(
							"dev.ryanhcode.sable.sublevel.ClientSubLevel");
					// Each renderPose variant is optional; either may be missing without disabling
					// the bridge.
					try {
						renderPosePartial = clientSubLevel.getMethod(
								"renderPose", float.class);
					} catch (NoSuchMethodException ignored) {
					}
					try {
						renderPose = clientSubLevel.getMethod("renderPose");
					} catch (NoSuchMethodException ignored) {
					}
					Class<?> pose = Class.forName(
							"dev.ryanhcode.sable.companion.math.Pose3dc");
					transformPosition = pose.getMethod("transformPosition", Vec3.class);
				}
			} catch (Throwable ignored) {
				helper = null;
				containingClient = null;
				runIncluding = null;
				renderPosePartial = null;
				renderPose = null;
				transformPosition = null;
			}
			HELPER = helper;
			GET_CONTAINING_CLIENT = containingClient;
			RUN_INCLUDING_SUB_LEVELS = runIncluding;
			RENDER_POSE_PARTIAL = renderPosePartial;
			RENDER_POSE = renderPose;
			TRANSFORM_POSITION = transformPosition;
		}

		private static InspectionTarget inspectIncludingSubLevels(ClientLevel level,
				BlockPos hitPos, Vec3 hitLocation, UUID viewer) {
			if (HELPER == null)
				return null;
			try {
				// First inspects in the sub-level containing the hit point; reflection or argument
				// failures fall through to the broader search.
				if (GET_CONTAINING_CLIENT != null) {
					try {
						Object localSubLevel =
								GET_CONTAINING_CLIENT.invoke(HELPER, hitLocation);
						InspectionTarget local = inspectSubLevel(
								level, localSubLevel, hitPos, viewer);
						if (local != null)
							return local;
					} catch (ReflectiveOperationException | IllegalArgumentException ignored) {
					}
				}
				if (RUN_INCLUDING_SUB_LEVELS == null)
					return null;
				// Sable calls back with each sub-level and the block position mapped into it.
				BiFunction<Object, BlockPos, InspectionTarget> inspector =
						(subLevel, mappedPos) ->
								inspectSubLevel(level, subLevel, mappedPos, viewer);
				// Passes the level, hit point, true, null and the callback; the result is used
				// only if it is an InspectionTarget.
				Object found = RUN_INCLUDING_SUB_LEVELS.invoke(
						HELPER, level, hitLocation, true, null, inspector);
				return found instanceof InspectionTarget target ? target : null;
			} catch (Throwable ignored) {
				return null;
			}
		}

		/**
		 * Inspects through the root level at the mapped position and tags a found target with its
		 * sub-level, so the visibility check and projection later take the sub-level path.
		 */
		private static InspectionTarget inspectSubLevel(ClientLevel rootLevel,
				Object subLevel, BlockPos mappedPos, UUID viewer) {
			InspectionTarget target = AuthBoardGoggleOverlay.inspect(
					rootLevel, mappedPos, viewer);
			if (target != null && subLevel != null) {
				return new InspectionTarget(target.pos(), target.frequencies(), subLevel);
			}
			return target;
		}

		/**
		 * Maps a position through the sub-level's render pose, preferring the partial-tick
		 * overload, and looks the sub-level up at the position when none is given. A missing
		 * handle, null sub-level, non-Vec3 result or exception returns the position unchanged.
		 */
		private static Vec3 projectForRender(ClientLevel level, Vec3 localCentre,
				float partialTick, Object containingSubLevel) {
			if (TRANSFORM_POSITION == null)
				return localCentre;
			try {
				Object subLevel = containingSubLevel;
				if (subLevel == null && HELPER != null && GET_CONTAINING_CLIENT != null) {
					subLevel = GET_CONTAINING_CLIENT.invoke(HELPER, localCentre);
				}
				if (subLevel == null)
					return localCentre;
				Object pose;
				if (RENDER_POSE_PARTIAL != null) {
					pose = RENDER_POSE_PARTIAL.invoke(subLevel, partialTick);
				} else if (RENDER_POSE != null) {
					pose = RENDER_POSE.invoke(subLevel);
				} else {
					return localCentre;
				}
				Object projected = TRANSFORM_POSITION.invoke(pose, localCentre);
				return projected instanceof Vec3 position ? position : localCentre;
			} catch (Throwable ignored) {
				return localCentre;
			}
		}

		/**
		 * Scans public methods, inherited ones included, for one parameter that accepts
		 * argumentType. An exact parameter type returns at once; otherwise the last compatible
		 * method wins, and null means none matched.
		 */
		private static Method findUnaryMethod(Class<?> owner, String name,
				Class<?> argumentType) {
			Method fallback = null;
			for (Method method : owner.getMethods()) {
				if (!method.getName().equals(name) || method.getParameterCount() != 1)
					continue;
				Class<?> parameter = method.getParameterTypes()[0];
				if (!parameter.isAssignableFrom(argumentType))
					continue;
				if (parameter == argumentType)
					return method;
				fallback = method;
			}
			return fallback;
		}

		/**
		 * Same preference for the five-parameter runIncludingSubLevels: the parameters must accept
		 * a ClientLevel, a Vec3 and a boolean, and the last must be a BiFunction type. The fourth
		 * is unchecked, as null is passed there, and an exact Vec3 second parameter returns at
		 * once.
		 */
		private static Method findRunIncludingMethod(Class<?> owner) {
			Method compatible = null;
			for (Method method : owner.getMethods()) {
				if (!method.getName().equals("runIncludingSubLevels")
						|| method.getParameterCount() != 5) {
					continue;
				}
				Class<?>[] parameters = method.getParameterTypes();
				if (!parameters[0].isAssignableFrom(ClientLevel.class)
						|| !parameters[1].isAssignableFrom(Vec3.class)
						|| parameters[2] != boolean.class
						|| !BiFunction.class.isAssignableFrom(parameters[4])) {
					continue;
				}
				if (parameters[1] == Vec3.class)
					return method;
				compatible = method;
			}
			return compatible;
		}
	}
}

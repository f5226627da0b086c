/*
 * Holds the math for a top-down map of the world's X/Z plane drawn inside a screen rectangle. The
 * fit methods put the center at the midpoint of two endpoints and choose a scale in world units
 * per screen unit; zoomAt, pan, atCenter, withDynamicRotation and fitIfOutside then derive new
 * immutable Viewport values from an existing one. A Viewport projects world points to the screen
 * and back: it uses exact axis swaps for quarter turns and sine/cosine forms when dynamic rotation
 * is on. quantizeScaleUp rounds scales and spans upward to logarithmic buckets. Integer zoom is
 * clamped to -4..10 and multiplies the scale by a power of two, so a higher zoom shows more world.
 */
package com.daltedex.bridge;

import com.daltedex.bridge.model.BridgeMapFavorite;
import com.daltedex.bridge.model.BridgeMapPoint;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

/**
 * Static-only utility. Every camera change returns a new Viewport rather than altering one.
 */
public final class BridgeMapGeometry {

    /**
     * Empty border kept on each side, as a fraction of the shorter screen side. With 0.075 per
     * side, 85% of the shorter side is left for the endpoints.
     */
    private static final double FIT_MARGIN_FRACTION = 0.075D;
    /**
     * Smallest world span the shorter screen side may show, so two equal endpoints still yield a
     * positive scale.
     */
    private static final double MINIMUM_WORLD_SPAN = 32.0D;
    /**
     * Floor for divisors and for ScreenRect width and height, so the divisions by screen size
     * never divide by zero.
     */
    private static final double MINIMUM_SCREEN_EXTENT = 1.0E-9D;
    /**
     * quantizeScaleUp splits each doubling into this many steps, each about 9% (2^(1/8)) larger
     * than the last.
     */
    private static final int SCALE_BUCKETS_PER_OCTAVE = 8;
    /**
     * Cached natural log of two, used to turn a natural log into a base-2 log.
     */
    private static final double LOG_TWO = Math.log(2.0D);

    private BridgeMapGeometry() {
    }

    /**
     * Upper bound on cells along the longer side. It raises the spacing on very elongated
     * rectangles so the lines do not crowd.
     */
    private static final int MAX_GRID_CELLS_PER_AXIS = 24;

    /**
     * Returns grid steps as fractions of the screen width and height so that the
     * cells are square in physical pixels.
     */
    public static SquareGrid squareGrid(ScreenRect physicalScreen) {
        // ScreenRect's constructor guarantees a positive width and height, so the divisions below
        // stay finite.
        if (physicalScreen == null)
            throw new IllegalArgumentException("Missing bridge grid screen rectangle");
        double width = physicalScreen.width();
        double height = physicalScreen.height();
        // Aims for five cells across the shorter side.
        double preferredSpacing = Math.min(width, height) / 5.0D;
        // This wins only when the aspect ratio exceeds 24/5.
        double densityLimitedSpacing = Math.max(width, height) / MAX_GRID_CELLS_PER_AXIS;
        // Example for a 300 by 200 rectangle: 40 beats 12.5, so stepU is 0.1333 and stepV is 0.2,
        // with 7 vertical and 4 horizontal lines.
        double spacing = Math.max(preferredSpacing, densityLimitedSpacing);
        double unitX = spacing / width;
        double unitY = spacing / height;
        // Counts interior lines only, since the ceiling minus one drops the far border. The tiny
        // subtraction keeps an exact multiple such as 200/40 = 5 from rounding up to 6 through
        // floating error and drawing a line on the edge. A side shorter than one spacing gets zero
        // lines.
        int vertical = Math.max(0, (int) Math.ceil(width / spacing - 1.0E-12D) - 1);
        int horizontal = Math.max(0, (int) Math.ceil(height / spacing - 1.0E-12D) - 1);
        return new SquareGrid(unitX, unitY, vertical, horizontal);
    }

    /**
     * Steps are fractions of the rectangle's width and height, and the line counts exclude both
     * borders.
     */
    public record SquareGrid(double stepU, double stepV, int verticalLines, int horizontalLines) {
    }

    /**
     * Returns the fraction, from 0 to 1, of the current view's world area covered by a raster
     * centered at the given point, whose width runs along the screen's horizontal axis. A raster
     * at another quarter turn, or any invalid number, counts as no coverage.
     */
    public static double rasterCoverage(Viewport current, double centerX, double centerZ,
            double worldWidth, double worldHeight, int rotation) {
        if (current == null || current.rotation() != normalizeRotation(rotation)
                || !Double.isFinite(centerX) || !Double.isFinite(centerZ)
                || !Double.isFinite(worldWidth) || !Double.isFinite(worldHeight)
                || worldWidth <= 0.0D || worldHeight <= 0.0D)
            return 0.0D;
        // Offset of the raster center, turned into screen-aligned axes but still in world units,
        // so it can be compared with worldWidth and worldHeight.
        double dx = centerX - current.centerX();
        double dz = centerZ - current.centerZ();
        double horizontal = screenHorizontalDelta(dx, dz, rotation);
        double vertical = screenVerticalDelta(dx, dz, rotation);
        double currentWidth = current.worldWidth();
        double currentHeight = current.worldHeight();
        // Overlap of the interval [-currentWidth/2, currentWidth/2] with the raster's interval,
        // floored at zero when they are disjoint. For a 100-wide view and a 100-wide raster
        // shifted by 50: min(50, 100) - max(-50, 0) = 50, which is half.
        double overlapX = Math.max(0.0D,
                Math.min(currentWidth * 0.5D, horizontal + worldWidth * 0.5D)
                        - Math.max(-currentWidth * 0.5D, horizontal - worldWidth * 0.5D));
        double overlapZ = Math.max(0.0D,
                Math.min(currentHeight * 0.5D, vertical + worldHeight * 0.5D)
                        - Math.max(-currentHeight * 0.5D, vertical - worldHeight * 0.5D));
        // The divisors are positive because a Viewport has a positive scale and a ScreenRect a
        // positive size.
        return (overlapX / currentWidth) * (overlapZ / currentHeight);
    }

    /**
     * BlockPos overloads aim at the block's center by adding half a block on each axis; without a
     * rotation argument they use rotation 0.
     */
    public static Viewport fit(BlockPos device, BridgeMapPoint target, int zoom, ScreenRect screen) {
        if (device == null)
            throw new IllegalArgumentException("Missing bridge map device");
        return fit(new BridgeMapPoint(device.getX() + 0.5D, device.getY() + 0.5D, device.getZ() + 0.5D),
                target, zoom, 0, screen);
    }

    public static Viewport fit(BlockPos device, BridgeMapPoint target, int zoom, int rotation,
            ScreenRect screen) {
        if (device == null)
            throw new IllegalArgumentException("Missing bridge map device");
        return fit(new BridgeMapPoint(device.getX() + 0.5D, device.getY() + 0.5D, device.getZ() + 0.5D),
                target, zoom, rotation, screen);
    }

    /**
     * These overloads only convert the layout rectangle through ScreenRect.from, which rejects
     * null.
     */
    public static Viewport fit(BlockPos device, BridgeMapPoint target, int zoom,
            BigBridgeScreenLayout.Rect screen) {
        return fit(device, target, zoom, ScreenRect.from(screen));
    }

    public static Viewport fit(BlockPos device, BridgeMapPoint target, int zoom, int rotation,
            BigBridgeScreenLayout.Rect screen) {
        return fit(device, target, zoom, rotation, ScreenRect.from(screen));
    }

    public static Viewport fit(BridgeMapPoint device, BridgeMapPoint target, int zoom,
            BigBridgeScreenLayout.Rect screen) {
        return fit(device, target, zoom, ScreenRect.from(screen));
    }

    public static Viewport fit(BridgeMapPoint device, BridgeMapPoint target, int zoom, int rotation,
            BigBridgeScreenLayout.Rect screen) {
        return fit(device, target, zoom, rotation, ScreenRect.from(screen));
    }

    /**
     * Builds a camera whose screen rectangle is the bridge map widget, fitted so
     * both endpoints are enclosed. Signed integer zoom scales outward from that fit.
     */
    public static Viewport fit(BridgeMapPoint device, BridgeMapPoint target, int zoom,
            ScreenRect screen) {
        return fit(device, target, zoom, 0, screen);
    }

    public static Viewport fit(BridgeMapPoint device, BridgeMapPoint target, int zoom,
            int rotation, ScreenRect screen) {
        if (device == null || target == null)
            throw new IllegalArgumentException("Bridge map endpoints must be present");
        if (screen == null)
            throw new IllegalArgumentException("Missing bridge map rectangle");

        // Rotation and zoom are normalized here too, so the scale computed below matches the
        // values the Viewport stores.
        int quarterTurns = normalizeRotation(rotation);
        int integerZoom = Mth.clamp(zoom, -4, 10);
        // The margin is based on the shorter side for both axes, so the border is the same number
        // of screen units all round.
        double margin = Math.min(screen.width(), screen.height()) * FIT_MARGIN_FRACTION;
        double usableWidth = Math.max(MINIMUM_SCREEN_EXTENT, screen.width() - margin * 2.0D);
        double usableHeight = Math.max(MINIMUM_SCREEN_EXTENT, screen.height() - margin * 2.0D);
        double deltaX = Math.abs(target.x() - device.x());
        double deltaZ = Math.abs(target.z() - device.z());
        // Odd quarter turns swap the axes on screen, so the X distance must fit the height and the
        // Z distance must fit the width.
        double neededHorizontal = (quarterTurns & 1) == 0 ? deltaX : deltaZ;
        double neededVertical = (quarterTurns & 1) == 0 ? deltaZ : deltaX;
        // Makes the shorter side show at least MINIMUM_WORLD_SPAN units, which keeps the scale
        // positive when both endpoints coincide.
        double minimumUnitsPerPhysicalPixel = MINIMUM_WORLD_SPAN
                / Math.max(MINIMUM_SCREEN_EXTENT, Math.min(screen.width(), screen.height()));
        // The larger axis ratio wins so both distances fit. Example: a 400 by 300 screen has a
        // margin of 22.5 and a usable size of 355 by 255; a 710 by 100 separation at rotation 0
        // then needs max(0.107, 2.0, 0.39) = 2.0.
        double fitScale = Math.max(minimumUnitsPerPhysicalPixel,
                Math.max(neededHorizontal / usableWidth, neededVertical / usableHeight));
        // 2.0 is already a bucket, so it stays 2.0 at zoom 0 and becomes 4.0 at zoom 1.
        double scale = quantizeScaleUp(Math.scalb(fitScale, integerZoom));
        // Catches a scale that overflowed or came from non-finite endpoint coordinates; NaN passes
        // through quantizeScaleUp and fails here.
        if (!Double.isFinite(scale) || scale <= 0.0D)
            throw new IllegalArgumentException("Invalid bridge map scale");

        // The Y coordinates play no part in the fit.
        double centerX = device.x() + (target.x() - device.x()) * 0.5D;
        double centerZ = device.z() + (target.z() - device.z()) * 0.5D;
        return new Viewport(screen, centerX, centerZ, scale, integerZoom, quarterTurns);
    }

    /**
     * Returns the unzoomed world span, including the fit margin, that encloses
     * both endpoints at any quarter-turn orientation.
     */
    public static double requiredWorldSpan(BridgeMapPoint device, BridgeMapPoint target) {
        if (device == null || target == null)
            throw new IllegalArgumentException("Bridge map endpoints must be present");
        // Without a screen, 85% of the shorter side is taken as usable. A raw span of 85 becomes
        // 100, which rounds up to 2^6.75, about 107.6.
        double usableFraction = Math.max(MINIMUM_SCREEN_EXTENT, 1.0D - FIT_MARGIN_FRACTION * 2.0D);
        return quantizeScaleUp(Math.max(MINIMUM_WORLD_SPAN, rawWorldSpan(device, target) / usableFraction));
    }

    /** Quarter-turn variant of the radian overload below. */
    public static double requiredWorldSpan(BridgeMapPoint device, BridgeMapPoint target,
            int rotation, ScreenRect screen) {
        if (device == null || target == null)
            throw new IllegalArgumentException("Bridge map endpoints must be present");
        if (screen == null)
            throw new IllegalArgumentException("Missing bridge map rectangle");
        // At exact multiples of a right angle, the continuous projection matches the integer swaps
        // up to rounding.
        return requiredWorldSpan(device, target, normalizeRotation(rotation) * (Math.PI * 0.5D), screen);
    }

    /**
     * Returns the world span the shorter screen side must show so the rotated separation fits
     * inside the margins. The result is at least MINIMUM_WORLD_SPAN and is rounded up to a bucket.
     */
    public static double requiredWorldSpan(BridgeMapPoint device, BridgeMapPoint target,
            double rotationRadians, ScreenRect screen) {
        if (device == null || target == null || screen == null || !Double.isFinite(rotationRadians))
            throw new IllegalArgumentException("Invalid bridge map fit");
        double margin = Math.min(screen.width(), screen.height()) * FIT_MARGIN_FRACTION;
        double usableWidth = Math.max(MINIMUM_SCREEN_EXTENT, screen.width() - margin * 2.0D);
        double usableHeight = Math.max(MINIMUM_SCREEN_EXTENT, screen.height() - margin * 2.0D);
        double dx = target.x() - device.x();
        double dz = target.z() - device.z();
        // Projects the separation onto the screen axes at any angle. At 45 degrees a pure X
        // separation splits evenly, about 0.707 of it on each axis.
        double extentX = Math.abs(screenHorizontalDelta(dx, dz, rotationRadians));
        double extentZ = Math.abs(screenVerticalDelta(dx, dz, rotationRadians));
        // Holds the shorter screen side. Scaling each extent by shorter side over usable size
        // turns it into the span the shorter side needs.
        double pixelsPerUnit = Math.max(MINIMUM_SCREEN_EXTENT, Math.min(screen.width(), screen.height()));
        // Example: a 400 by 300 screen has a usable size of 355 by 255. A 710-unit X separation at
        // angle 0 needs 710 * 300 / 355 = 600, which rounds up to 2^9.25, about 608.9.
        double span = Math.max(MINIMUM_WORLD_SPAN,
                Math.max(extentX * pixelsPerUnit / usableWidth, extentZ * pixelsPerUnit / usableHeight));
        return quantizeScaleUp(span);
    }

    /**
     * Returns the larger of the X and Z separations, at least MINIMUM_WORLD_SPAN. Rotation needs
     * no handling, since the larger separation bounds either screen axis after a quarter turn.
     */
    public static double rawWorldSpan(BridgeMapPoint device, BridgeMapPoint target) {
        if (device == null || target == null)
            throw new IllegalArgumentException("Bridge map endpoints must be present");
        return Math.max(MINIMUM_WORLD_SPAN,
                Math.max(Math.abs(target.x() - device.x()), Math.abs(target.z() - device.z())));
    }

    /**
     * Creates a camera from an unzoomed world span, so zoom does not depend on
     * rounded screen-pixel samples.
     */
    public static Viewport fitStable(BridgeMapPoint device, BridgeMapPoint target, int zoom,
            int rotation, double minimumWorldSpan, ScreenRect screen) {
        if (screen == null)
            throw new IllegalArgumentException("Missing bridge map rectangle");
        int integerZoom = Mth.clamp(zoom, -4, 10);
        int quarterTurns = normalizeRotation(rotation);
        // A non-finite or non-positive span means none was kept, so it is recomputed from the
        // endpoints at the quarter-turn rotation.
        double retainedSpan = Double.isFinite(minimumWorldSpan) && minimumWorldSpan > 0.0D
                ? minimumWorldSpan
                : 0.0D;
        if (retainedSpan <= 0.0D)
            retainedSpan = requiredWorldSpan(device, target, quarterTurns, screen);
        double span = retainedSpan;
        // The span covers the shorter side, so 608.9 over 300 gives a scale of about 2.03. The
        // bucket depends on the span alone, so resizing the rectangle rescales smoothly rather
        // than jumping between buckets.
        double scale = visibleWorldSpan(span, integerZoom)
                / Math.max(MINIMUM_SCREEN_EXTENT, Math.min(screen.width(), screen.height()));
        double centerX = device.x() + (target.x() - device.x()) * 0.5D;
        double centerZ = device.z() + (target.z() - device.z()) * 0.5D;
        return new Viewport(screen, centerX, centerZ, scale, integerZoom, quarterTurns);
    }

    /**
     * Copies every other field, including the dynamic angle and mode. The constructor rechecks the
     * center, so a non-finite center throws.
     */
    public static Viewport atCenter(Viewport viewport, double centerX, double centerZ) {
        return new Viewport(viewport.screen(), centerX, centerZ, viewport.worldUnitsPerScreenUnit(),
                viewport.zoom(), viewport.rotation(), viewport.dynamicRotationRadians(),
                viewport.dynamicRotation());
    }

    /**
     * Always turns dynamic mode on. The constructor wraps the angle into -π..π, so 3π/2 is stored
     * as -π/2.
     */
    public static Viewport withDynamicRotation(Viewport viewport, double dynamicRotationRadians) {
        return new Viewport(viewport.screen(), viewport.centerX(), viewport.centerZ(),
                viewport.worldUnitsPerScreenUnit(), viewport.zoom(), viewport.rotation(),
                dynamicRotationRadians, true);
    }

    /**
     * Returns whether two viewports share screen, center, zoom, scale, quarter-turn
     * rotation and dynamic rotation mode.
     */
    public static boolean sameCamera(Viewport first, Viewport second) {
        // The == comparisons are exact because the constructor rejects NaN. Only the dynamic mode
        // flag is compared, not the angle itself.
        return first.screen().equals(second.screen())
                && first.centerX() == second.centerX()
                && first.centerZ() == second.centerZ()
                && first.zoom() == second.zoom()
                && first.worldUnitsPerScreenUnit() == second.worldUnitsPerScreenUnit()
                && first.rotation() == second.rotation()
                && first.dynamicRotation() == second.dynamicRotation();
    }

    /**
     * The span is measured at the quarter-turn angle plus the dynamic angle, because the rotated
     * separation projects differently onto the screen axes.
     */
    public static Viewport fitStable(BridgeMapPoint device, BridgeMapPoint target, int zoom,
            int rotation, double minimumWorldSpan, ScreenRect screen, double dynamicRotationRadians) {
        double span = minimumWorldSpan > 0.0D
                ? minimumWorldSpan
                : requiredWorldSpan(device, target,
                        normalizeRotation(rotation) * (Math.PI * 0.5D)
                                + dynamicRotationRadians,
                        screen);
        // The inner call gets a positive span and keeps it. That overload builds a non-dynamic
        // Viewport, so the dynamic angle is applied afterwards.
        return withDynamicRotation(fitStable(device, target, zoom, rotation, span, screen),
                dynamicRotationRadians);
    }

    /**
     * Changes zoom while the world point under the anchor stays on the same screen position. If
     * the clamped zoom is unchanged, the same instance is returned.
     */
    public static Viewport zoomAt(Viewport before, int requestedZoom, double anchorScreenX,
            double anchorScreenY) {
        int nextZoom = Mth.clamp(requestedZoom, -4, 10);
        if (nextZoom == before.zoom())
            return before;
        WorldXZ world = before.screenToWorld(anchorScreenX, anchorScreenY);
        // Doubles or halves the scale once per zoom step without bucket rounding, so zooming out
        // and back in restores the exact scale.
        double nextScale = Math.scalb(before.worldUnitsPerScreenUnit(), nextZoom - before.zoom());
        // This is the anchor's screen offset in world units at the new scale. Example: scale 2 to
        // 4, rotation 0, center 0, anchor 10 right of center; the anchored point is X 20 and the
        // offset 40, so the new center is -20 and X 20 still sits 10 right.
        double offsetX = (anchorScreenX - before.screen().centerX()) * nextScale;
        double offsetY = (anchorScreenY - before.screen().centerY()) * nextScale;
        // Uses the continuous inverse with the full angle, which agrees with the quarter-turn form
        // when dynamic rotation is off.
        double worldDeltaX = worldDeltaX(offsetX, offsetY, before.rotationRadians());
        double worldDeltaZ = worldDeltaZ(offsetX, offsetY, before.rotationRadians());
        double centerX = world.x() - worldDeltaX;
        double centerZ = world.z() - worldDeltaZ;
        return new Viewport(before.screen(), centerX, centerZ, nextScale, nextZoom, before.rotation(),
                before.dynamicRotationRadians(), before.dynamicRotation());
    }

    /** Translates the orthographic center; the grabbed world point follows the cursor. */
    public static Viewport pan(Viewport before, double screenDeltaX, double screenDeltaY) {
        if (!Double.isFinite(screenDeltaX) || !Double.isFinite(screenDeltaY))
            throw new IllegalArgumentException("Invalid bridge map drag delta");
        // A zero drag returns the same instance.
        if (screenDeltaX == 0.0D && screenDeltaY == 0.0D)
            return before;
        // The center moves against the drag so the content follows the cursor. At scale 2 and
        // rotation 0, a drag 5 right lowers centerX by 10.
        double worldOffsetX = screenDeltaX * before.worldUnitsPerScreenUnit();
        double worldOffsetY = screenDeltaY * before.worldUnitsPerScreenUnit();
        double worldDeltaX = worldDeltaX(worldOffsetX, worldOffsetY, before.rotationRadians());
        double worldDeltaZ = worldDeltaZ(worldOffsetX, worldOffsetY, before.rotationRadians());
        return atCenter(before, before.centerX() - worldDeltaX, before.centerZ() - worldDeltaZ);
    }

    /** Re-fits at zoom zero whenever an endpoint is out of view. */
    public static Viewport fitIfOutside(Viewport before, BridgeMapPoint device, BridgeMapPoint target) {
        // The view stays only if both endpoints project inside the rectangle, edges included.
        if (before.worldToScreen(device).inside() && before.worldToScreen(target).inside())
            return before;
        // The span is measured at the full current angle, dynamic part included, so the refit
        // shows both endpoints in the current orientation.
        double requiredSpan = requiredWorldSpan(device, target, before.rotationRadians(),
                before.screen());
        Viewport fitted = fitStable(device, target, 0, before.rotation(),
                requiredSpan,
                before.screen());
        // fitStable builds a non-dynamic camera at zoom 0, so dynamic mode and its angle are
        // restored here.
        return before.dynamicRotation()
                ? withDynamicRotation(fitted, before.dynamicRotationRadians())
                : fitted;
    }

    /**
     * floorMod keeps negative input in range: -1 becomes 3 and 5 becomes 1.
     */
    public static int normalizeRotation(int rotation) {
        return Math.floorMod(rotation, 4);
    }

    /**
     * Maps Minecraft's +X/+Z world axes onto physical-screen axes after the map
     * is rotated clockwise by quarter turns.
     */
    public static double screenHorizontalDelta(double deltaX, double deltaZ, int rotation) {
        // Screen Y grows downward, so at rotation 0 +X points right and +Z points down. One turn
        // sends +X down and +Z left.
        return switch (normalizeRotation(rotation)) {
        case 1 -> -deltaZ;
        case 2 -> -deltaX;
        case 3 -> deltaZ;
        default -> deltaX;
        };
    }

    public static double screenVerticalDelta(double deltaX, double deltaZ, int rotation) {
        return switch (normalizeRotation(rotation)) {
        case 1 -> deltaX;
        case 2 -> -deltaZ;
        case 3 -> -deltaX;
        default -> deltaZ;
        };
    }

    /**
     * Inverts the quarter-turn projection above and returns a signed world
     * delta relative to the map center.
     */
    public static double worldDeltaX(double rotatedDeltaX, double rotatedDeltaZ, int rotation) {
        // Each case undoes the matching projection case. At rotation 1 the projection gives (-dz,
        // dx), so dx is the vertical input and dz is the negated horizontal input.
        return switch (normalizeRotation(rotation)) {
        case 1 -> rotatedDeltaZ;
        case 2 -> -rotatedDeltaX;
        case 3 -> -rotatedDeltaZ;
        default -> rotatedDeltaX;
        };
    }

    public static double worldDeltaZ(double rotatedDeltaX, double rotatedDeltaZ, int rotation) {
        return switch (normalizeRotation(rotation)) {
        case 1 -> -rotatedDeltaX;
        case 2 -> -rotatedDeltaZ;
        case 3 -> rotatedDeltaX;
        default -> rotatedDeltaZ;
        };
    }

    /** Continuous-rotation counterparts of the quarter-turn projections above. */
    public static double screenHorizontalDelta(double deltaX, double deltaZ, double radians) {
        // A standard rotation by the angle. At π/2 it gives (-dz, dx) like quarter turn 1, apart
        // from rounding in cos(π/2).
        return Math.cos(radians) * deltaX - Math.sin(radians) * deltaZ;
    }

    public static double screenVerticalDelta(double deltaX, double deltaZ, double radians) {
        return Math.sin(radians) * deltaX + Math.cos(radians) * deltaZ;
    }

    /**
     * The transpose of the rotation above, which is its inverse, so projecting then inverting
     * returns the original delta up to rounding.
     */
    public static double worldDeltaX(double rotatedDeltaX, double rotatedDeltaZ, double radians) {
        return Math.cos(radians) * rotatedDeltaX + Math.sin(radians) * rotatedDeltaZ;
    }

    public static double worldDeltaZ(double rotatedDeltaX, double rotatedDeltaZ, double radians) {
        return -Math.sin(radians) * rotatedDeltaX + Math.cos(radians) * rotatedDeltaZ;
    }

    /**
     * Scales the base span by two to the power of the clamped integer zoom,
     * rounded upward to a scale bucket.
     */
    public static double visibleWorldSpan(double baseWorldSpan, int zoom) {
        // Invalid base spans yield 0 instead of throwing. Example: 100 at zoom -1 becomes 50,
        // which rounds up to 2^5.75, about 53.8.
        if (!Double.isFinite(baseWorldSpan) || baseWorldSpan <= 0.0D)
            return 0.0D;
        int integerZoom = Mth.clamp(zoom, -4, 10);
        return quantizeScaleUp(Math.scalb(baseWorldSpan, integerZoom));
    }

    /**
     * Rounds a scale or span upward to the next logarithmic bucket, with
     * SCALE_BUCKETS_PER_OCTAVE buckets per power of two.
     */
    private static double quantizeScaleUp(double value) {
        // Non-finite and non-positive values pass through unchanged.
        if (!Double.isFinite(value) || value <= 0.0D)
            return value;
        // Position on a log scale counted in buckets. For 3, log2(3) * 8 ≈ 12.68, which rounds up
        // to 13 and returns 2^1.625 ≈ 3.08.
        double exact = Math.log(value) / LOG_TWO * SCALE_BUCKETS_PER_OCTAVE;
        // The tiny subtraction keeps a value already on a bucket, such as 2.0 at exactly 8, from
        // moving one bucket up through rounding error.
        double snapped = Math.ceil(exact - 1.0E-12D);
        double factor = Math.pow(2.0D, snapped / SCALE_BUCKETS_PER_OCTAVE);
        // If pow lands just below the input, the next bucket is used, so the result is never
        // smaller than the input.
        if (factor < value)
            factor = Math.pow(2.0D, (snapped + 1.0D) / SCALE_BUCKETS_PER_OCTAVE);
        return factor;
    }

    /**
     * Screen units with top less than bottom, so Y grows downward.
     */
    public record ScreenRect(double left, double top, double right, double bottom) {

        /**
         * Rejects non-finite edges and any width or height at or below MINIMUM_SCREEN_EXTENT, so
         * width() and height() are always positive.
         */
        public ScreenRect {
            if (!Double.isFinite(left) || !Double.isFinite(top)
                    || !Double.isFinite(right) || !Double.isFinite(bottom)
                    || right - left <= MINIMUM_SCREEN_EXTENT
                    || bottom - top <= MINIMUM_SCREEN_EXTENT)
                throw new IllegalArgumentException("Invalid bridge map screen rectangle");
        }

        public static ScreenRect from(BigBridgeScreenLayout.Rect rect) {
            if (rect == null)
                throw new IllegalArgumentException("Missing large bridge map rectangle");
            return new ScreenRect(rect.left(), rect.top(), rect.right(), rect.bottom());
        }

        public double width() {
            return right - left;
        }

        public double height() {
            return bottom - top;
        }

        public double centerX() {
            return (left + right) * 0.5D;
        }

        public double centerY() {
            return (top + bottom) * 0.5D;
        }

        /**
         * Edges count as inside.
         */
        public boolean contains(double screenX, double screenY) {
            return screenX >= left && screenX <= right && screenY >= top && screenY <= bottom;
        }

        /**
         * The inside flag describes the point before clamping, so a caller can tell an edge-pinned
         * marker from a visible one.
         */
        public ScreenPoint clamp(double screenX, double screenY) {
            double x = Mth.clamp(screenX, left, right);
            double y = Mth.clamp(screenY, top, bottom);
            return new ScreenPoint(x, y, contains(screenX, screenY));
        }
    }

    /**
     * Immutable camera holding a world X/Z center, world units per screen unit, a clamped zoom, a
     * quarter-turn rotation, and an extra angle that is used only when dynamicRotation is true.
     */
    public record Viewport(ScreenRect screen, double centerX, double centerZ,
        double worldUnitsPerScreenUnit, int zoom, int rotation,
        double dynamicRotationRadians, boolean dynamicRotation) {

        /** Viewport without quarter-turn rotation. */
        public Viewport(ScreenRect screen, double centerX, double centerZ,
                double worldUnitsPerScreenUnit, int zoom) {
            this(screen, centerX, centerZ, worldUnitsPerScreenUnit, zoom, 0);
        }

        /** Viewport with dynamic rotation turned off. */
        public Viewport(ScreenRect screen, double centerX, double centerZ,
                double worldUnitsPerScreenUnit, int zoom, int rotation) {
            this(screen, centerX, centerZ, worldUnitsPerScreenUnit, zoom, rotation, 0.0D, false);
        }

        public Viewport {
            if (screen == null || !Double.isFinite(centerX) || !Double.isFinite(centerZ)
                    || !Double.isFinite(worldUnitsPerScreenUnit)
                    || worldUnitsPerScreenUnit <= 0.0D
                    || !Double.isFinite(dynamicRotationRadians))
                throw new IllegalArgumentException("Invalid bridge map viewport");
            // Out-of-range zoom and rotation are normalized rather than rejected: zoom 12 becomes
            // 10 and rotation -1 becomes 3.
            zoom = Mth.clamp(zoom, -4, 10);
            rotation = normalizeRotation(rotation);
            // Outside dynamic mode the angle is forced to zero, so rotationRadians reduces to
            // quarter turns for non-dynamic cameras.
            dynamicRotationRadians = dynamicRotation
                    ? Math.IEEEremainder(dynamicRotationRadians, Math.PI * 2.0D)
                    : 0.0D;
        }

        /**
         * Total angle: quarter turns times π/2 plus the dynamic angle, which is zero unless
         * dynamic mode is on.
         */
        public double rotationRadians() {
            return rotation * (Math.PI * 0.5D) + dynamicRotationRadians;
        }

        /**
         * Projects world XZ into the physical screen rectangle. The returned inside
         * flag tells whether the projected point lies within the rectangle.
         */
        public ScreenPoint worldToScreen(double x, double z) {
            // World offsets become screen units before rotating.
            double deltaX = (x - centerX) / worldUnitsPerScreenUnit;
            double deltaZ = (z - centerZ) / worldUnitsPerScreenUnit;
            // Non-dynamic cameras use the integer swaps, so axis-aligned offsets map without sine
            // or cosine rounding.
            double horizontal = dynamicRotation
                    ? screenHorizontalDelta(deltaX, deltaZ, rotationRadians())
                : screenHorizontalDelta(deltaX, deltaZ, rotation);
            double vertical = dynamicRotation
                    ? screenVerticalDelta(deltaX, deltaZ, rotationRadians())
                : screenVerticalDelta(deltaX, deltaZ, rotation);
            double screenX = screen.centerX() + horizontal;
            double screenY = screen.centerY() + vertical;
            return new ScreenPoint(screenX, screenY, screen.contains(screenX, screenY));
        }

        public ScreenPoint worldToScreen(BridgeMapPoint point) {
            if (point == null)
                throw new IllegalArgumentException("Missing bridge map point");
            return worldToScreen(point.x(), point.z());
        }

        public ScreenPoint worldToClampedScreen(double x, double z) {
            ScreenPoint projected = worldToScreen(x, z);
            return screen.clamp(projected.x(), projected.y());
        }

        /** Inverse projection of worldToScreen. */
        public WorldXZ screenToWorld(double screenX, double screenY) {
            // The screen offset is scaled to world units and then un-rotated with the same mode
            // choice as worldToScreen, so the two methods round-trip.
            double horizontal = (screenX - screen.centerX()) * worldUnitsPerScreenUnit;
            double vertical = (screenY - screen.centerY()) * worldUnitsPerScreenUnit;
            double worldDeltaX = dynamicRotation
                    ? worldDeltaX(horizontal, vertical, rotationRadians())
                : worldDeltaX(horizontal, vertical, rotation);
            double worldDeltaZ = dynamicRotation
                    ? worldDeltaZ(horizontal, vertical, rotationRadians())
                : worldDeltaZ(horizontal, vertical, rotation);
            return new WorldXZ(centerX + worldDeltaX, centerZ + worldDeltaZ);
        }

        /**
         * The screen gives only X and Z, so the caller supplies the height.
         */
        public BridgeMapPoint screenToPoint(double screenX, double screenY, double y) {
            WorldXZ world = screenToWorld(screenX, screenY);
            return new BridgeMapPoint(world.x(), y, world.z());
        }

        /**
         * Returns the deterministic nearest visible favorite, tying toward an
         * earlier list entry. Off-screen markers are never clamped to an edge,
         * so a close touch cannot target something invisible.
         */
        public Optional<BridgeMapFavorite> nearestVisibleFavorite(double screenX, double screenY,
                List<BridgeMapFavorite> favorites, double maximumDistance) {
            // Bad coordinates, a negative or non-finite radius, or a null or empty list give no
            // match rather than an error.
            if (!Double.isFinite(screenX) || !Double.isFinite(screenY)
                    || !Double.isFinite(maximumDistance) || maximumDistance < 0.0D
                    || favorites == null || favorites.isEmpty())
                return Optional.empty();
            // Squared distances avoid square roots; a radius of 0 matches only a marker exactly
            // under the point.
            double maximumDistanceSquared = maximumDistance * maximumDistance;
            double bestDistanceSquared = Double.POSITIVE_INFINITY;
            BridgeMapFavorite best = null;
            for (BridgeMapFavorite favorite : favorites) {
                if (favorite == null)
                    continue;
                // A favorite with a null point makes worldToScreen throw rather than being
                // skipped.
                ScreenPoint projected = worldToScreen(favorite.point());
                if (!projected.inside())
                    continue;
                double deltaX = projected.x() - screenX;
                double deltaY = projected.y() - screenY;
                double distanceSquared = deltaX * deltaX + deltaY * deltaY;
                // Strict less-than keeps the first of equally distant favorites.
                if (distanceSquared <= maximumDistanceSquared && distanceSquared < bestDistanceSquared) {
                    bestDistanceSquared = distanceSquared;
                    best = favorite;
                }
            }
            return Optional.ofNullable(best);
        }

        /**
         * Visible extent in world units; rasterCoverage divides by these values.
         */
        public double worldWidth() {
            return screen.width() * worldUnitsPerScreenUnit;
        }

        public double worldHeight() {
            return screen.height() * worldUnitsPerScreenUnit;
        }
    }

    /**
     * inside tells whether the projected point, before any clamping, lies in the rectangle.
     */
    public record ScreenPoint(double x, double y, boolean inside) {
    }

    /**
     * A horizontal world position without height.
     */
    public record WorldXZ(double x, double z) {
    }
}

/*
 * Computes dropped ticket pile geometry: heights from sheet counts, rotated bounding boxes, ray
 * hits per piece, and a scatter layout that is derived repeatably from a hash of the pile's UUID.
 * The same UUID, position and quantity always give the same pieces, since every random-looking
 * value comes from noise over that hash.
 */
package com.daltedex.ticket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Shared dropped-pile geometry in block units. */
public final class TicketPileShape {
    /**
     * Caps the sheet count used for height and layout, so larger quantities look like a 325-sheet
     * pile.
     */
    public static final int MAX_SHEETS = 325;
    public static final float PAPER_SCALE = 0.63F;
    public static final double RAY_MARGIN = 0.8D;
    private static final float HEIGHT_AT_64 = 0.16078125F;
    private static final double HALF_WIDTH = 0.27562499791383743;
    private static final double HALF_DEPTH = 0.13781249895691872;

    private TicketPileShape() {
    }

    public static float paperHeight(long count) {
        // Linear in the clamped count: 32 sheets give half of HEIGHT_AT_64, and 0 or negative
        // counts act as 1.
        return HEIGHT_AT_64 * Math.clamp(count, 1, MAX_SHEETS) / 64.0F;
    }

    public static float droppedThicknessScale(long quantity) {
        // Goes from 1.0 at 8 or fewer up to 1.75 at 64, then grows logarithmically up to a cap of
        // 3.2. For example, 128 gives 1.75 + ln 2 × 0.38 ≈ 2.01.
        float pile = 1.0F + 0.75F * (Math.clamp(quantity, 8, 64) - 8) / 56.0F;
        return quantity <= 64 ? pile : (float)Math.min(3.2D, pile + Math.log(quantity / 64D) * 0.38D);
    }

    /** Thickness of a sheet stack: linear up to 8 sheets, then eased towards 0.15 at 64. */
    public static float meshThickness(int count) {
        int sheets = Math.clamp(count, 1, 64);
        float sheet = 15.0F / 2000.0F;
        if (sheets <= 8) return sheets * sheet;
        // Each sheet is 0.0075, so 8 sheets give 0.06, and 36 sheets give t = 0.5, which is 0.06 +
        // 0.5 × 0.09 = 0.105. Counts above 64 clamp.
        return Mth.lerp((sheets - 8.0F) / 56.0F, 8.0F * sheet, 0.15F);
    }

    static AABB bounds(Vec3 position, float angle, float height) {
        double radians = Math.toRadians(angle);
        double sin = Math.abs(Math.sin(radians));
        double cos = Math.abs(Math.cos(radians));
        // Absolute sine and cosine make the box enclose the rotated rectangle at any angle. At 90
        // degrees, halfX becomes HALF_DEPTH and halfZ becomes HALF_WIDTH.
        double halfX = cos * HALF_WIDTH + sin * HALF_DEPTH;
        double halfZ = sin * HALF_WIDTH + cos * HALF_DEPTH;
        return new AABB(position.x - halfX, position.y, position.z - halfZ,
                position.x + halfX, position.y + height + 0.008, position.z + halfZ);
    }

    public static int seed(UUID id) {
        return Mth.murmurHash3Mixer(id.hashCode());
    }

    public static float noise(int seed) {
        // Keeps the top 24 mixed bits and scales them by 2^-24, giving a value in [0, 1).
        return (Mth.murmurHash3Mixer(seed) >>> 8) * 0x1.0p-24F;
    }

    public static float scatterAngle(int seed, int index) {
        // The result is in radians: a base angle shared by the pile, a fixed step per index, and a
        // jitter of up to 0.36. It is not wrapped.
        return noise(seed ^ 0x4149A11D) * Mth.TWO_PI
                + index * 2.399963F
                + 0.36F * noise(seed ^ index * -1640531527);
    }

    public static float scatterVariant(int seed, int index) {
        return noise(seed ^ index * -1640531527 ^ 0x23A681C1);
    }

    /**
     * Conserves stock across a scattered pile; the remainder goes to the first pieces.
     */
    public static int sheetsInPiece(int count, int pieces, int index) {
        // Example: 10 sheets over 3 pieces gives 4, 3 and 3. The pieces argument must be positive.
        return count / pieces + (index < count % pieces ? 1 : 0);
    }

    /** Deterministic pile layout from the count and the stable UUID; scattered piles split into up to three pieces. */
    public static List<Piece> pieces(UUID id, Vec3 position, float angle, long quantity, boolean scattered) {
        int count = Math.clamp(quantity, 1, MAX_SHEETS);
        // Raises each pile by up to 31 × 0.00009 ≈ 0.0028 blocks, taken from its UUID hash, so
        // piles at the same spot sit at slightly different heights.
        Vec3 origin = position.add(0, (id.hashCode() & 31) * 0.00009D, 0);
        if (!scattered) return List.of(new Piece(origin, angle, count));

        int seed = seed(id);
        // Never more pieces than sheets, so 2 sheets give two pieces of 1 each.
        int size = Math.min(3, count);
        ArrayList<Piece> pieces = new ArrayList<>(size);
        pieces.add(new Piece(origin, 360.0F * noise(seed), sheetsInPiece(count, size, 0)));
        for (int i = 1; i < size; i++) {
            float direction = scatterAngle(seed, i);
            // Offsets lie between 0.38 × 0.58 ≈ 0.22 and 0.38 blocks from the origin, and each
            // later piece is also lifted by 0.0015 × i.
            float radius = 0.38F * (0.58F + 0.42F * scatterVariant(seed, i));
            // The radian direction is converted to degrees, so each outer piece is turned to face
            // along its own offset.
            pieces.add(new Piece(origin.add(radius * Mth.cos(direction), 0.0015F * i,
                    radius * Mth.sin(direction)), direction * Mth.RAD_TO_DEG, sheetsInPiece(count, size, i)));
        }
        return List.copyOf(pieces);
    }

    /**
     * One sheet stack in a pile, with its position, its yaw in degrees and its share of the
     * sheets.
     */
    public record Piece(Vec3 position, float angle, int count) {
        /** Squared distance along the ray to this piece's rotated box; 0 when the ray starts inside it. */
        double hit(Vec3 from, Vec3 to, boolean scattered, long total) {
            double sin = Math.sin(Math.toRadians(angle));
            double cos = Math.cos(Math.toRadians(angle));
            // Both ray ends are moved into the piece's frame so that an axis-aligned box can stand
            // in for the rotated one.
            Vec3 start = local(from, sin, cos);
            Vec3 end = local(to, sin, cos);
            // Padding gives even a single sheet a clickable thickness of at least 0.018, and the
            // box also reaches 0.008 below the piece.
            double height = Math.max(0.018, height(scattered, total) + 0.006D);
            AABB bounds = new AABB(-HALF_WIDTH, -0.004D * 2, -HALF_DEPTH, HALF_WIDTH, height, HALF_DEPTH);
            // The local transform is a translation plus a rotation about y, so the distance stays
            // comparable with world-space squared distances. A miss gives positive infinity.
            return bounds.contains(start) ? 0.0
                    : bounds.clip(start, end).map(start::distanceToSqr).orElse(Double.POSITIVE_INFINITY);
        }

        /** Piece thickness in block units. */
        public float height(boolean scattered, long total) {
            if (!scattered) return paperHeight(count);
            // A scattered piece uses its own mesh thickness, scaled by the whole pile's quantity.
            return meshThickness(count) * PAPER_SCALE * droppedThicknessScale(total);
        }

        private Vec3 local(Vec3 point, double sin, double cos) {
            double dx = point.x - position.x, dz = point.z - position.z;
            // Subtracts the piece position, then rotates x and z by the piece angle. y is only
            // shifted.
            return new Vec3(cos * dx - sin * dz, point.y - position.y, sin * dx + cos * dz);
        }
    }
}

/*
 * Pairs a side, stored relative to the bridge's facing, with a required strength, and tests
 * redstone samples by turning that side into a world direction. Saved tags always carry the
 * relative flag. Loading also accepts flagless tags naming absolute world directions and converts
 * them with the bridge's current horizontal front.
 */
package com.daltedex.bridge.model;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Matches incoming redstone signals by side and strength.
 * Sides are stored in the bridge's local coordinate space so rotating the bridge rotates the bindings.
 */
public record RedstoneBinding(LocalSide side, int strength) {
    public static final String ALL = "all";
    private static final String SPACE_TAG = "relative";

    public enum LocalSide {
        ALL("all"),
        FRONT("front"),
        BACK("back"),
        LEFT("left"),
        RIGHT("right"),
        UP("up"),
        DOWN("down");

        private final String serializedName;

        LocalSide(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }

        /**
         * Returns null for ALL, so callers must check for it. UP and DOWN ignore the front and
         * horizontal sides follow it: with front NORTH, BACK gives SOUTH.
         */
        public Direction toWorld(Direction front) {
            return switch (this) {
                case ALL -> null;
                case FRONT -> front;
                case BACK -> front.getOpposite();
                case LEFT -> front.getClockWise();
                case RIGHT -> front.getCounterClockWise();
                case UP -> Direction.UP;
                case DOWN -> Direction.DOWN;
            };
        }

        /**
         * Vertical directions are checked first, so UP and DOWN never depend on the front; null
         * means nothing matched.
         */
        public static LocalSide fromWorld(Direction world, Direction front) {
            if (world == Direction.UP) return UP;
            if (world == Direction.DOWN) return DOWN;
            if (world == front) return FRONT;
            if (world == front.getOpposite()) return BACK;
            if (world == front.getClockWise()) return LEFT;
            if (world == front.getCounterClockWise()) return RIGHT;
            return null;
        }

        /**
         * Ignores case and surrounding whitespace, so " Front " parses to FRONT; null or unknown
         * names give an empty Optional.
         */
        public static Optional<LocalSide> parse(String value) {
            if (value == null) return Optional.empty();
            String normalized = value.strip().toLowerCase(Locale.ROOT);
            for (LocalSide candidate : values()) if (candidate.serializedName.equals(normalized)) return Optional.of(candidate);
            return Optional.empty();
        }
    }

    /**
     * A null side becomes ALL, so side is never null afterwards. Strength 0 means any strength,
     * while 1..15 must match exactly.
     */
    public RedstoneBinding {
        side = side == null ? LocalSide.ALL : side;
        if (strength < 0 || strength > 15) throw new IllegalArgumentException("Redstone binding strength must be all or between 1 and 15");
    }

    public static boolean isValidSideName(String value) { return LocalSide.parse(value).isPresent(); }
    public static LocalSide sideFromName(String value) { return LocalSide.parse(value).orElse(null); }
    public String sideName() { return side == null ? ALL : side.serializedName; }
    public boolean allSides() { return side == null || side == LocalSide.ALL; }
    public boolean allStrengths() { return strength == 0; }

    /** Matches a redstone sample that is actually arriving at this bridge through one adjacent face. */
    public boolean matches(Direction sampledSide, int sampledStrength, Direction bridgeFront) {
        // A sample below 1 never matches, even when the binding accepts all strengths, so an
        // unpowered face cannot trigger it.
        return sampledSide != null && sampledStrength >= 1 && sampledStrength <= 15
                && (allSides() || side.toWorld(bridgeFront) == sampledSide)
                && (allStrengths() || strength == sampledStrength);
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("side", sideName());
        tag.putInt("strength", strength);
        // The flag marks the side as local, so fromTag parses it directly instead of treating it
        // as a world direction.
        tag.putBoolean(SPACE_TAG, true);
        return tag;
    }

    public static Optional<RedstoneBinding> fromTag(CompoundTag tag, Direction bridgeFront) {
        // Without a horizontal front, sides cannot be resolved, so such tags are rejected, as are
        // tags lacking side or strength.
        if (tag == null || bridgeFront == null || !bridgeFront.getAxis().isHorizontal()
                || !tag.contains("side", Tag.TAG_STRING) || !tag.contains("strength", Tag.TAG_ANY_NUMERIC)) return Optional.empty();
        int strength = tag.getInt("strength");
        if (strength < 0 || strength > 15) return Optional.empty();
        String serialized = tag.getString("side").strip().toLowerCase(Locale.ROOT);
        LocalSide side;
        // Example without the flag: "east" with front NORTH goes through fromWorld to LEFT, since
        // EAST is NORTH's clockwise neighbour; unknown names end as an empty result.
        if (!tag.getBoolean(SPACE_TAG) && !isNewLocalName(serialized)) {
            // Tags without the relative flag hold absolute world directions; convert them to local sides.
            if (ALL.equals(serialized)) side = LocalSide.ALL;
            else {
                Direction world = Direction.byName(serialized);
                side = world == null ? null : LocalSide.fromWorld(world, bridgeFront);
            }
        }
        else side = LocalSide.parse(serialized).orElse(null);
        if (side == null) return Optional.empty();
        return Optional.of(new RedstoneBinding(side, strength));
    }

    /**
     * These four names exist only in local space, so a flagless tag holding one is still parsed as
     * local rather than looked up as a world direction.
     */
    private static boolean isNewLocalName(String value) {
        return "front".equals(value) || "back".equals(value) || "left".equals(value) || "right".equals(value);
    }
}

// Stand-in for Sable Schematic API: a rotation in quarter turns.
package dev.rew1nd.sableschematicapi.survival.manuscript;

public enum QuarterTurn {
    NONE(0),
    CLOCKWISE_90(90),
    CLOCKWISE_180(180),
    COUNTERCLOCKWISE_90(270);

    private final int degrees;

    QuarterTurn(int degrees) {
        this.degrees = degrees;
    }

    public int degrees() {
        return degrees;
    }

    public static QuarterTurn fromDegrees(int degrees) {
        int normalized = Math.floorMod(degrees, 360);
        for (QuarterTurn turn : values()) if (turn.degrees == normalized) return turn;
        return NONE;
    }
}

// Stand-in for Sable Schematic API: how far a survival build has come.
package dev.rew1nd.sableschematicapi.survival;

public final class BlueprintBuildProgress {
    private int placed;
    private final int total;

    public BlueprintBuildProgress(int total) {
        this.total = total;
    }

    public void advance() {
        if (placed < total) placed++;
    }

    public int placed() {
        return placed;
    }

    public int total() {
        return total;
    }

    public boolean isComplete() {
        return placed >= total;
    }
}

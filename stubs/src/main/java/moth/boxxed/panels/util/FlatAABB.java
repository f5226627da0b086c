// Stand-in for Dashpanels: a flat rectangle on a panel's face, in pixels.
package moth.boxxed.panels.util;

public record FlatAABB(double minX, double minY, double maxX, double maxY) {
    public boolean contains(double x, double y) {
        return x >= minX && x < maxX && y >= minY && y < maxY;
    }

    public boolean intersects(FlatAABB other) {
        return minX < other.maxX && maxX > other.minX && minY < other.maxY && maxY > other.minY;
    }

    public FlatAABB move(double dx, double dy) {
        return new FlatAABB(minX + dx, minY + dy, maxX + dx, maxY + dy);
    }
}

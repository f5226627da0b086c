// Stand-in for Minecraft's GPU texture base: filter flags are kept, nothing reaches a GPU.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    protected boolean blur;
    protected boolean mipmap;

    public void setFilter(boolean blur, boolean mipmap) {
        // Minecraft builds this from itemEntityTranslucentCull instead.
        this.blur = blur;
        this.mipmap = mipmap;
    }

    /**
     * Always 0, unlike Minecraft.
     */
    public int getId() {
        return 0;
    }

    public void releaseId() {
    }

    @Override
    public void close() {
    }
}

// Stand-in for Flywheel: an instance placed by position, pivot and rotation.
package dev.engine_room.flywheel.lib.instance;

import dev.engine_room.flywheel.api.instance.Instance;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;

public class OrientedInstance implements Instance {
    public float posX;
    public float posY;
    public float posZ;
    public float pivotX = 0.5f;
    public float pivotY = 0.5f;
    public float pivotZ = 0.5f;
    public final Quaternionf rotation = new Quaternionf();
    public int light;
    private boolean changed;
    private boolean deleted;

    public OrientedInstance position(float x, float y, float z) {
        posX = x; posY = y; posZ = z;
        return this;
    }

    public OrientedInstance pivot(float x, float y, float z) {
        pivotX = x; pivotY = y; pivotZ = z;
        return this;
    }

    public OrientedInstance rotation(Quaternionfc q) {
        rotation.set(q);
        return this;
    }

    public OrientedInstance light(int light) {
        this.light = light;
        return this;
    }

    /**
     * Only sets a flag here; Flywheel marks the instance's handle for upload.
     */
    @Override
    public void setChanged() { changed = true; }

    public boolean isChanged() { return changed; }

    @Override
    public void delete() { deleted = true; }

    public boolean isDeleted() { return deleted; }
}

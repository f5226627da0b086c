// Stand-in for Flywheel: one drawn instance of a model (nothing is drawn here).
package dev.engine_room.flywheel.api.instance;

public interface Instance {
    void setChanged();

    void delete();
}

// Stand-in for Flywheel: a model instances are drawn with.
package dev.engine_room.flywheel.api.model;

public interface Model {
}

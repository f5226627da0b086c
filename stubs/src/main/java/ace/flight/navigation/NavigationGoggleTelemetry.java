// Stand-in for Create Flight Control: the navigation state shown in goggles (phase, waypoint, progress).
package ace.flight.navigation;

public record NavigationGoggleTelemetry(boolean enabled, Phase phase, int waypointNumber, int waypointCount,
                                        ProgressKind progressKind, double percent) {
    public enum Phase { IDLE, RUNNING, HOLDING }

    public enum ProgressKind { NONE, DISTANCE }
}

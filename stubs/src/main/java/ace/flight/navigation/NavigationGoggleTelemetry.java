// Stand-in for Create Flight Control: the navigation state shown in goggles (phase, waypoint, progress).
package ace.flight.navigation;

public record NavigationGoggleTelemetry(boolean enabled, String phase, int waypointNumber, int waypointCount,
                                        String progressKind, double percent) {
}

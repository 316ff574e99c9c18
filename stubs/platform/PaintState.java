// Stand-in for the map library: a render source's paint state (used as its lock).
package platform;

public class PaintState {
}

// Stand-in for the map library: named paint colours.
package graphics;

public enum PaintColor {
	WHITE, RED
}

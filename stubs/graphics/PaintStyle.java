// Stand-in for the map library: paint styles.
package graphics;

public enum PaintStyle {
	STROKE
}

// Stand-in for the map library: font families.
package graphics;

public enum FontFamily {
	DEFAULT
}

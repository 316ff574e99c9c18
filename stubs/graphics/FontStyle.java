// Stand-in for the map library: font styles.
package graphics;

public enum FontStyle {
	BOLD
}

// Stand-in for the map library: render themes.
package rendertheme;

public enum RenderMode {
	OSMARENDER
}

// Stand-in for the map library: the canvas context a renderer is made for.
package graphics;

public interface Surface {
}

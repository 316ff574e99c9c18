// Stand-in for the map library: a reference-counted bitmap.
package graphics;

public interface MarkerIcon {
	int getWidth();

	int getHeight();

	void incrementRefCount();

	void destroy();
}

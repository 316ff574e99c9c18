// Stand-in for the map library: a paint.
package graphics;

public interface Paint {
}

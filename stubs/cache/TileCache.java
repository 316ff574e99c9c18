// Stand-in for the map library: a tile cache (tiles are not rendered, so it holds nothing).
package cache;

public class TileCache {
}

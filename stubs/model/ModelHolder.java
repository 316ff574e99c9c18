// Stand-in for the map library: holds the map state the view shows (guarded by its own lock).
package model;

import core.MapState;

public class ModelHolder {
	public MapState state;
}

// Stand-in for the map library: the view's position, read from the same holder as the model's state.
package model;

import core.MapState;

public class ViewPosition {
	public final ModelHolder holder;

	public ViewPosition(ModelHolder holder) {
		this.holder = holder;
	}

	public MapState getMapState() {
		synchronized (this.holder) {
			return this.holder.state;
		}
	}
}

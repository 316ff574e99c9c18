// Stand-in for the map library: the size of the map view.
package model;

import renderer.RenderTarget;

public class ViewDimension {
	public final RenderTarget view;

	public ViewDimension(RenderTarget view) {
		this.view = view;
	}

	public Dimension getDimension() {
		return new Dimension(this.view.getWidth(), this.view.getHeight());
	}
}

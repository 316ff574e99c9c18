// Stand-in for the map library: the parts of a map view's model.
package model;

import mapview.MapDimension;
import mapview.MapModel;
import mapview.MutableMapModel;
import renderer.RenderTarget;

public class ModelProvider {
	public final ModelSource displayModel;
	public final MapDimension mapDimension = new MapDimension();
	public final MapModel mapModel = new MutableMapModel();
	public final ViewDimension viewDimension;
	public final ModelHolder modelHolder = new ModelHolder();
	public final ViewPosition viewPosition = new ViewPosition(this.modelHolder);

	public ModelProvider(RenderTarget view, float scaleFactor) {
		this.displayModel = new ModelSource(scaleFactor);
		this.viewDimension = new ViewDimension(view);
	}
}

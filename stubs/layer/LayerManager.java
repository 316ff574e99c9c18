// Stand-in for the map library: the map view's layers, bottom first.
package layer;

import java.util.ArrayList;
import java.util.List;

import android.view.View;

import model.ModelSource;

public class LayerManager {
	public final View view;
	public final ModelSource displayModel;

	/** Adding a layer gives it the display model and redraws. */
	public final List<Layer> layers = new ArrayList<Layer>() {
		@Override
		public boolean add(Layer layer) {
			layer.setDisplayModel(LayerManager.this.displayModel);
			boolean added = super.add(layer);
			redrawLayers();
			return added;
		}
	};

	public LayerManager(View view, ModelSource displayModel) {
		this.view = view;
		this.displayModel = displayModel;
	}

	public void redrawLayers() {
		this.view.invalidate();
	}
}

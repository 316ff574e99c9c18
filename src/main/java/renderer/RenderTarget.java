/*
 * Gives access to a view's frame buffer source, model and pixel size.
 */
package renderer;

import model.ModelProvider;

public interface RenderTarget {
	RenderSource getFrameBuffer();

	ModelProvider getModel();

	int getHeight();

	int getWidth();

}

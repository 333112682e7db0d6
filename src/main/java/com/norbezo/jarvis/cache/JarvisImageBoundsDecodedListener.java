/*
 * Callback that receives an image's original width and height once its bounds are decoded.
 */
package com.norbezo.jarvis.cache;

public interface JarvisImageBoundsDecodedListener {

	void onBoundsDecoded(int width, int height);

}

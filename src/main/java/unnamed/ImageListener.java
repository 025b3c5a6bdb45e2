/*
 * Declares a single callback, onImage, that is handed an Image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface ImageListener {
	void onImage(Image image);
}

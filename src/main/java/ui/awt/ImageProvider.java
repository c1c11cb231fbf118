/*
 * Maps an arbitrary object to an AWT Image; ItemContainer accepts one through setImageProvider.
 */
package ui.awt;

import java.awt.Image;

public interface ImageProvider {

	public Image loadImage(Object obj);
}

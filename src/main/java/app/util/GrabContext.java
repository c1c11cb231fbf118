/*
 * Holds the size, name, color model and page renderer for one grab. release() disposes the
 * renderer, logs any failure under the name, then drops all three references so the context holds
 * nothing afterwards.
 */
package app.util;

import java.awt.image.ColorModel;

import app.image.PageRenderer;
import valritor.logging.jiLogManager;

/**
 * Context/State of grab
 */
public class GrabContext {
	public String name;
	public int width;
	public int height;
	public ColorModel colorModel;
	public PageRenderer image;

	public GrabContext(int width_, int height_, String name_, PageRenderer image_) {
		name = null;
		width = 0;
		height = 0;
		colorModel = null;
		image = null;
		width = width_;
		height = height_;
		name = name_;
		image = image_;
	}

	@Override
	public java.lang.String toString() {
		return "jiGrabContext - " + width + " * " + height;
	}

	public final void release() {
	
		try {
			if (image != null) {
				image.dispose();
			}
		} catch (Exception err_) {
			// name is used as the log tag here, so it must be cleared only after this point.
			jiLogManager.handleException(name, err_);
		}
		// Cleared even when dispose failed, so a second release never disposes again.
		image = null;
		colorModel = null;
		name = null;
	}
}

/*
 * Pairs an image with a width and height given at construction and read back through accessor
 * methods.
 */
package app.render;

import javax.microedition.lcdui.Image;

public class Frame {
	public Image image;

	int width;

	int height;

	public Frame(Image image, int width, int height) {
		this.image = image;
		this.width = width;
		this.height = height;
	}

	public int width() {
		return this.width;
	}

	public int height() {
		return this.height;
	}

}

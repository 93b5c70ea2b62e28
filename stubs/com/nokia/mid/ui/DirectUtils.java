package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the device's Nokia UI API (not served by any registry): image helpers that
 * CCanvas calls, built on plain MIDP.
 */
public final class DirectUtils {
	private DirectUtils() {
	}

	/**
	 * A mutable width x height image filled with the colour; MIDP's mutable images are opaque,
	 * so the alpha byte is dropped.
	 */
	public static Image createImage(int width, int height, int argb) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(argb & 0xffffff);
		g.fillRect(0, 0, width, height);
		return image;
	}

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}

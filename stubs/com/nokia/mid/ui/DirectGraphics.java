package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the device's Nokia UI API (not served by any registry): draws an image through a
 * Graphics, mirrored when asked.
 */
public final class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 1;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}

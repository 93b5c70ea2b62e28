/*
 * Animates one explosion or hit effect. setup resets an instance with a type, position, start
 * delay and layer. Each update call counts the delay down, then advances frames and moves rocks
 * until finished is set. paint draws only on the matching foreground pass and once the delay is
 * zero. All instances share one static image array: loadImages fills slots 0-11, loadVariantImages
 * fills 12-25, and clearImages empties it.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Explosion {
	public final static byte TYPE_SMALL_FADE = 0;
	public final static byte TYPE_LARGE_FADE = 1;
	public final static byte TYPE_DUST = 2;
	public final static byte TYPE_SMALL_ROCKS = 3;
	public final static byte TYPE_LARGE_ROCKS = 4;

	public final static byte TYPE_AIR_HIT = 5;
	public final static byte TYPE_SHOT_DOWN = 6;
	public final static byte TYPE_SHOT_UP = 7;
	public final static byte TYPE_SHELL_DOWN = 8;

	public final static byte TYPE_SHELL_UP = 9;
	public final static byte TYPE_TANK_SHOT_DOWN = 10;
	public final static byte TYPE_TANK_SHOT_UP = 11;

	/**
	 * Slots 12-25 hold either battle hit images or dust and debris images, depending on which
	 * variant set was loaded.
	 */
	private static Image images[] = new Image[26];
	private int x = 0, y = 0;
	private byte dx = 0, dy = 0;
	private byte frame = 0;
	private byte frameTime = 0;
	private byte frameCount = 0;
	public boolean finished = true;
	private byte delay = 0;
	private boolean foreground = false;
	private byte type = 0;

	/**
	 * Setting finished to false lets a finished instance be reused; delay counts the update calls
	 * before it starts animating.
	 */
	public final void setup(Random rnd, byte type, int x, int y, int delay,
			boolean foreground) {

		this.type = type;
		this.x = x;
		this.y = y;
		this.delay = (byte) delay;
		this.foreground = foreground;

		this.dx = this.dy = this.frame = 0;
		this.frameTime = 1;

		this.finished = false;

		switch (type) {
			case TYPE_SMALL_FADE:
			case TYPE_LARGE_FADE:
			case TYPE_DUST:
				this.frameCount = 6;
				break;
			case TYPE_SMALL_ROCKS:
			case TYPE_LARGE_ROCKS:
				// rocks pick a random size, speed and drift direction
				this.type = (byte) (TYPE_SMALL_ROCKS + Math.abs(rnd.nextInt() % 2));
				this.frameTime = (byte) (1 + Math.abs(rnd.nextInt() % 3));
				this.dx = (byte) (rnd.nextInt() % 4);
				this.dy = (byte) (rnd.nextInt() % 4);
			// Rocks fall through here, so they also run two images.
			case TYPE_AIR_HIT:
			case TYPE_SHELL_DOWN:
			case TYPE_SHELL_UP:
			case TYPE_TANK_SHOT_DOWN:
			case TYPE_TANK_SHOT_UP:
				this.frameCount = 2;
				break;
			case TYPE_SHOT_DOWN:
			case TYPE_SHOT_UP:
				this.frameCount = 1;
				break;
		}
	}

	public final void update() {
		if (this.delay > 0)
			this.delay--;
		else {
			// Animation lasts frameTime * frameCount ticks; with frameTime 2 and two images, frame
			// goes 1, 2, 3, and finished is set on the fourth call.
			if (++this.frame < (frameTime * frameCount))
				switch (this.type) {
					case TYPE_SMALL_ROCKS:
					case TYPE_LARGE_ROCKS:
						this.x += this.dx;
						this.y += this.dy;
						break;
				}
			else
				this.finished = true;
		}
	}

	public static void loadImages(GameCanvas canvas) {
		try {
			for (int n = 0; n < 12; n ++) {
				images[n] = Image.createImage("/img/exp_" + n + ".png");
				canvas.drawLoading(1, n + 1);
			}
		} catch (Exception e) {
			System.err.println("Explosion.loadImages(): " + e.toString());
		}
	}

	public static void loadVariantImages(GameCanvas canvas, boolean game) {
		try {
			if(game) {
				for (int n = 0; n < 12; n ++) {
					images[n + 12] = Image.createImage("/img/battle_" + n + ".png");
					canvas.drawLoading(1, (n + 1) * 5);
				}
			}
			else {
				for (int n = 0; n < 6; n ++) {
					images[n + 12] = Image.createImage("/img/dust_" + n + ".png");
					canvas.drawLoading(1, (n + 13));
				}
				
				for (int n = 0; n < 8; n ++) {
					images[n + 18] = Image.createImage("/img/debris_" + n + ".png");
					canvas.drawLoading(1, (19 + (n >> 1)));
				}				
			}
		} catch (Exception e) {
			System.err.println("Explosion.loadVariantImages(): " + e.toString());
		}
	}

	public final void paint(Graphics g, boolean foreground) {
		if (foreground != this.foreground)
			return;

		if (this.delay != 0)
			return;

		int anchor = Graphics.HCENTER | Graphics.VCENTER;
		int offset = 0;
		switch (this.type) {
			case TYPE_SMALL_FADE:
			case TYPE_LARGE_FADE:
			case TYPE_DUST:
				// Fade types use six-image runs starting at slot type * 6: small fade at 0, large
				// fade at 6, dust at 12.
				offset = this.type * this.frameCount;
				break;
			case TYPE_SMALL_ROCKS:
				offset = 18;
				break;
			case TYPE_LARGE_ROCKS:
				offset = 22;
				break;
			case TYPE_AIR_HIT:
				offset = 12;
				break;
			case TYPE_SHOT_DOWN:
				offset = 14;
				anchor = Graphics.TOP | Graphics.HCENTER;
				break;
			case TYPE_SHOT_UP:
				offset = 15;
				anchor = Graphics.BOTTOM | Graphics.HCENTER;
				break;
			case TYPE_SHELL_DOWN:
				offset = 16;
				anchor = Graphics.TOP | Graphics.HCENTER;
				break;
			case TYPE_SHELL_UP:
				offset = 18;
				anchor = Graphics.BOTTOM | Graphics.HCENTER;
				break;
			case TYPE_TANK_SHOT_DOWN:
				offset = 20;
				anchor = Graphics.TOP | Graphics.HCENTER;
				break;
			case TYPE_TANK_SHOT_UP:
				offset = 22;
				anchor = Graphics.BOTTOM | Graphics.HCENTER;
				break;

		}
		// Example: small rocks at frame 3 with frameTime 2 draw slot 18 + 3 / 2 = 19.
		g.drawImage(images[offset + (this.frame / this.frameTime)], this.x,
				this.y, anchor);
	}

	public static void clearImages(boolean clearAll) {
		// Passing false keeps base images 0-11 and frees only the variant slots.
		int n = clearAll ? 0 : 12;
		while (n < 26)
			images[n++] = null;
	}

}

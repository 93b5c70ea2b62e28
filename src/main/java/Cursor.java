/*
 * Keeps a cursor's grid cell and animates a four-tick step to a neighbouring cell, then draws the
 * cursor at a fixed screen point as an image or an outlined diamond. A caller starts a step with
 * startMove, then calls advance once per tick until it returns true, reading offsetX and offsetY
 * during the step. The images are static, so loadCursorImages must run before image drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Cursor {

	/**
	 * Shared by every cursor; filled by loadCursorImages and emptied by releaseImages.
	 */
	private static Image[] 		cursorImages = new Image[10];

	public byte					gridX = 0;
	public byte					gridY = 0;

	public boolean 				moved = false;
	/**
	 * startMove sets this to -2; drawCursor draws an image only when it is 0 or more, and
	 * otherwise picks the outline colour from it.
	 */
	public byte 				direction = -1;
	
	/**
	 * Runs 0 to 7, one step per advance call; values 4 to 7 pick a direction's second image and
	 * the smaller outline.
	 */
	private byte 				animFrame = 0;
	private byte 				moveTicks = 0;
	public byte 				offsetX = 0;
	public byte 				offsetY = 0;
	/**
	 * -1 while idle; advance moves the grid only for 1, 2, 5 and 6.
	 */
	public byte 				pendingDirection = -1;

	public static void loadCursorImages (GameCanvas canvas) {
		try	{
			for (int i = 0; i < 10; i++) {				
				cursorImages[i] = Image.createImage("/img/cursor_" + i + ".png");
				canvas.drawLoading (1, i + 91);
			}
		} catch (Exception ex) {
			System.err.println ("Cursor.loadCursorImages(): " + ex.toString());
		}
	}
	
	public final void startMove(int direction) {
		// A request made while a step is running is dropped, not queued.
		if (pendingDirection != -1) {
			return;
		}
		moved = false;
		pendingDirection = (byte) direction;
		this.direction = -2;
		moveTicks = 0;
	}

	public final void drawArrowOutline (Graphics g, int x, int y) {
		int arrowWidth = 44;
		int arrowHeight = 22;
		if (animFrame >= 4) {
			arrowWidth -= 4;
			arrowHeight -= 2;
		}

		final int halfWidth = (arrowWidth >> 1) - 1;
		final int halfHeight = (arrowHeight >> 1) - 1;

		int lineX = x - (arrowWidth >> 1) + 1;

		// For either size these steps leave y 11 above the given point: minus 11, plus 11, minus
		// 11 for 44 by 22, or minus 11, plus 10, minus 10 for 40 by 20.
		y -= 11;
		y += arrowHeight >> 1;
		y -= halfHeight + 1;
		// Each edge is two lines about two pixels apart, so it shows thicker.
		g.drawLine (lineX, y, lineX + halfWidth, y + halfHeight);
		g.drawLine (lineX + 2, y, lineX + halfWidth, y + halfHeight - 1);

		y += halfHeight;
		lineX += halfWidth - 1;
		g.drawLine (lineX, y, lineX + halfWidth, y - halfHeight);
		g.drawLine (lineX, y - 1, lineX + halfWidth - 2, y - halfHeight);

		lineX += halfWidth;
		y -= halfHeight + 1;
		g.drawLine (lineX, y, lineX - halfWidth, y - halfHeight);
		g.drawLine (lineX - 2, y, lineX - halfWidth, y - halfHeight + 1);

		lineX -= halfWidth - 1;
		y -= halfHeight;
		g.drawLine (lineX, y, lineX - halfWidth, y + halfHeight);
		g.drawLine (lineX, y + 1, lineX - halfWidth + 2, y + halfHeight);
	}

	public final void drawCursor (Graphics g, int targetX, int targetY, boolean useImages) {
		// cursorul se deseneaza mereu in centrul fix al ecranului
		if (useImages) {
			if (direction >= 0) {
				// There are two images per direction, so direction 2 with animFrame 5 uses image
				// 2*2 + 5/4 = 5.
				g.drawImage (cursorImages[(direction << 1) + animFrame / 4], 120, 149 - 11, Graphics.HCENTER | Graphics.BOTTOM);
			}
		} else {
			switch (direction) {
			case -2:
				g.setColor (0xCC33);
				break;
			case -3:
			case 0:
				g.setColor (0xFF0000);
				break;
			default:
				g.setColor (0x00FF00);
			}
			drawArrowOutline (g, 120, 149);
		}
	}

	/**
	 * Returns true only on the tick a step finishes. The step takes 4 ticks and changes gridX or
	 * gridY by one. Until then offsetX and offsetY grow by 5 and 2 per tick, so tick 3 gives 15
	 * and 6, with signs set by direction.
	 */
	public final boolean advance() {
		for (++animFrame; animFrame >= 8; animFrame = 0) {
		}

		if (pendingDirection == -1) {
			return false;
		}

		moveTicks++;
		if (moveTicks >= 4) {
			switch (pendingDirection) {
			case 1:
				gridX += 1;
				break;
			case 2:
				gridY -= 1;
				break;
			case 5:
				gridY += 1;
				break;
			case 6:
				gridX -= 1;
				break;
			}
			// Clearing pendingDirection lets startMove accept the next step, and the offsets go
			// back to zero because the grid cell now holds the new position.
			moved = true;
			pendingDirection = -1;
			offsetX = 0;
			offsetY = 0;
			return true;
		}
		offsetX = (byte) (5 * moveTicks);
		offsetY = (byte) (2 * moveTicks);
		// Direction 2 keeps both offsets positive, 1 negates X, 6 negates Y, and 5 negates both,
		// so direction 5 at tick 2 gives -10 and -4.
		switch (pendingDirection) {
		case 1:
			offsetX = (byte) -offsetX;
			break;
		case 5:
			offsetX = (byte) -offsetX;
			offsetY = (byte) -offsetY;
			break;
		case 6:
			offsetY = (byte) -offsetY;
			break;
		}
		return false;
	}

	public static void releaseImages() {
		for (int i = 0; i < 10; i++) {
			cursorImages[i] = null;
		}
	}
}

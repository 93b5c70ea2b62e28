/*
 * Owns the 240 by 320 off-screen image that the game draws into and paint copies to the screen,
 * along with bitmap fonts, loading bars and text helpers that draw into it. The constructor builds
 * the buffer, loads the fonts, creates the GameMenu state and then starts the loop thread, which
 * calls tick repeatedly. Each tick turns the latest key press into one call on the state,
 * repeating direction keys while they are held, then updates the state and repaints synchronously.
 * Text is drawn glyph by glyph through charToIndex, whose indices pick both the image and the
 * advance width.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {

	private CWW2 				midlet = null;

	private GameLoopThread 		loopThread = null;

	private GameMenu			state = null;

	public Image 				buffer = null;

	private static final int 	BUFFER_WIDTH = 240;
	private static final int 	BUFFER_HEIGHT = 320;

	public Graphics 			bufferGraphics = null;

	/**
	 * Glyph images for the big font, indexed by charToIndex; every big glyph advances by the same
	 * fontWidth.
	 */
	private Image[] 			bigFontImages = new Image[BIG_FONT_SIZE];

	private int 				fontWidth = 0;
	/**
	 * Glyph heights of the big font (0) and the small font (1), used when text is anchored by its
	 * bottom or vertical centre.
	 */
	public  byte[] 				fontHeights = { 0, 0 };

	private Image[]				smallFontImages = new Image[SMALL_FONT_SIZE];

	private static final byte 	BIG_FONT_SIZE = 46;
	private static final byte 	SMALL_FONT_SIZE = 50;

	/**
	 * Advance widths of the small-font glyphs, indexed by charToIndex; entry 44 also serves
	 * characters that have no glyph.
	 */
	private static final byte[] charWidths = {
		6, 6, 6, 6, 5, 5, 6, 5, 
		2, 4, 5, 4, 8, 6, 6, 5, 
		6, 6, 5, 6, 6, 6, 8, 6, 
		6, 5, 5, 3, 5, 5, 5, 4, 
		5, 4, 5, 5, 2, 2, 3, 3, 
		3, 5, 2, 3, 4, 8, 4, 4, 
		6, 6};

	/**
	 * Stays true while a key is held, so tick can repeat it.
	 */
	private boolean 			keyDown = false;
	/**
	 * Keeps a press that was released before tick ran, so a quick tap is still handled once.
	 */
	private boolean 			keyPending = false;

	/**
	 * The key is handled only when this is 0, so a held key fires once every KEY_REPEAT_TIME
	 * ticks.
	 */
	private byte 				keyRepeatTick = 0;
	private int 				lastKey = 0;
	
	private static final byte 	KEY_REPEAT_TIME = 4;

	/**
	 * Filled from right to left by formatNumber.
	 */
	public char [] 				digitBuffer = new char[30];
	public byte [] 				byStrBuff = new byte[30];

	// durata ultimului frame si momentul inceperii lui
	private long [] frameTimes = new long[10];

	public GameCanvas (CWW2 midlet) {
		this.midlet = midlet;

		setFullScreenMode(true);
		
		// cream bufferul pentru redarea-n memorie a elementelor jocului
		try	{
			buffer = Image.createImage(BUFFER_WIDTH, BUFFER_HEIGHT);
		} catch (Exception ex) {
		}

		// cream graphics obiect care va fi folosit pentru redarea pe buffer
		bufferGraphics = buffer.getGraphics();

		loadFonts();

		state = new GameMenu(this);

		// The loop thread starts last, so the first tick already finds the buffer, fonts and state
		// in place.
		loopThread = new GameLoopThread (this);
		loopThread.start();
	}

	private void loadFonts() {
		try	{
			for (int i = 0; i < BIG_FONT_SIZE; i++) {
				bigFontImages[i] = Image.createImage("/img/font_big/font_" + i + ".png");
			}
			for (int i = 0; i < SMALL_FONT_SIZE; i++) {
				smallFontImages[i] = Image.createImage("/img/font_small/" + i + ".png");
			}

			// Every size is read from glyph 0, and the drawing code treats all glyphs of a font as
			// that height.
			fontWidth = bigFontImages[0].getWidth();
			fontHeights[0] = (byte) bigFontImages[0].getHeight();
			fontHeights[1] = (byte) smallFontImages[0].getHeight();

			// This load sits in the same try block, so a font failure also leaves blackImage null.
			blackImage = Image.createImage("/img/black.png");
		} catch (Exception ex) {
			System.err.println("Fonts loading error!");
		}
	}

	private Image blackImage = null;

	public final void drawBackground() {		
		final int imageWidth = blackImage.getWidth();
		final int imageHeight = blackImage.getHeight();

		// Tiles one more column and row than fit, so a tile that doesn't divide 240 or 320 still
		// reaches the edge; a 16-pixel tile gives 16 columns and 21 rows.
		final int stepX = BUFFER_WIDTH / imageWidth + 1;
		final int stepY = BUFFER_HEIGHT / imageHeight + 1;

		for (int y = 0; y < stepY; y++) {	
			for (int x = 0; x < stepX; x++) {
				bufferGraphics.drawImage(blackImage, x * imageWidth, y * imageHeight, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Only copies the buffer; all game drawing goes into the buffer during tick, before repaint is
	 * called.
	 */
	public final void paint (Graphics g) {
		// bufferul il afisam ca atare pe ecran
		g.drawImage (buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public final void keyPressed (int keyCode) {
		lastKey = keyCode;

		keyDown = true;
		keyPending = true;

		// Resetting the counter makes the next tick handle this key at once.
		keyRepeatTick = 0;
	}

	public final void keyReleased (int keyCode) {
		keyDown = false;
	}

	public final int tick() {
		frameTimes[1] = System.currentTimeMillis();

	    if (keyDown || keyPending) {
			if (keyRepeatTick == 0) {
				switch (lastKey) {
				case -7:  // soft key dreapta
					state.onSelect (false);
					break;
				case -6:  // soft key stanga
					state.onSelect(true);
					break;
				default:
					state.keyPressed(lastKey);
				}
				keyPending = false;

				// tastele normale suporta repeat-rate
				switch (getGameAction(lastKey)) {
				case UP:
				case DOWN:
				case LEFT:
				case RIGHT:
					break;
				default:
					keyDown = false;
					break;
				}
			}

			// Counts 0, 1, 2, 3 and then wraps, so a held arrow is handled on ticks 0, 4, 8 and so
			// on.
			keyRepeatTick++;
			if (keyRepeatTick == KEY_REPEAT_TIME) {
				keyRepeatTick = 0;
			}
		}

        // GameLoopThread ignores this return value and keeps its own 50 ms period.
        int sleepTime = 50;

        state.update();
		repaint();
		// serviceRepaints waits until the pending paint has run, so the new frame is on screen
		// before tick returns.
		serviceRepaints();
		
		// obtinem timpul scurs de la inceputul tick-ului pana dupa repaint+servicerepaint
		frameTimes[0] = System.currentTimeMillis() - frameTimes[1];

		return sleepTime;
	}

	public final void drawHatch (int x, int y, int type, int size) {
		for (byte i = 0; i < size; i++) {
			switch (type) {
			case 0:
				bufferGraphics.drawLine (x - i, y + i, x + i, y + i);
				break;
			case 1:
				bufferGraphics.drawLine (x - i, y - i, x + i, y - i);
				break;
			case 2:
				bufferGraphics.drawLine (x + i, y - i, x + i, y + i);
				break;
			case 3:
				bufferGraphics.drawLine (x - i, y - i, x - i, y + i);
				break;
			}
		}
	}

	/**
	 * Without LEFT the text shifts left by its full width, or by half with HCENTER; for example,
	 * small "AB" is 12 wide, so HCENTER at x 120 starts it at 114.
	 */
	public final void drawString (boolean bigFont, String text, int x, int y, int flags) {
		int width;
		int height;

		// tratam flagul de orientare-ul pe orizontala
		if ((flags & Graphics.LEFT) != Graphics.LEFT) {
			// obtinem widthul textului
			width = bigFont ? (text.length() * fontWidth) : measureString(text);

			// centrare orizontala
			if ((flags & Graphics.HCENTER) == Graphics.HCENTER)	width >>= 1;

			// desenare stanga in dreapta
			x -= width;
		}

		// tratam flagul de orientare-ul pe verticala
		if ((flags & Graphics.TOP) != Graphics.TOP) {
			// obtinem inaltimea textului
			height = fontHeights[bigFont ? 0 : 1];

			// centrare verticala
			if ((flags & Graphics.VCENTER) == Graphics.VCENTER)	height >>= 1;

			// desenare de sus in jos
			y -= height;
		}

		// A character with no glyph draws nothing but still advances, by fontWidth in the big font
		// or by entry 44's width in the small one.
		for (int i = 0; i < text.length(); i++) {
			int displayChar = charToIndex(text.charAt(i));
			if (displayChar != -1) {
				bufferGraphics.drawImage(bigFont? bigFontImages[displayChar] : smallFontImages[displayChar], x, y, Graphics.TOP | Graphics.LEFT);
			}
			else {
				displayChar = 44;
			}
			x += bigFont ? fontWidth : charWidths[displayChar];
		}
	}

	/**
	 * The bytes are glyph indices already, with -1 as a blank gap. The text always uses the small
	 * font and is centred on the 240-wide buffer, whatever the bigFont, x and flags arguments are.
	 */
	public final void drawByteString(boolean bigFont, byte[] buffer, int length, int unusedX, int y, int unusedFlags)
	{
		final int width = measureBytes(buffer, length);
		int x = BUFFER_WIDTH / 2 - (width >> 1) ;

		for (int i = 0; i < length; i++)
		{
			byte displayChar = buffer[i];
			if ((displayChar != -1) ) {
				bufferGraphics.drawImage(smallFontImages[displayChar], x, y, Graphics.TOP | Graphics.LEFT);
			}
			else {
				displayChar = 44;
			}
			x += charWidths[displayChar];
		}
	}

	/**
	 * Works like drawString over text[index] through text[index + length - 1], reading from a char
	 * array instead of a String.
	 */
	public final void drawCharString (boolean bigFont, char[] text, int index, int length, int x, int y, int flags) {
		int width = 0;
		int height = 0;

		// tratam flagul de orientare-ul pe orizontala
		if ((flags & Graphics.LEFT) != Graphics.LEFT) {
			// obtinem widthul textului
			if (bigFont) {
				width = length * fontWidth;
			} else {
				for(int i = index; i < index + length; i++) {
					int displayChar = charToIndex (text[i]);
					if (displayChar == -1) displayChar = 44;

					width += charWidths[displayChar];
				}
			}

			// centrare orizontala
			if ((flags & Graphics.HCENTER) == Graphics.HCENTER) {
				width >>= 1;
			}

			// desenare stanga in dreapta
			x -= width;
		}

		// tratam flagul de orientare-ul pe verticala
		if ((flags & Graphics.TOP) != Graphics.TOP) {
			// obtinem inaltimea textului
			height = fontHeights[bigFont ? 0 : 1];

			// centrare verticala
			if ((flags & Graphics.VCENTER) == Graphics.VCENTER) {
				height >>= 1;
			}

			// desenare de sus in jos
			y -= height;
		}

		for (int i = index; i < index + length; i++) {
			int displayChar = charToIndex(text[i]);

			if (displayChar != -1) {
				bufferGraphics.drawImage(bigFont? bigFontImages[displayChar] : smallFontImages[displayChar], x, y, Graphics.TOP | Graphics.LEFT);
			}
			else {
				// textul nu contine aceasta litera, deci avansam cu latimea lui „:”
				displayChar = 44;
			}
			x += bigFont ? fontWidth : charWidths[displayChar];
		}
	}

	/**
	 * Sums the small-font advances, so "Hi!" gives 5 + 2 + 2 = 9.
	 */
	private int measureString(String text) {
		int width = 0;
		for (int i = 0, len = text.length(); i < len; i++) {
			int displayChar = charToIndex (text.charAt(i));
			if (displayChar == -1) displayChar = 44;

			width += charWidths[displayChar];
		}

		return width;
	}

	public static int measureBytes(byte [] text, int length) {
		int width = 0;
		for (int i = 0; i < length; i++) {
			byte displayChar = text[i];
			if (displayChar == -1) displayChar = 44;

			width += charWidths[displayChar];
		}

		return width;
	}

	/**
	 * Letters of either case map to 0 to 25, digits to 26 to 35, and fourteen punctuation marks to
	 * 36 to 49. Any other character, including a space, gives -1.
	 */
	public static int charToIndex (char ch) {
		if (ch >= 'a' && ch <= 'z') {
			return ch - 'a';
		}
		else if (ch >= 'A' && ch <= 'Z') {
			return ch - 'A';
		}
		else if (ch >= '0' && ch <= '9') {
			return (26 + ch - '0');
		}
		else {
			switch (ch) {
			case '.':
				return 36;
			case ',':
				return 37;
			case '/':
				return 38;
			case '(':
				return 39;
			case ')':
				return 40;
			case '?':
				return 41;
			case '!':
				return 42;
			case '-':
				return 43;
			case ':':
				return 44;
			case '@':
				return 45;
			case '+':
				return 46;
			case '%':
				return 47;
			case '*':
				return 48;
			case '#':
				return 49;
			default:
				return -1;
			}
		}
	}

	/**
	 * Releases the images and lets the state save its settings and free its resources, then ends
	 * the application.
	 */
	public final void shutdown() {
		for (int i = 0; i < BIG_FONT_SIZE; i++) bigFontImages[i] = null;
		for (int i = 0; i < SMALL_FONT_SIZE; i++) smallFontImages[i] = null;

		blackImage = null;

		state.saveSettings();

		state.releaseMidp();

		state = null;

		// destroyApp is called directly because notifyDestroyed only tells the platform that
		// cleanup is done and does not call it.
		midlet.destroyApp(false);
		midlet.notifyDestroyed();
	}

	/**
	 * Returns the midpoint rounded down, but jumps straight to i2 when the two differ by one, so
	 * repeated calls reach i2 instead of stalling: 3 and 4 give 4, and 2 and 6 give 4.
	 */
	public static int interpolate(int i1, int i2) {
		if (Math.abs (i1 - i2) == 1) {
			return i2;
		}
		return (i1 + i2) >> 1;
	}

	/**
	 * Types 0 and 2 draw a band progress pixels tall, centred vertically, in black or in a fill
	 * colour. Type 1 draws a bar filled to progress/100 of 240 pixels, so 50 fills 120, then shows
	 * it. Any other type writes only the text.
	 */
	public final void drawLoading(int loadType, int progress) {
		switch (loadType) {
		case 0:
			// The clip confines the label to the band, and it is reset to the full buffer before
			// the border lines are drawn.
			bufferGraphics.setClip (0, (BUFFER_HEIGHT - progress) >> 1, BUFFER_WIDTH, progress);
			bufferGraphics.setColor (0x000000);
			bufferGraphics.fillRect (0, (BUFFER_HEIGHT - progress) >> 1, BUFFER_WIDTH, progress);
			drawString (false, "Loading...", BUFFER_WIDTH / 2, BUFFER_HEIGHT / 2, (Graphics.HCENTER | Graphics.VCENTER));

			bufferGraphics.setClip (0, 0, BUFFER_WIDTH, BUFFER_HEIGHT);
			bufferGraphics.setColor (0x009600);
			bufferGraphics.drawLine (0, (BUFFER_HEIGHT - progress) >> 1, BUFFER_WIDTH, (BUFFER_HEIGHT - progress) >> 1);
			bufferGraphics.drawLine (0, (BUFFER_HEIGHT + progress) >> 1, BUFFER_WIDTH, (BUFFER_HEIGHT + progress) >> 1);
			break;
		case 1:
			progress = progress * 240 / 100;
			final int rectHeight = fontHeights[1] + 4;
			bufferGraphics.setColor (0x000000);
			bufferGraphics.fillRect (0, (BUFFER_HEIGHT - rectHeight) >> 1, BUFFER_WIDTH, rectHeight);
			bufferGraphics.setColor (0xc86464);
			bufferGraphics.fillRect (0, (BUFFER_HEIGHT - rectHeight) >> 1, progress, rectHeight);
			drawString (false, "Loading...", BUFFER_WIDTH / 2, BUFFER_HEIGHT / 2, (Graphics.HCENTER | Graphics.VCENTER));
			bufferGraphics.setColor (0x009600);
			bufferGraphics.drawLine (0, (BUFFER_HEIGHT - rectHeight) >> 1, BUFFER_WIDTH, (BUFFER_HEIGHT - rectHeight) >> 1);
			bufferGraphics.drawLine (0, (BUFFER_HEIGHT + rectHeight) >> 1, BUFFER_WIDTH, (BUFFER_HEIGHT + rectHeight) >> 1);
			repaint();
			try {
				// After requesting a repaint, the short sleep gives the display a chance to paint
				// before the caller continues.
				Thread.sleep (30L);
			} catch (Exception e) {}
			break;
		case 2:
			bufferGraphics.setClip (0, (BUFFER_HEIGHT - progress) >> 1, BUFFER_WIDTH, progress);
			bufferGraphics.setColor (0xc86464);
			bufferGraphics.fillRect (0, (BUFFER_HEIGHT - progress) >> 1, BUFFER_WIDTH, progress);
			drawString (false, "Loading...", BUFFER_WIDTH / 2, BUFFER_HEIGHT / 2, (Graphics.HCENTER | Graphics.VCENTER));

			bufferGraphics.setClip (0, 0, BUFFER_WIDTH, BUFFER_HEIGHT);
			bufferGraphics.setColor (0x009600);
			bufferGraphics.drawLine (0, (BUFFER_HEIGHT - progress) >> 1, BUFFER_WIDTH, (BUFFER_HEIGHT - progress) >> 1);
			bufferGraphics.drawLine (0, (BUFFER_HEIGHT + progress) >> 1, BUFFER_WIDTH, (BUFFER_HEIGHT + progress) >> 1);
			break;
		default:
			drawString (false, "Loading...", BUFFER_WIDTH / 2, BUFFER_HEIGHT / 2, (Graphics.HCENTER | Graphics.VCENTER));
		}
	}
	
	/**
	 * Fills offsets with start and end pairs per line, so line n spans offsets[2n] up to
	 * offsets[2n+1]. offsets must hold twice the line count. Widths are measured with the small
	 * font. A space that would overflow the line breaks it at the previous space of that line, or
	 * at this one when the line has none.
	 */
	public final byte wrapText (String text, int maxWidth, int[] offsets) {
		final int textLength = text.length();

		byte numLines = 0;
		offsets[numLines << 1] = 0;

		int lastSpace = -1;

		for (int i = 0; i < textLength; i++) {
			switch (text.charAt(i)) {
			case ' ':	//daca avem spatiu
				final String substring = text.substring (offsets[(numLines << 1)], i);

				// daca am ajuns la limita width-ului liniei curente
				if (measureString(substring) > maxWidth) {
					if (lastSpace < offsets[numLines << 1])
						lastSpace = i;
					offsets[1 + (numLines << 1)] = lastSpace;
					i = lastSpace + 1;
					// The scan resumes just after the break, so the words past it are measured
					// again against the new line.
					offsets[(++numLines) << 1] = i;
				} else {
					lastSpace = i;
				}
				break;
			case '\n':		//daca avem o linie noua
				// The newline itself belongs to neither line, so "ab\ncd" gives offsets 0, 2, 3, 5
				// and a count of 2.
				offsets[1 + (numLines << 1)] = i;
				offsets[(++numLines) << 1] = i + 1;
				break;
			}
		}

		// ultima linie
		offsets [1 + (numLines << 1)] = textLength;

		return (byte) (numLines + 1);
	}

	public static void collectGarbage() {
		try	{
			// lansare Garbage collector
			System.gc();
			// The pause gives the collector time to run before loading continues.
			Thread.sleep (30L); // amanare scurta
		} catch (Exception ex) {
		}
	}

	/**
	 * Writes the digits of number's absolute value so that the last one lands at
	 * digitBuffer[endIndex - 1], then returns the digit count. For 305 with endIndex 10, slots 7,
	 * 8 and 9 get '3', '0' and '5', and 3 is returned; 0 writes a single '0'.
	 */
	public final int formatNumber (int number, int endIndex)	{
		int numberLength = 0;

		int n = Math.abs(number);

		do {
			digitBuffer[endIndex - ++numberLength] = (char) (n % 10 + '0');
			n /= 10;
		} while (n != 0);

		return numberLength;
	}

	public final void vibrate() {
		// Vibration happens only when state.bVibration is set.
		if (!state.bVibration) {
			return;
		}
		// Asks the display for a 1000 ms vibration; any failure is only logged.
		try {
			Display.getDisplay (midlet).vibrate (1000);
		} catch (Exception ex) {
			System.err.println ("GameCanvas.vibrate(): " + ex.toString());
		}
	}
}

/*
 * Owns the 128x160 off-screen image that all drawing goes into, and paint only copies that image
 * to the screen. The constructor builds the buffer and the fonts, then creates the menu and starts
 * a timer object. Each draw call handles keys, lets the menu render into the buffer, repaints, and
 * returns a fixed delay value. Key callbacks only record state, which keyProcess turns into menu
 * calls on the next draw. Two bitmap fonts are cut from 10x5 glyph sheets, and getCharID maps
 * characters to the glyph indices that every text drawing and width method shares.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CCanvas extends FullCanvas {
	// objects:
	private CWW2 App = null;		// reference to midlet
	private CTimer Timer = null;
	private CMenu Menu = null;
	
	// display:
	public static final int xBorder = 128;
	/**
	 * Screen size in pixels; the buffer, tiling and loading bands are all sized to it.
	 */
	public static final int yBorder = 160;
	public Image scrImg = null;
	/**
	 * Everything is drawn through scrGrap into scrImg, so nothing shows until paint copies the
	 * buffer.
	 */
	public Graphics scrGrap = null;				// double-buffer
	// text printing:
	private static final byte letters = 50;		// number of glyphs in a font image
	// big font:
	private Image[] imgFontBig = new Image[letters];
	/**
	 * Width of one big-font cell; big text is laid out monospaced with this step.
	 */
	public int strW = 0;
	/**
	 * Index 0 holds the big glyph height and index 1 the small one; they are stored as bytes, so
	 * heights must stay below 128.
	 */
	public byte[] strH = new byte[2];
	// small font:
	private Image[] imgFontSmall = new Image[letters];
	// dark back:
	private Image imgBlack = null;
	// character width:
	private static final byte[] wFont = {6, 6, 6, 6, 5, 5, 6, 5, 2, 4, 5, 4, 8, 6, 6, 5, 6, 6, 5, 6, 6, 6, 8, 6, 6, 5,
	                                     5, 3, 5, 5, 5, 4, 5, 4, 5, 5, 2, 2, 3, 3, 3, 5, 2, 3, 4, 8, 4, 4, 6, 6};

	// communication with user:
	private boolean keyDown = false;
	/**
	 * Set on every press so that a tap released before the next draw is still handled once, even
	 * though keyReleased has already cleared keyDown.
	 */
	private boolean keyAction = false;
	/**
	 * Equals 4, so a held direction key is acted on at every 4th keyProcess call.
	 */
	private final byte actionInterval = 8/2;	// after keyDown user is allowed to continuously control game
	private byte actionTact = 0;
	private int key = 0;
	/**
	 * Soft key codes; keyProcess sends these to Menu.commandAction with true or false instead of
	 * Menu.keyPressed.
	 */
	private static final int SK1 = -6;
	private static final int SK2 = -7;
	/**
	 * Shared scratch buffers; IntToChars writes digits into chars.
	 */
	public char[] chars       = new char[30];
	public byte[] bytes       = new byte[30];
	
	/**
	 * The timer is started last, once Menu exists, because draw uses Menu without a null check.
	 */
	public CCanvas(CWW2 lcww) {
		App = lcww;
		
		try {
			this.scrImg = Image.createImage(xBorder, yBorder);
		}
		catch(Exception e) { };
		this.scrGrap = scrImg.getGraphics();
		
		this.loadFont();
		
		this.Menu = new CMenu(this);
		
		this.Timer = new CTimer(this);
		this.Timer.start();
	}
	
	/**
	 * Each sheet is split into 10 columns by 5 rows, giving 50 cells; glyph k is at column k%10
	 * and row k/10, so glyph 23 is at column 3, row 2. Any failure only prints a message and
	 * leaves the remaining glyphs null.
	 */
	private void loadFont() {
		try {
			// big font:
			int cols, rows, img_height, img_width;
			cols = 10; rows = 5;
			Image imgFont = Image.createImage("/img/font_big.png");
			img_width = imgFont.getWidth() / cols;
			img_height = imgFont.getHeight() / rows;
			int max = (cols * rows);
			int k;
			for(k = 0; k < max; k++) {
				imgFontBig[k] = createImage(imgFont, k % cols, k / cols,
											img_width, img_height, false);
			}
			imgFont = null;
			
			// small font:
			imgFont = Image.createImage("/img/font_small.png");
			img_width = imgFont.getWidth() / cols;
			img_height = imgFont.getHeight() / rows;
			for(k = 0; k < max; k++) {
				imgFontSmall[k] = createImage(imgFont, k % cols, k / cols,
											  img_width, img_height, false);
			}
			imgFont = null;
			
			// Metrics are read from glyph 0 because all cells cut from one sheet have the same
			// size.
			strW = imgFontBig[0].getWidth();
			strH[0] = (byte) imgFontBig[0].getHeight();
			strH[1] = (byte) imgFontSmall[0].getHeight();
			
			imgBlack = Image.createImage("/img/black.png");
			
		}
		catch(Exception e) {
			System.err.println("Fonts loading error!");
		}
	}
	
	/**
	 * Tiles the black image over the whole buffer; one extra column and row cover the edges, e.g.
	 * a 20-pixel tile gives 128/20+1 = 7 columns, which is 140 pixels.
	 */
	public void drawDark() {
		int w = imgBlack.getWidth();
		int h = imgBlack.getHeight();
		int cols = ((xBorder / w) + 1);
		int rows = ((yBorder / h) + 1);
		int x, y;
		int i, j;
		for(y = 0, j = 0; j < rows; j++, y += h) {
			for(x = 0, i = 0; i < cols; i++, x += w) {
				scrGrap.drawImage(imgBlack, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	

	public void paint(Graphics g) {
		// double-buffered output:
		g.drawImage(scrImg, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Resetting actionTact makes the next keyProcess act at once instead of waiting for the repeat
	 * interval.
	 */
	public void keyPressed(int keyCode) {
		// store key for use in keyProcess():
		key = keyCode;
		keyDown = true;
		keyAction = true;
		actionTact = 0;
	}
	
	public void keyReleased(int keyCode) {
		keyDown = false;
	}
	
	public void gameAction(byte action) {
	}
	
	/**
	 * When actionTact is 0, the stored key goes to the menu: soft keys become commands and all
	 * others go to Menu.keyPressed. A key that is not a direction clears keyDown and so acts once.
	 * A held direction keeps cycling actionTact through 0..3 and repeats on every cycle.
	 */
	private void keyProcess() {
		if(keyDown || keyAction) {
			// give instant reaction to the user:
			if(actionTact == 0) {
				// try menu actions first:
				switch(key)
				{
					case SK1:
						Menu.commandAction(true);
						break;
					case SK2:
						Menu.commandAction(false);
						break;
					default:
						Menu.keyPressed(key);
						break;
				}
			
				
				keyAction = false;
				switch( getGameAction(key) ) {
					case UP:
					case DOWN:
					case LEFT:
					case RIGHT:
						break;
						
					default:
						// key is not game action key, single click is over
						keyDown = false;
						return;
				}
			}
			
			actionTact++;
			if(actionTact == actionInterval) actionTact = 0;
		}
	}
	
	/**
	 * serviceRepaints waits for paint to finish, so the buffer is not drawn into while it is being
	 * copied.
	 */
	public int draw() {
		int delay = 50;
		
		keyProcess();
		
		Menu.draw();
		
		repaint();
		serviceRepaints();
		
		return delay;
	}
	
	/**
	 * Draws size lines, each with half-width k, starting at the apex (x,y). For example, side 0
	 * with size 3 draws widths 1, 3 and 5 at y, y+1 and y+2. A side outside 0..3 draws nothing.
	 */
	public void drawTriangle(int x, int y, int side, int size) {
		for(byte k = 0; k < size; k++) switch(side) {
			case 0:	// From up to Down
				scrGrap.drawLine(x - k, y + k, x + k, y + k);
				break;
			case 1:	// From Down to Up
				scrGrap.drawLine(x - k, y - k, x + k, y - k);
				break;
			case 2:	// from Left to Right
				scrGrap.drawLine(x + k, y - k, x + k, y + k);
				break;
			case 3:	// from Right to Left
				scrGrap.drawLine(x - k, y - k, x - k, y + k);
				break;
		}
	}

	/**
	 * If the anchor does not include LEFT, x moves back by the full width (RIGHT) or half of it
	 * (HCENTER); the vertical offset works the same way. For example, small "AB" is 6+6 = 12 wide,
	 * so HCENTER at x=64 starts drawing at 58. A character with no glyph draws nothing but
	 * advances by the width of glyph 44.
	 */
	public void drawString(boolean big, String str, int x, int y, int anchor) {
		if( (anchor & Graphics.LEFT) != Graphics.LEFT ) {
			int w = (big) ? str.length() * strW : stringWidth(str);
			if( (anchor & Graphics.HCENTER) == Graphics.HCENTER ) w = w >> 1;
			x -= w;
		}
		if( (anchor & Graphics.TOP) != Graphics.TOP ) {
			int h = strH[ (big) ? 0 : 1 ];
			if( (anchor & Graphics.VCENTER) == Graphics.VCENTER ) h = h >> 1;
			y -= h;
		}
		
		int i;
		int b;
		for(i = 0; i < str.length(); i++) {
			if( (b = getCharID(str.charAt(i))) != -1) {
				scrGrap.drawImage( (big) ? imgFontBig[b] : imgFontSmall[b], x, y, Graphics.TOP | Graphics.LEFT);
			} else b = 44;
			x += (big) ? strW : wFont[b];
		}
	}
	
	/**
	 * byteArray already holds glyph ids as getCharID returns them, with -1 for a gap.
	 */
	public void drawChars(boolean big, byte[] byteArray, int length, int x, int y, int anchor) {
		// Same anchoring as drawString, but the ids are used as they are, with no getCharID
		// lookup.
		if( (anchor & Graphics.LEFT) != Graphics.LEFT ) {
			int w = (big) ? length * strW : charsWidth(byteArray, length);
			if( (anchor & Graphics.HCENTER) == Graphics.HCENTER ) w = w >> 1;
			x -= w;
		}
		if( (anchor & Graphics.TOP) != Graphics.TOP ) {
			int h = strH[ (big) ? 0 : 1 ];
			if( (anchor & Graphics.VCENTER) == Graphics.VCENTER ) h = h >> 1;
			y -= h;
		}
		
		int i;
		byte b;
		for(i = 0; i < length; i++) {
			if( (b = byteArray[i]) != -1) {
				scrGrap.drawImage( (big) ? imgFontBig[b] : imgFontSmall[b], x, y, Graphics.TOP | Graphics.LEFT);
			} else b = 44;
			x += (big) ? strW : wFont[b];
		}
	}
	
	/**
	 * Draws charArray positions start through start+length-1.
	 */
	public void drawChars(boolean big, char[] charArray, int start, int length, int x, int y, int anchor) {
		if( (anchor & Graphics.LEFT) != Graphics.LEFT ) {
			int w = (big) ? length * strW : charsWidth(charArray, start, length);
			if( (anchor & Graphics.HCENTER) == Graphics.HCENTER ) w = w >> 1;
			x -= w;
		}
		if( (anchor & Graphics.TOP) != Graphics.TOP ) {
			int h = strH[ (big) ? 0 : 1 ];
			if( (anchor & Graphics.VCENTER) == Graphics.VCENTER ) h = h >> 1;
			y -= h;
		}
		
		int i;
		int b;
		for(i = start; i < start + length; i++) {
			b = getCharID(charArray[i]);
			if(b != -1) {
				scrGrap.drawImage( (big) ? imgFontBig[b] : imgFontSmall[b], x, y, Graphics.TOP | Graphics.LEFT);
			} else b = 44;
			x += (big) ? strW : wFont[b];
		}
	}
	
	/**
	 * Uses small-font widths only; big text is measured as length*strW in the drawing methods.
	 */
	public int stringWidth(String str) {
		int ret = 0;
		byte b;
		int i;
		int length = str.length();
		
		for(i = 0; i < length; i++) { // assume ASCII string
			// Glyph ids run from -1 to 49, so the byte cast keeps them intact.
			b = (byte) getCharID(str.charAt(i));
			if(b == -1) b = 44;
			ret += wFont[b];
		}
		
		return ret;
	}
	
	public int charsWidth(byte[] byteArray, int len) {
		int ret = 0;
		byte b;
		
		int i;
		for(i = 0; i < len; i++) {
			b = byteArray[i];
			if(b == -1) b = 44;
			ret += wFont[b];
		}
		
		return ret;
	}
	
	public int charsWidth(char[] charArray, int start, int len) {
		int ret = 0;
		int b;
		
		int i;
		for(i = start; i < start + len; i++) {
			b = getCharID(charArray[i]);
			if(b == -1) b = 44;
			ret += wFont[b];
		}
		
		return ret;
	}
	
	/**
	 * Letters map to 0..25 regardless of case, digits to 26..35 and the listed punctuation to
	 * fixed ids 36..49; anything else gives -1. For example, 'c' gives 2 and '7' gives 33.
	 */
	public int getCharID(char c) {
		// convert character to ordinal identifier:
		if(c == ':') return 44;
		if(c == '!') return 42;
		if(c == '(') return 39;
		if(c == ')') return 40;
		if(c == '*') return 48;
		if(c == '+') return 46;
		if(c == '-') return 43;
		if(c == '.') return 36;
		if(c == '?') return 41;
		if(c == ',') return 37;
		if(c == '/') return 38;
		if(c == '@') return 45;
		if(c == '#') return 49;
		if(c == '%') return 47;
		if(c >= 'a' && c <= 'z') return ( (byte) c ) - 'a';
		if(c >= 'A' && c <= 'Z') return ( (byte) c ) - 'A';
		if(c >= '0' && c <= '9') return 26 + ( ( (byte) c ) - '0');

		return -1;
	}
	
	private void release() {
		
	}
	
	/**
	 * Menu values are saved before the menu is released and set to null, and only then is the
	 * application destroyed.
	 */
	public void quit() {
		release();
		Menu.saveValues();
		Menu.release();
		Menu = null;
		this.App.destroyApp(false);
    	App.notifyDestroyed();
	}
	
	/**
	 * Averages with a shift, which rounds down for non-negative sums, but neighbours return b. For
	 * example, mid(4,5)=5, mid(5,4)=4 and mid(2,6)=4.
	 */
	public static int mid(int a, int b) {
		// neighbouring values resolve to the second one:
		if(Math.abs(a - b) == 1) return b;
		return (a + b) >> 1;
	}
	
	/**
	 * Mode 1 draws a bar p percent wide, then repaints and sleeps 30 ms. Modes 0 and 2 fill a
	 * centred band p pixels tall, in black or in the bar colour, without repainting. Any other
	 * mode only prints the label.
	 */
	public void drawLoading(int mode, int p) {
		int size = 160;

		switch(mode) {
			case 1:
				int x = 0;
				
				// The bar band is the small font height plus 4 pixels, centred on the 160-pixel
				// height.
				int h = strH[1] + 4;
				
				String str = "Loading...";
				
				// Multiplying before dividing keeps integer precision; p=50 gives 64 pixels.
				x = 128 * p / 100;
				scrGrap.setColor(0, 0, 0);
				scrGrap.fillRect(0, (size - h) >> 1, 128, h);
				
				scrGrap.setColor(200, 100, 100);
				scrGrap.fillRect(0, (size - h) >> 1, x, h);
					
				drawString(false, str, xBorder >> 1, size >> 1, Graphics.HCENTER | Graphics.VCENTER);
				
				scrGrap.setColor(0, 150, 0);
				scrGrap.drawLine(0, (size - h) >> 1, 128, (size - h) >> 1);
				scrGrap.drawLine(0, (size + h) >> 1, 128, (size + h) >> 1);
				
				repaint();
				
				try {
					java.lang.Thread.sleep(30);
				} catch (Exception e) {
				}
				break;
				
			case 2:
				// orange screen fill + text:
				scrGrap.setClip(0, (size - p) >> 1, 128, p);
				scrGrap.setColor(200, 100, 100);
				scrGrap.fillRect(0, (size - p) >> 1, 128, p);
				
				str = "Loading...";
				drawString(false, str, xBorder >> 1, size >> 1, Graphics.HCENTER | Graphics.VCENTER);
				scrGrap.setClip(0, 0, 128, 160);
				
				scrGrap.setColor(0, 150, 0);
				scrGrap.drawLine(0, (size - p) >> 1, 128, (size - p) >> 1);
				scrGrap.drawLine(0, (size + p) >> 1, 128, (size + p) >> 1);
				
				break;
				
			case 0:
				// black screen fill + text:
				scrGrap.setClip(0, (size - p) >> 1, 128, p);
				scrGrap.setColor(0);
				scrGrap.fillRect(0, (size - p) >> 1, 128, p);
				
				str = "Loading...";
				drawString(false, str, xBorder >> 1, size >> 1, Graphics.HCENTER | Graphics.VCENTER);
				scrGrap.setClip(0, 0, 128, 160);
				
				scrGrap.setColor(0, 150, 0);
				scrGrap.drawLine(0, (size - p) >> 1, 128, (size - p) >> 1);
				scrGrap.drawLine(0, (size + p) >> 1, 128, (size + p) >> 1);
				
				break;
				
			default:
				drawString(false, "Loading...", xBorder >> 1, size >> 1, Graphics.HCENTER | Graphics.VCENTER);
				break;
		}
	}
	
	/**
	 * c must have a glyph; otherwise the -1 index throws.
	 */
	public Image getImg(char c) {
		return imgFontSmall[getCharID(c)];
	}
	
	public byte textPrepare(String str, int w, int[] sl) {
		int ind = 0;
		int last_space = -1;
		int s = 0;
		byte mode = 0;
		
		// The first line always starts at index 0.
		sl[mode << 1] = 0;
		
		for(s = 0; s < str.length(); s++) {
			ind = s;
			switch( str.charAt(ind) ) {
				case '\n':
					// line is full
					sl[(mode << 1) + 1] = ind;
					mode++;
					sl[(mode << 1)] = ind + 1;
					break;
				case ' ':
					// save last space:
					if(stringWidth( str.substring(sl[mode << 1], ind) ) > w) {
						// line is full, continue scanning after the last space of this line, or
						// after this space when the line has none
						if(last_space < sl[mode << 1]) last_space = ind;
						sl[(mode << 1) + 1] = last_space;
						mode++;
						ind = 1 + last_space;
						sl[(mode << 1)] = ind;
						s = ind;
					} else last_space = ind;
					break;
			}
			
		}
		
		// The last line ends at the end of the string.
		sl[(mode << 1) + 1] = str.length();
		
		mode++;
		
		return mode;
	}
	
	/**
	 * Requests garbage collection, then sleeps 30 ms; interruptions are ignored.
	 */
	public static void memClean() {
		try {
			System.gc();
			java.lang.Thread.sleep(30);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Writes digits right to left, ending at chars[start-1], and drops the sign. For example, -305
	 * with start 10 puts '3','0','5' at 7..9 and returns 3. Zero writes a single '0'.
	 */
	public int IntToChars(int i, int start) {
		// store digits of integer in char array right before start, return digit count:
		int ret = 0;
		start = start - 1;
		i = Math.abs(i);
		do {
			chars[start] = (char) ('0' + (i % 10));
			start--; ret++;
		} while( (i /= 10) != 0 );
		
		return ret;
	}
	
	/**
	 * Vibrates for 1000 ms only when the menu's Vibration flag is set; failures are only logged.
	 */
	public void vibrate() {
		if(!Menu.Vibration) return;
		
		try {
			Display.getDisplay(App).vibrate(1000);
		}
		catch(Exception e) {
			System.err.println("CCanvas.vibrate(): " + e.toString());
		}
	}
	
	/**
	 * Copies cell (x,y) of a grid of width-by-height cells by drawing the source shifted so that
	 * the cell lands at the origin. For example, x=3, y=2 with 8x8 cells draws at (-24,-16). The
	 * ARGB background 0 leaves uncovered pixels transparent. flip_h returns a horizontally
	 * mirrored copy instead.
	 */
	public Image createImage(Image source, int x, int y, int width, int height, boolean flip_h) {
		Image result = DirectUtils.createImage(width, height, 0);
		result.getGraphics().drawImage(source, -x * width, -y * height, Graphics.TOP | Graphics.LEFT);
		
		if(flip_h) {
			Image copy = DirectUtils.createImage(width, height, 0);
			DirectGraphics g = DirectUtils.getDirectGraphics( copy.getGraphics() );
			g.drawImage(result, 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			result = copy;
		}
		return result;
	}
}

/*
 * Shows the game by creating one GameCanvas only when nothing is displayed yet; pausing and
 * destroying do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CWW2 extends MIDlet {
	private GameCanvas canvas = null;

	public void startApp() {
		if (Display.getDisplay(this).getCurrent() == null) {
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
}

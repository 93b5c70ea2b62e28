import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts CWW2 in MicroEmulator's headless host and plays it through the keys of the GameCanvas,
 * reading back what nothing public shows by reflection.
 */
final class Play {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;
	static final int KEY1 = '1', POUND = '#';

	static CWW2 midlet;
	static GameCanvas canvas;

	private Play() {
	}

	/** A new host with an empty record store, on the "Enable sounds?" screen. */
	static void start() {
		stopLoop();
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "CWW2" });
		midlet = (CWW2) MIDletBridge.getCurrentMIDlet();
		waitUntil("the canvas", () -> Display.getDisplay(midlet).getCurrent() != null);
		canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
		waitScreen(14);
	}

	/** The next start of the game on the same phone: a new canvas over the same record stores. */
	static void restart() {
		stopLoop();
		canvas = new GameCanvas(midlet);
		Display.getDisplay(midlet).setCurrent(canvas);
		waitScreen(14);
	}

	/** Stops the game loop of the current canvas. */
	@SuppressWarnings("deprecation")
	static void stopLoop() {
		if (canvas != null)
			((Thread) get(canvas, "loopThread")).stop();
	}

	static void key(int code) {
		canvas.keyPressed(code);
		canvas.keyReleased(code);
		pause(160);
	}

	static void keys(int... codes) {
		for (int code : codes)
			key(code);
	}

	/** From "Enable sounds?" through the logo and the title to the main menu. */
	static void toMainMenu(boolean sounds) {
		if (!sounds)
			key(DOWN);
		key(FIRE);
		waitScreen(0);
		skipLogo();
	}

	/** From the logo (screen 0) through the title to the main menu. */
	static void skipLogo() {
		waitUntil("the logo", () -> (Boolean) get(menu(), "bActive"));
		key(FIRE);
		waitScreen(1);
		key(FIRE);
		waitScreen(2);
	}

	/** PLAY, ALLIED POWERS, NEW GAME: the first mission's objectives. */
	static void newCampaign() {
		toMainMenu(false);
		key(FIRE);
		waitScreen(7);
		key(FIRE);
		waitScreen(10);
		key(FIRE);
		waitState(4);
	}

	/** Closes the objectives and waits for the player's turn on the map. */
	static void toMap() {
		key(FIRE);
		waitTurn();
	}

	/** The right soft key on the map: the in-game menu. */
	static void inGameMenu() {
		key(SOFT_RIGHT);
		waitScreen(4);
	}

	/** Waits until the player can act on the map: picking a unit on the player's own turn. */
	static void waitTurn() {
		waitUntil("the player's turn", () -> gameState() == 1 && phase() == 2 && (Byte) get(game(), "currentSide") == (Byte) get(game(), "playerSide")
				&& ((Cursor) get(game(), "cursor")).moved);
	}

	static GameMenu menu() {
		return (GameMenu) get(canvas, "state");
	}

	static BattleGame game() {
		return (BattleGame) get(menu(), "cGame");
	}

	static int screen() {
		GameMenu menu = menu();
		if (menu == null)
			return -1;
		byte i = (Byte) get(menu, "iStack");
		return i < 0 ? -1 : ((byte[]) get(menu, "btStack"))[i];
	}

	static int gameState() {
		BattleGame game = game();
		return game == null ? -1 : (Byte) get(game, "state");
	}

	static int phase() {
		return (Byte) get(game(), "phase");
	}

	static Unit unit(int id) {
		return ((Unit[]) get(game(), "units"))[id];
	}

	static Cursor cursor() {
		return cursor(game());
	}

	static Cursor cursor(BattleGame game) {
		return (Cursor) get(game, "cursor");
	}

	/** Steps the cursor with the arrow keys to a cell: UP/DOWN change the column, RIGHT/LEFT the row. */
	static void cursorTo(int col, int row) {
		while (cursor().gridX != col)
			stepCursor(cursor().gridX < col ? UP : DOWN);
		while (cursor().gridY != row)
			stepCursor(cursor().gridY < row ? RIGHT : LEFT);
	}

	private static void stepCursor(int key) {
		int col = cursor().gridX, row = cursor().gridY;
		key(key);
		waitUntil("the cursor step", () -> cursor().moved && (cursor().gridX != col || cursor().gridY != row));
	}

	static void waitScreen(int screen) {
		waitUntil("menu screen " + screen, () -> screen() == screen);
	}

	static void waitState(int state) {
		waitUntil("game state " + state, () -> gameState() == state);
	}

	/** The title or text of the current menu screen. */
	static String title() {
		return (String) get(menu(), "strText");
	}

	/** The menu rows of the current screen, as item numbers of menu.txt (negative: an option row). */
	static int[] items() {
		int[] rows = new int[(Byte) get(menu(), "count")];
		System.arraycopy(get(menu(), "iStr"), 0, rows, 0, rows.length);
		return rows;
	}

	static byte[] record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			return rs.getNumRecords() == 0 ? null : rs.getRecord(rs.enumerateRecords(null, null, true).nextRecordId());
		} finally {
			rs.closeRecordStore();
		}
	}

	static void save(String store, byte[] data) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		rs.addRecord(data, 0, data.length);
		rs.closeRecordStore();
	}

	interface Condition {
		boolean holds();
	}

	static void waitUntil(String what, Condition condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				if (condition.holds())
					return;
			} catch (RuntimeException e) {
				// a state read while the game thread changes it
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			pause(20);
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static Object get(Object o, String name) {
		try {
			return field(o.getClass(), name).get(o);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object o, String name, Object value) {
		try {
			field(o.getClass(), name).set(o, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static Object call(Object o, String name, Object... args) {
		for (Method m : o.getClass().getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				try {
					return m.invoke(o, args);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		throw new IllegalArgumentException(name);
	}

	private static Field field(Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}
}

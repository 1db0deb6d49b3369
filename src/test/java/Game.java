import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Test helper: starts EMidlet in MicroEmulator, headless in this JVM, and hands on keys and
 * taps to the MazeCanvas it shows, the way the host does. One game per JVM.
 */
class Game {

	/**
	 * 35 ('#'), 42 ('*') and 48 to 57 (the digits) are sent as their character codes.
	 */
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	/**
	 * The values of MazeCanvas's state field; the screen between splash and menu is waited on as
	 * 10.
	 */
	static final int LANGUAGE_SCREEN = 11, SPLASH_SCREEN = 8, MENU_SCREEN = 9,
			CONTROL_SELECT_SCREEN = 1, HELP_SCREEN = 2, HIGH_SCORE = 3,
			OPTION_SCREEN = 4, GAME_SCREEN = 12;

	final MIDlet midlet;
	final MazeCanvas canvas;

	Game() throws Exception {
		// All tap coordinates in the tests assume this 240x320 screen. The system class loader
		// makes MazeCanvas.class here the same class the game runs, so reflection on it works.
		Headless.main(new String[] { "--resizableDevice", "240", "320",
				"--usesystemclassloader", "EMidlet" });
		waitFor("EMidlet shows MazeCanvas", () -> MIDletBridge.getCurrentMIDlet() instanceof EMidlet
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof MazeCanvas);
		midlet = MIDletBridge.getCurrentMIDlet();
		canvas = (MazeCanvas) Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * Wraps a new canvas without starting the emulator, as BestScoreTest does to imitate a fresh
	 * start.
	 */
	Game(MIDlet midlet, MazeCanvas canvas) {
		this.midlet = midlet;
		this.canvas = canvas;
	}

	/** Starts the game, picks English, the first row, by a tap and waits for the menu. */
	static Game atMenu() throws Exception {
		Game game = new Game();
		waitFor("the language rows laid out", () -> game.state() == LANGUAGE_SCREEN
				&& game.intField("menuTop") == 320 / 2 - 3 * 27);
		game.tap(120, game.intField("menuTop") + 13);
		assertEquals("Play", ((String[]) game.field("texts"))[0]);
		game.waitForMenu();
		return game;
	}

	void waitForMenu() throws Exception {
		// The menu rows end at the bottom of the screen: 320 - 6 * 27 = 158.
		waitFor("the menu laid out", () -> state() == MENU_SCREEN && intField("menuTop") == 320 - 6 * 27);
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// 60 s for a slow emulator start; a timeout fails the test instead of hanging.
		long deadline = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	void waitForState(int state) throws Exception {
		waitFor("state " + state, () -> state() == state);
	}

	void key(int code) {
		// A press and its release, so each call counts as one key stroke.
		canvas.keyPressed(code);
		canvas.keyReleased(code);
	}

	void tap(int x, int y) {
		swipe(x, y, x, y);
	}

	void swipe(int fromX, int fromY, int toX, int toY) {
		canvas.pointerPressed(fromX, fromY);
		canvas.pointerReleased(toX, toY);
	}

	int state() {
		return intField("state");
	}

	int intField(String name) {
		return ((Integer) field(name)).intValue();
	}

	boolean flag(String name) {
		return ((Boolean) field(name)).booleanValue();
	}

	Object field(String name) {
		try {
			Field f = MazeCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(canvas);
		} catch (ReflectiveOperationException e) {
			// A missing or renamed field fails the test.
			throw new AssertionError(e);
		}
	}

	void setField(String name, Object value) throws Exception {
		Field f = MazeCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(canvas, value);
	}

	/** From the menu: Play, Fire to keep the on-screen buttons, and the game starts. */
	void play() throws Exception {
		// Selection 1 is Play, set directly rather than moving the cursor there.
		setField("menuSelection", Integer.valueOf(1));
		key(FIRE);
		waitForState(CONTROL_SELECT_SCREEN);
		key(FIRE);
		waitForState(GAME_SCREEN);
	}

	/** Hides every enemy: no wave comes back until the next game, so moves can't be cut short. */
	void clearEnemies() throws Exception {
		// The second pass, 50 ms later, also hides any enemy shown again in between.
		for (int pass = 0; pass < 2; pass++) {
			for (String group : new String[] { "leftEnemies", "rightEnemies", "upEnemies", "downEnemies" }) {
				for (Sprite enemy : (Sprite[]) field(group)) {
					enemy.setVisible(false);
				}
			}
			Thread.sleep(50);
		}
	}

	/** An object of the interface that records each call, as "name" or "name:first argument". */
	static <T> T recorder(Class<T> type, List<String> calls) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
				(proxy, method, args) -> {
					// Calls without arguments are recorded by name only.
					calls.add(method.getName() + (args == null ? "" : ":" + args[0]));
					// int methods answer 0 and all others null; any other primitive return type
					// would make the proxy throw.
					return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
				}));
	}

	/** The colour at (x, y) of the GameCanvas off-screen buffer, where the game draws. */
	int bufferPixel(int x, int y) throws Exception {
		// The GameCanvas under stubs keeps this field package-private for the tests.
		Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
		f.setAccessible(true);
		int[] rgb = new int[1];
		((Image) f.get(canvas)).getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is dropped, so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	/** The records of the "BestScore" store, read through the game's SaveStore. */
	Vector bestScoreRecords() {
		// Opened and closed on each call, so every read sees whatever the game has saved by then.
		SaveStore store = new SaveStore();
		store.open("BestScore");
		Vector records = store.readRecords();
		store.close();
		return records;
	}
}

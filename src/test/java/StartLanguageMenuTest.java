/*
 * Walks a fresh start by keys: the language list wraps at both ends, and DOWN then Fire picks
 * German and shows the splash. On the menu the selection wraps between Play and Exit, and '8',
 * '5', '#' and '2' move, confirm and go back. Taps on rows open High Score and Options, and the
 * Exit row ends the MIDlet and its game thread.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartLanguageMenuTest {

	@Test
	public void startChooseLanguageByKeysNavigateTheMenuAndExit() throws Exception {
		Game g = new Game();
		g.waitForState(Game.LANGUAGE_SCREEN);
		assertEquals(6, g.intField("langCount"));

		g.key(Game.UP);
		assertEquals("UP wraps to the last language", 5, g.intField("selectedLanguage"));
		g.key(Game.DOWN);
		assertEquals("DOWN wraps to the first", 0, g.intField("selectedLanguage"));
		g.key(Game.DOWN);
		g.key(Game.FIRE);
		String[] texts = (String[]) g.field("texts");
		assertEquals("Spielen", texts[0]);
		assertEquals("Optionen", texts[3]);
		assertEquals(Game.SPLASH_SCREEN, g.state());
		// The splash passes through state 10 before the menu appears.
		g.waitForState(10);
		g.waitForMenu();

		g.key(Game.UP);
		assertEquals("UP wraps to Exit", 5, g.intField("menuSelection"));
		g.key(Game.DOWN);
		assertEquals("DOWN wraps to Play", 1, g.intField("menuSelection"));
		g.key(56);
		g.key(53);
		assertEquals(Game.HELP_SCREEN, g.state());
		g.key(35);
		assertEquals(Game.MENU_SCREEN, g.state());
		g.key(50);
		assertEquals(1, g.intField("menuSelection"));

		int menuTop = g.intField("menuTop");
		// Rows are 27 pixels tall from menuTop, with row 0 as Play, so row i's middle is at
		// menuTop + i × 27 + 13. Row 2 is High Score.
		g.tap(120, menuTop + 2 * 27 + 13);
		assertEquals(Game.HIGH_SCORE, g.state());
		// Fire goes back from High Score to the menu.
		g.key(Game.FIRE);
		g.tap(120, menuTop + 3 * 27 + 13);
		assertEquals(Game.OPTION_SCREEN, g.state());

		g.key(35);
		g.tap(120, menuTop + 4 * 27 + 13);
		g.waitFor("Exit", () -> !g.flag("running"));
		Game.waitFor("the host's launcher back", () -> !(MIDletBridge.getCurrentMIDlet() instanceof EMidlet));
		// Passes once no thread is still running MazeCanvas.run, which shows the game loop
		// returned after Exit.
		Game.waitFor("the game thread ended", () -> {
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
				for (StackTraceElement frame : stack) {
					if (frame.getClassName().equals("MazeCanvas") && frame.getMethodName().equals("run")) {
						return false;
					}
				}
			}
			return true;
		});
	}
}

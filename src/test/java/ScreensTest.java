/*
 * Opens Help with '8' then '5' and scrolls its text one line for each DOWN, UP or '8' key and for
 * each tap at the bottom or top centre. It goes back through the back button, then opens High
 * Score and leaves it with '#'.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScreensTest {

	@Test
	public void helpAndHighScoreScrollAndGoBack() throws Exception {
		Game g = Game.atMenu();
		// '8' moves the selection from Play to Help, and '5' confirms it.
		g.key(56);
		g.key(53);
		assertEquals(Game.HELP_SCREEN, g.state());
		g.waitFor("the help text laid out", () -> g.intField("visibleLines") > 0);
		assertTrue("the help text scrolls", g.intField("lineCount") > g.intField("visibleLines"));
		g.key(Game.DOWN);
		assertEquals(1, g.intField("scrollOffset"));
		g.key(Game.UP);
		assertEquals(0, g.intField("scrollOffset"));
		g.tap(120, 300);
		assertEquals("a tap at the bottom centre scrolls down", 1, g.intField("scrollOffset"));
		g.key(56);
		assertEquals(2, g.intField("scrollOffset"));
		g.tap(120, 20);
		assertEquals("a tap at the top centre scrolls up", 1, g.intField("scrollOffset"));
		g.tap(225, 310);
		assertEquals("the back button", Game.MENU_SCREEN, g.state());

		// The selection is still on Help, so '8' moves it to High Score.
		g.key(56);
		g.key(Game.FIRE);
		assertEquals(Game.HIGH_SCORE, g.state());
		// The offset is reset on entry even though Help left it at 1.
		assertEquals("High score opens at its top", 0, g.intField("scrollOffset"));
		g.key(35);
		assertEquals(Game.MENU_SCREEN, g.state());
	}
}

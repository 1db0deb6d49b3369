/*
 * Picks the controls by taps on the control-select screen: the lower half gives swipes and the
 * upper half gives the on-screen arrows. Each choice is checked by moving the player through an
 * emptied maze, starting at row 1, column 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ControlsTest {

	@Test
	public void tapsChooseArrowsOrSwipesAndTheyMoveThePlayer() throws Exception {
		Game g = Game.atMenu();
		int playRow = g.intField("menuTop") + 13;
		g.tap(120, playRow);
		assertEquals(Game.CONTROL_SELECT_SCREEN, g.state());
		g.tap(120, 250);
		assertEquals(Game.GAME_SCREEN, g.state());
		assertTrue("the lower half picks swipes", g.flag("swipeControls"));
		g.clearEnemies();
		// A 90-pixel swipe to the left moves the player from column 1 to column 0; the upward
		// swipe then takes it to row 0.
		g.swipe(150, 160, 60, 160);
		assertEquals(0, g.intField("playerCol"));
		g.swipe(100, 200, 100, 100);
		assertEquals(0, g.intField("playerRow"));

		g.key(35);
		g.tap(120, playRow);
		g.tap(120, 100);
		assertFalse("the upper half picks the arrows", g.flag("swipeControls"));
		g.clearEnemies();
		// The taps at x 15, 45, 75 and y 245, 275, 305 hit a cross of arrows in the lower-left
		// corner.
		g.tap(45, 245);
		assertEquals("up arrow", 0, g.intField("playerRow"));
		g.tap(75, 275);
		assertEquals("right arrow", 2, g.intField("playerCol"));
		g.tap(45, 305);
		assertEquals("down arrow", 1, g.intField("playerRow"));
		g.tap(15, 275);
		assertEquals("left arrow", 1, g.intField("playerCol"));
	}
}

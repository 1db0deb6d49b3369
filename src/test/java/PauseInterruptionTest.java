/*
 * Pauses with '*' and with the top-right pause button, and returns to the menu with the
 * bottom-right back button. It also drives the host's pauseApp: on the menu this stops the music,
 * and in a game it raises the pause overlay and saves the best score. On the overlay, '*' or a
 * bottom-left tap resumes and '#' stops the game loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseInterruptionTest {

	@Test
	public void pauseBackToMenuAndInterruptionWithResumeAndExit() throws Exception {
		Game g = Game.atMenu();
		g.play();
		g.clearEnemies();
		Sprite pauseButton = (Sprite) g.field("pauseButton");

		g.key(42);
		assertTrue(g.flag("paused"));
		g.waitFor("the Paused box", () -> g.bufferPixel(26, 66) == 0x2e83);
		// The pause button sprite shows frame 1 while paused and frame 0 while running.
		assertEquals(1, pauseButton.getFrame());
		g.key(42);
		assertFalse(g.flag("paused"));
		g.tap(225, 10);
		assertTrue("the pause button pauses", g.flag("paused"));
		g.tap(225, 10);
		assertFalse(g.flag("paused"));
		assertEquals(0, pauseButton.getFrame());

		g.tap(225, 310);
		assertEquals("the back button returns to the menu", Game.MENU_SCREEN, g.state());
		// Going back saves the best score, 0 here since nothing was eaten.
		assertEquals(Arrays.asList("0"), g.bestScoreRecords());
		g.waitFor("menu music", () -> g.field("menuPlayer") != null && g.intField("menuMusicStarted") == 1);
		// Calls pauseApp through the emulator's MIDlet access, as the host does on an
		// interruption.
		MIDletBridge.getMIDletAccess(g.midlet).pauseApp();
		assertNull("an interruption stops the menu music", g.field("menuPlayer"));
		assertEquals(Game.MENU_SCREEN, g.state());

		g.play();
		g.clearEnemies();
		// A best of 7 set by hand shows that the interruption writes the value held in memory.
		g.setField("bestScore", Integer.valueOf(7));
		MIDletBridge.getMIDletAccess(g.midlet).pauseApp();
		assertTrue(g.flag("paused") && g.flag("pauseOverlay"));
		assertEquals("saved on interruption", Arrays.asList("7"), g.bestScoreRecords());
		g.waitFor("the overlay", () -> g.bufferPixel(26, 66) == 0x2e83);
		g.key(42);
		assertFalse(g.flag("paused") || g.flag("pauseOverlay"));
		MIDletBridge.getMIDletAccess(g.midlet).pauseApp();
		g.tap(10, 315);
		assertFalse("a bottom-left tap resumes", g.flag("paused") || g.flag("pauseOverlay"));

		MIDletBridge.getMIDletAccess(g.midlet).pauseApp();
		g.key(35);
		assertFalse("'#' on the overlay exits", g.flag("running"));
	}
}

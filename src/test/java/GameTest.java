/*
 * Plays one round from start to end: the player steps to the fruit and eats it, an enemy wave is
 * let back in to end the game, and Fire starts a new round. Recording proxies replace the eat and
 * die Players, so each sound is checked by its start call. The Game Over box is found by the
 * colour of one buffer pixel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;

import org.junit.Test;

public class GameTest {

	@Test
	public void eatTheFruitThenDieSaveTheBestScoreAndRestartByFire() throws Exception {
		Game g = Game.atMenu();
		assertNotNull("the die sound has a player", g.field("dieMusicPlayer"));
		g.play();
		assertFalse("Fire keeps the on-screen buttons", g.flag("swipeControls"));
		g.clearEnemies();
		List<String> eatCalls = new Vector<String>();
		g.setField("eatMusicPlayer", Game.recorder(Player.class, eatCalls));

		Sprite fruit = (Sprite) g.field("fruit");
		TiledLayer maze = (TiledLayer) g.field("maze");
		int fruitX = fruit.getX(), fruitY = fruit.getY();
		// Turns the fruit's pixel position into a maze cell, then steps once on each axis from the
		// player's cell (1, 1) toward it.
		int row = (fruitY - maze.getY()) / maze.getCellHeight();
		int col = (fruitX - maze.getX()) / maze.getCellWidth();
		if (row != 1) {
			g.key(row < 1 ? Game.UP : Game.DOWN);
		}
		if (col != 1) {
			g.key(col < 1 ? Game.LEFT : Game.RIGHT);
		}
		g.waitFor("the fruit eaten", () -> g.intField("score") == 1);
		g.waitFor("the eat sound", () -> eatCalls.contains("start"));
		assertTrue("the fruit moves", fruit.getX() != fruitX || fruit.getY() != fruitY);

		List<String> dieCalls = new Vector<String>();
		g.setField("dieMusicPlayer", Game.recorder(Player.class, dieCalls));
		((Sprite[]) g.field("rightEnemies"))[0].setVisible(true); // the waves come back
		g.waitFor("game over", () -> g.flag("gameOver"));
		assertTrue("the die sound plays", dieCalls.contains("start"));
		// The frame count of the player sprite shows which image it has: 3 frames after death and
		// 4 again after the restart.
		assertEquals(3, ((Sprite) g.field("player")).getFrameSequenceLength());
		// Polled, because the box shows only after the game loop next draws into the off-screen
		// buffer.
		g.waitFor("the Game Over box", () -> g.bufferPixel(26, 66) == 0x2e83);

		g.key(Game.FIRE);
		assertEquals(0, g.intField("score"));
		assertFalse(g.flag("gameOver") || g.flag("paused"));
		assertEquals(4, ((Sprite) g.field("player")).getFrameSequenceLength());
		// The save is polled for; the single record "1" shows the round's score was written as the
		// best.
		g.waitFor("the best score saved", () -> g.bestScoreRecords().equals(Arrays.asList("1")));
	}
}

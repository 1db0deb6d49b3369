import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Random;

import org.junit.Test;

public class RestartTest {

	@Test
	public void aCentreTapRestartsWithoutAFreePoint() throws Exception {
		Game g = Game.atMenu();
		// Every draw 0: the fruit starts in the top-left cell and the enemy crosses the top row
		g.setField("random", new Random() {
			public int nextInt() {
				return 0;
			}
		});
		g.play();
		g.key(Game.UP);
		g.key(Game.LEFT);
		g.waitFor("the fruit eaten", () -> g.intField("score") == 1);
		// The enemy on the top row reaches the player in the top-left cell.
		g.waitFor("game over", () -> g.flag("gameOver"));

		g.tap(120, 160);
		assertFalse(g.flag("gameOver"));
		// 300 ms of play; a fruit placed under the restarted player would be eaten and score 1.
		Thread.sleep(300);
		assertEquals("the fruit must not wait on the centre", 0, g.intField("score"));
	}
}

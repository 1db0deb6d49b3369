/*
 * Checks that a best score already in the "BestScore" record store is read when a MazeCanvas is
 * built. Leaving a game with a lower score must keep 42 as the only stored record.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class BestScoreTest {

	@Test
	public void theStoredBestIsLoadedAtStartAndNeverGoesDown() throws Exception {
		Game g = Game.atMenu();
		SaveStore store = new SaveStore();
		store.open("BestScore");
		store.recordStore.addRecord("42".getBytes(), 0, 2);
		store.close();

		// What EMidlet.startApp does on a start
		Game started = new Game(g.midlet, new MazeCanvas((EMidlet) g.midlet));
		assertEquals(42, started.intField("bestScore"));

		g.play();
		// '#' (key code 35) leaves the game for the menu.
		g.key(35);
		assertEquals("a lower best in memory is raised", 42, g.intField("bestScore"));
		assertEquals(Arrays.asList("42"), g.bestScoreRecords());
	}
}

/*
 * Makes German look missing by setting the language index table and count by hand. It then checks
 * that the menu draws only the five present names, that the keys wrap within those five, and that
 * picking Portuguese loads its texts and shows the splash.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MissingLanguageTest {

	@Test
	public void withoutGermanTheRowsKeysAndTapsReachOnlyThePresentLanguages() throws Exception {
		Game g = new Game();
		g.waitForState(Game.LANGUAGE_SCREEN);
		// What loadLanguages finds when lang.de is missing
		g.setField("langIndexes", new int[] { 0, 2, 3, 4, 5, -1 });
		g.setField("langCount", Integer.valueOf(5));

		List<String> labels = new Vector<String>();
		// The draw method is called directly with a Graphics that only records drawString texts,
		// so the drawn labels can be compared without a screen.
		Method draw = MazeCanvas.class.getDeclaredMethod("drawLanguageMenu", Graphics.class);
		draw.setAccessible(true);
		draw.invoke(g.canvas, new Graphics() { // keeps the texts, draws nothing
			public void setColor(int rgb) {
			}

			public void setFont(Font font) {
			}

			public void fillRect(int x, int y, int width, int height) {
			}

			public void drawImage(Image image, int x, int y, int anchor) {
			}

			public void drawString(String text, int x, int y, int anchor) {
				labels.add(text);
			}
		});
		assertEquals(Arrays.asList("SELECT LANGUAGE", "English", "Espa\u00f1ol", "Italiano",
				"Fran\u00e7ais", "Portugu\u00eas"), labels);

		g.key(Game.UP);
		assertEquals("UP wraps to the last present language", 4, g.intField("selectedLanguage"));
		g.key(Game.DOWN);
		assertEquals("DOWN wraps to the first", 0, g.intField("selectedLanguage"));
		// Back on Portuguese, the last row. The tap below the rows hits no row, yet the
		// highlighted language is still confirmed, as the Portuguese texts and the splash screen
		// show.
		g.key(Game.UP);
		g.tap(120, g.intField("menuTop") + 5 * 27 + 13); // below the five rows: no row
		assertEquals("Jogar", ((String[]) g.field("texts"))[0]);
		assertEquals(Game.SPLASH_SCREEN, g.state());
	}
}

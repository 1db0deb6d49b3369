/*
 * Opens Options from menu entry 4 and swaps in recorders for the three VolumeControls. LEFT, '4'
 * and a left-edge tap lower volumeLevel by one, and RIGHT, '6' and a right-edge tap raise it. Each
 * change sets all three controls to level × 20, and level 0 turns the sound off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

public class OptionsTest {

	@Test
	public void optionsStepTheVolumeDownToSilenceAndBackUp() throws Exception {
		Game g = Game.atMenu();
		g.setField("menuSelection", Integer.valueOf(4));
		g.key(Game.FIRE);
		assertEquals(Game.OPTION_SCREEN, g.state());
		List<String> calls = new ArrayList<String>();
		for (String volume : new String[] { "menuVolume", "dieVolume", "eatVolume" }) {
			g.setField(volume, Game.recorder(VolumeControl.class, calls));
		}
		for (int i = 0; i < 4; i++) {
			g.key(Game.LEFT);
		}
		// The four LEFTs made 12 setLevel calls, so this fifth step brings the level from 5 to 0.
		// A second '4' at 0 adds no calls.
		g.key(52);
		assertEquals(0, g.intField("volumeLevel"));
		assertFalse("volume 0 turns the sound off", g.flag("soundOn"));
		assertEquals(Arrays.asList("setLevel:0", "setLevel:0", "setLevel:0"), calls.subList(12, 15));
		g.key(52);
		assertEquals(15, calls.size());

		calls.clear();
		g.tap(230, 160);
		assertEquals(1, g.intField("volumeLevel"));
		assertTrue("a raise turns the sound on", g.flag("soundOn"));
		assertEquals(Arrays.asList("setLevel:20", "setLevel:20", "setLevel:20"), calls);
		g.key(Game.RIGHT);
		g.key(54);
		g.tap(10, 160);
		assertEquals(2, g.intField("volumeLevel"));
		// '#' leaves Options for the menu.
		g.key(35);
		assertEquals(Game.MENU_SCREEN, g.state());
	}
}

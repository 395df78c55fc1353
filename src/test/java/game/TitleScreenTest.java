/*
 * Checks the title screen: mode 1 on menu 0, with four tanks whose shots change the ground within
 * 30 frames while their health stays at 100. It also checks that the help item opens menu 24 and
 * SOFT_RIGHT returns. surface() reads the ground height of every pixel column, and OptionsTest
 * uses it too.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import tinbrain.Menu;
import tinbrain.Phone;

public class TitleScreenTest {
	@Before
	public void start() throws Exception {
		Phone.start();
	}

	static int[] surface(Game game) {
		int[] heights = new int[game.gamefield_dirtField.mPixelWidth];
		for (int c = 0; c < heights.length; c++) {
			heights[c] = game.gamefield_dirtField.getGroundLevelForColumn(c);
		}
		return heights;
	}

	@Test
	public void theTitleTanksFireAndTheFieldChanges() {
		Game game = Phone.game();
		assertEquals(1, Menu.getMode());
		assertEquals(0, Menu.getCurrentMenu());
		assertTrue(game.gamestate_atTitleScreen);
		assertEquals(4, Game.count(game.gamefield_tanks));
		int[] before = surface(game);
		Phone.frames(30);
		assertFalse(java.util.Arrays.equals(before, surface(game)));
		// the title tanks take no damage
		for (int i = 0; i < 4; i++) {
			assertEquals(100, game.gamefield_tanks[i].health);
		}
	}

	@Test
	public void helpOpensItsTextAndGoesBack() {
		Phone.choose(24);
		assertEquals(24, Menu.getCurrentMenu());
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, Menu.getCurrentMenu());
	}
}

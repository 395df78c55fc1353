/*
 * Checks that two options switched off in menu 13 stay off after Phone.restart. It also checks
 * that pausing and resuming leaves a round unchanged, while the pause menu's second item returns
 * to the title. round() joins the current player, the round number, every column's ground height,
 * and each tank's position, health and angle into one string, so any change in play shows up as a
 * different string.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import tinbrain.Menu;
import tinbrain.Phone;

public class OptionsTest {
	@Before
	public void start() throws Exception {
		Phone.start();
	}

	@Test
	public void optionsOffSurviveARestart() throws Exception {
		Phone.choose(23);
		assertEquals(13, Menu.getCurrentMenu());
		// FIRE on each of the first two rows sets both options to 0, and SOFT_RIGHT then goes back
		// to menu 0.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, Menu.getCurrentMenu());
		// The options are read only after the restart, so they must have been kept through it.
		Phone.restart();
		assertEquals(0, Menu.getOption(0));
		assertEquals(0, Menu.getOption(1));
	}

	static String round(Game game) {
		String s = game.gamestate_currentPlayerIndex + " " + game.gamestate_round + java.util.Arrays.toString(TitleScreenTest.surface(game));
		for (int i = 0; i < Game.count(game.gamefield_tanks); i++) {
			Tank t = game.gamefield_tanks[i];
			s += " " + t.x + "," + t.y + "," + t.health + "," + t.angle;
		}
		return s;
	}

	@Test
	public void pauseContinuesOrLeavesForTheTitle() {
		Game game = Phone.game();
		Phone.startRound(1, 1);
		Phone.frames(30);
		String before = round(game);
		// pause, select "main menu", but resume by the soft key
		Phone.press(Phone.SOFT_LEFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, Menu.getMode());
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(9, Menu.getCurrentMenu());
		// Reopening the pause menu puts the selection back on the item with caption 46, so FIRE
		// resumes the round.
		assertEquals(46, Menu.getMenuItemCaption(9, Menu.getSelection()));
		Phone.press(Phone.FIRE);
		assertEquals(2, Menu.getMode());
		// Nothing moved during the pause: the string matches the one taken before.
		assertEquals(before, round(game));
		assertFalse(game.gamestate_atTitleScreen);
		Phone.press(Phone.SOFT_LEFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(1, Menu.getMode());
		assertEquals(0, Menu.getCurrentMenu());
		assertTrue(game.gamestate_atTitleScreen);
		// The title screen again has four tanks.
		assertEquals(4, Game.count(game.gamefield_tanks));
	}
}

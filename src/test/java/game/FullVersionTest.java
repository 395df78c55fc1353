/*
 * Tests the paid game across whole rounds: each test starts the phone with payment set, starts a
 * round with Phone.startRound and then drives it only through key presses, menu choices and
 * frames. endRound kills players and runs frames until the round leaves menu mode 2. The tests
 * then read the score text RM.t(15), the ints of record store 2 and game condition 7, which
 * offered() reads as whether continue is on offer. Phone.restart stands for a new program run,
 * after which setPaid is called again where the full version is needed.
 */
package game;

import static game.TitleScreenTest.surface;
import static tinbrain.Phone.choose;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import tinbrain.Menu;
import tinbrain.Phone;
import tinbrain.RM;

public class FullVersionTest {
	Game	game;

	@Before
	public void start() throws Exception {
		Phone.start();
		Phone.setPaid(true);
		game = Phone.game();
	}

	/**
	 * Condition 7 with argument 0 must be exactly 1; the last test sees -1 from it in the demo, so
	 * anything but 1 counts as not offered.
	 */
	boolean offered() {
		return game.evaluateCondition(7, 0) == 1;
	}

	// pause menu, then its main menu item
	static void quit() {
		Phone.press(Phone.SOFT_LEFT);
		choose(31);
		assertEquals(0, Menu.getCurrentMenu());
	}

	/**
	 * Each dead player takes 1000 damage credited to the killer; at most 3000 frames run while the
	 * mode is 2, so a round that never ends fails the menu check instead of hanging.
	 */
	void endRound(int killer, int... dead) {
		for (int i : dead) {
			game.gamestate_players[i].applyDamage(1000, game.gamestate_players[killer]);
		}
		for (int i = 0; i < 3000 && Menu.getMode() == 2; i++) {
			Phone.frames(1);
		}
		assertEquals(16, Menu.getCurrentMenu());
	}

	/**
	 * Joins the round settings and, per tank, its scores and each nonzero ammo count of weapons 0
	 * to 46 into one string, so a whole game state compares with one equals.
	 */
	String state() {
		String s = game.gamestate_humans + " " + game.gamestate_cpus + " " + game.gamestate_rounds + " " + game.gamestate_round + " "
			+ game.gamestate_difficulty;
		for (int i = 0; i < Game.count(game.gamestate_players); i++) {
			Tank t = game.gamestate_players[i];
			s += "|" + t.name + " " + t.controller + " " + t.cash + " " + t.wins + " " + t.kills + " " + t.deaths;
			for (int w = 0; w < 47; w++) {
				s += t.getWeaponAmmo(w) != 0 ? " " + w + "x" + t.getWeaponAmmo(w) : "";
			}
		}
		return s;
	}

	@Test
	public void theRoundEndPaysSavesAndShowsTheScoreBoard() {
		Phone.startRound(2, 2);
		Tank[] p = game.gamestate_players;
		p[3].wins = 2;
		int[] cash = { p[0].cash, p[1].cash, p[2].cash, p[3].cash };
		endRound(0, 1, 2, 3);
		assertEquals(1, p[0].wins);
		assertEquals(3, p[0].kills);
		// rule 9 + 1 x rule 10, capped; the killer also got 3 x (100 damage + kill bonus)
		int pay = Math.min(game.getRuleValueInt(9) + game.getRuleValueInt(10), game.getRuleValueInt(11));
		for (int i = 0; i < 4; i++) {
			assertEquals(cash[i] + pay + (i > 0 ? 0 : 3 * (100 * game.getRuleValueInt(13) + game.getRuleValueInt(12))), p[i].cash);
		}
		String text = "";
		// Player 3 comes first with its 2 preset wins, then player 0 with 1; players 1 and 2, with
		// none, follow in index order.
		for (int i : new int[] { 3, 0, 1, 2 }) {
			text += p[i].name + "\nWins: " + p[i].wins + "\nKills: " + p[i].kills + "\nDeaths: " + p[i].deaths + "\n\n";
		}
		assertEquals(text + "Round 1 of 5", RM.t(15));
		// RM.getRMSInts first returns the array held in memory for store 2, so this checks what
		// the game set there, not bytes reread from the record store.
		int[] saved = RM.getRMSInts(2);
		assertEquals(1, saved[3]);
		assertEquals(1, saved[4]);
		assertTrue(offered());
	}

	@Test
	public void theNextRoundGoesToTheShopAndTheLastToTheWinner() {
		Phone.startRound(1, 2);
		Tank[] p = game.gamestate_players;
		// Two rounds make the second endRound the last one, which leads to "Round 2 of 2" and the
		// winner screen.
		game.gamestate_rounds = 2;
		endRound(0, 1, 2);
		int[] field = surface(game);
		Phone.press(Phone.FIRE);
		assertEquals(18, Menu.getCurrentMenu());
		assertEquals(1, game.gamestate_round);
		assertEquals(100, p[0].health);
		assertFalse(Arrays.equals(field, surface(game)));
		assertTrue(offered());
		while (Menu.getMode() != 2) {
			Phone.press(Phone.SOFT_RIGHT);
		}
		// Three wins put player 2 ahead of player 0, who reaches only 2 by winning this round as
		// well.
		p[2].wins = 3;
		endRound(0, 1, 2);
		assertTrue(RM.t(15).endsWith("Round 2 of 2"));
		String winner = p[2].name;
		Phone.press(Phone.FIRE);
		assertEquals(17, Menu.getCurrentMenu());
		assertEquals(winner + " wins the game!", RM.t(18));
		assertTrue(game.gamestate_atTitleScreen);
		assertFalse(offered());
		Phone.press(Phone.FIRE);
		assertEquals(0, Menu.getCurrentMenu());
	}

	@Test
	public void aSavedGameComesBackInANewProgram() throws Exception {
		Phone.startRound(2, 1);
		Tank[] p = game.gamestate_players;
		for (int i = 0; i < 3; i++) {
			p[i].cash = 100 + i;
			p[i].wins = 3 + i;
			p[i].kills = 5 + i;
			p[i].deaths = 7 + i;
			p[i].setWeapon(3 + i, 2 + i);
		}
		game.gamestate_difficulty = 3;
		endRound(0, 1, 2);
		Phone.press(Phone.FIRE);
		while (Menu.getMode() != 2) {
			Phone.press(Phone.SOFT_RIGHT);
		}
		String before = state();
		Phone.restart();
		Phone.setPaid(true);
		game = Phone.game();
		assertTrue(offered());
		choose(21);
		assertEquals(2, Menu.getMode());
		assertEquals(before, state());
	}

	@Test
	public void continueGoesBackIntoTheRoundOrIntoTheShop() throws Exception {
		Phone.startRound(1, 1);
		int[] field = surface(game);
		quit();
		assertTrue(game.gamestate_atTitleScreen);
		choose(21);
		assertEquals(2, Menu.getMode());
		assertArrayEquals(field, surface(game));
		endRound(0, 1);
		Phone.restart();
		Phone.setPaid(true);
		game = Phone.game();
		choose(21);
		assertEquals(18, Menu.getCurrentMenu());
		assertEquals(1, game.gamestate_round);
	}

	@Test
	public void resetClearsTheSaveAndTheTutorialShowsAgain() {
		Phone.startRound(1, 1);
		quit();
		assertTrue(offered());
		choose(23);
		choose(29);
		assertFalse(offered());
		Phone.press(Phone.SOFT_RIGHT);
		choose(22);
		assertEquals(15, Menu.getCurrentMenu());
		choose(37);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(21, Menu.getCurrentMenu());
	}

	@Test
	public void newGameAsksBeforeOverwritingAndTheDemoOffersNoContinue() throws Exception {
		Phone.startRound(1, 1);
		quit();
		choose(22);
		assertEquals(20, Menu.getCurrentMenu());
		choose(44);
		assertEquals(15, Menu.getCurrentMenu());
		Phone.restart();
		game = Phone.game();
		// The save from the paid run survives the restart, yet without setPaid condition 7 gives
		// -1, so continue is not offered.
		assertTrue(RM.getRMSInts(2).length > 8);
		assertEquals(-1, game.evaluateCondition(7, 0));
	}
}

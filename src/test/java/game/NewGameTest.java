/*
 * Drives the new-game flow by simulated key presses and checks the settings it produces, the shop
 * that follows and the first round. Each test starts a fresh phone. newGame sets the settings from
 * a string of direction keys and ends with the shop open. The tests then read Game and Tank fields
 * and the menu state to see what the keys did. Prices come from column 2 of RM table 82, and both
 * the CPU purchase check and the human buy and sell checks rely on them.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import tinbrain.Menu;
import tinbrain.Phone;
import tinbrain.RM;

public class NewGameTest {
	/**
	 * Read from Phone.game() after each start, so the fields checked belong to the current
	 * session.
	 */
	Game game;

	@Before
	public void start() throws Exception {
		Phone.start();
		game = Phone.game();
	}

	// "new game" action, keys in the settings from the first item, then start: the shop opens
	static void newGame(String keys) {
		Menu.performMenuAction(29, Menu.getCurrentMenu());
		// After action 29, selection 0 makes the key string act from the first settings row.
		Menu.setSelection(0);
		for (char c : keys.toCharArray()) {
			// Each letter maps by its index in "udlr" to UP, DOWN, LEFT or RIGHT. Any other letter
			// gives index -1 and an ArrayIndexOutOfBoundsException.
			Phone.press(new int[] { Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT }["udlr".indexOf(c)]);
		}
		// Moves down until row 4 is reached, so FIRE lands on that row whatever row the keys left
		// selected. If the selection is already 4 or more, nothing is pressed.
		while (Menu.getSelection() < 4) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		// The calling test fails here if the settings did not lead to the shop, menu 18.
		assertEquals(18, Menu.getCurrentMenu());
	}

	static int price(int weapon) {
		// A value of 0 or less marks a weapon the shop does not list, as theShopBuysSellsAndHelps
		// checks.
		return RM.getValue(82, weapon, 2);
	}

	@Test
	public void settingsKeepTheirLimits() {
		String[] keys = { "l", "rrrr", "rrrrdr", "dlll", "dlllul", "ddllllrrrrrr", "ddrrrrl", "ddrrrrrdrrrr", "ddlllllldll" };
		// Each row holds humans, CPUs, rounds and difficulty. The rows show humans plus CPUs kept
		// between 2 and 4 ("rrrr" ends at 4 and 0, "dlllul" at 1 and 1), rounds between 1 and
		// 1000000, and difficulty between 0 and 3.
		int[][] want = { { 1, 3, 5, 1 }, { 4, 0, 5, 1 }, { 3, 1, 5, 1 }, { 2, 0, 5, 1 }, { 1, 1, 5, 1 }, { 1, 3, 15, 1 }, { 1, 3, 20, 1 },
				{ 1, 3, 1000000, 3 }, { 1, 3, 1, 0 } };
		for (int i = 0; i < keys.length; i++) {
			// Every pass after the first calls action 29 from the shop the previous pass left
			// open. The assertion message names the key string that failed.
			newGame(keys[i]);
			assertArrayEquals(keys[i], want[i], new int[] { game.gamestate_humans, game.gamestate_cpus, game.gamestate_rounds, game.gamestate_difficulty });
		}
	}

	@Test
	public void theShopBuysSellsAndHelps() {
		newGame("r");
		Tank[] p = game.gamestate_players;
		// Rule 9 is the cash each player starts with, as the checks below show. Rules 16 and 17
		// bound the weapon indexes that the loops scan.
		int cash = game.getRuleValueInt(9), lo = game.getRuleValueInt(16), hi = game.getRuleValueInt(17);
		// Starting at cash means that, if no weapon is cheaper, the CPU check compares against the
		// cash itself.
		int priced = 0, cheapest = cash;
		for (int w = lo; w <= hi; w++) {
			if (price(w) > 0) {
				priced++;
				cheapest = Math.min(cheapest, price(w));
			}
		}
		// the CPUs spent their cash on priced weapons
		for (int i = 2; i < 4; i++) {
			int spent = 0;
			for (int w = lo; w <= hi; w++) {
				// Ammo of unpriced weapons adds nothing, so only priced weapons count as spending.
				spent += price(w) > 0 ? price(w) * p[i].getWeaponAmmo(w) : 0;
			}
			// With "r" there are two humans, so players 2 and 3 are the CPUs. Their remaining cash
			// plus their spending must equal the starting cash, and what is left must be too
			// little for any priced weapon.
			assertEquals(cash, p[i].cash + spent);
			assertTrue(p[i].cash < cheapest);
		}
		// the list: every priced weapon, cheapest first
		int count = Menu.getMenuItemCount(18);
		int[] w = new int[count];
		// Each priced weapon appears exactly once in the list.
		assertEquals(priced, count);
		for (int i = 0; i < count; i++) {
			// Finds each item's weapon by scanning from lo for the row whose column 0 equals the
			// item's caption.
			for (w[i] = lo; RM.getValue(82, w[i], 0) != Menu.getMenuItemCaption(18, i); w[i]++) {
			}
			// Prices may not fall down the list, but equal prices may come in either order.
			assertTrue(price(w[i]) > 0 && (i == 0 || price(w[i]) >= price(w[i - 1])));
		}
		Phone.press(Phone.RIGHT);
		// RIGHT buys one of the selected first item.
		assertEquals(cash - price(w[0]), p[0].cash);
		assertEquals(1, p[0].getWeaponAmmo(w[0]));
		Phone.press(Phone.LEFT);
		// Selling gives back three quarters of the price, using integer division. For example, a
		// price of 10 returns 7.
		assertEquals(cash - price(w[0]) + price(w[0]) * 3 / 4, p[0].cash);
		assertEquals(0, p[0].getWeaponAmmo(w[0]));
		int left = p[0].cash;
		// A second sell with no ammo held pays nothing. The cursor then moves to the dearest item,
		// which costs more than the cash left, so RIGHT buys nothing.
		Phone.press(Phone.LEFT);
		Phone.repeat(Phone.DOWN, count - 1);
		assertTrue(price(w[count - 1]) > left);
		Phone.press(Phone.RIGHT);
		assertEquals(left, p[0].cash);
		assertEquals(0, p[0].getWeaponAmmo(w[count - 1]));
		// help for the selected weapon, and back
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(19, Menu.getCurrentMenu());
		int help = RM.getValue(82, w[count - 1], 12);
		// Column 12 holds the weapon's help caption. When it is -1, the help screen shows caption
		// 337 instead.
		assertEquals(help == -1 ? 337 : help, Menu.getMenuItemCaption(19, 0));
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(18, Menu.getCurrentMenu());
		// done: the second human shops, from the first weapon on
		Phone.press(Phone.SOFT_RIGHT);
		// The second human's cursor starts at the first item again, so RIGHT charges his own cash
		// and leaves player 0's as it was.
		Phone.press(Phone.RIGHT);
		assertEquals(cash - price(w[0]), p[1].cash);
		assertEquals(left, p[0].cash);
		Phone.press(Phone.SOFT_RIGHT);
		// Once both humans are done, the flow moves to menu 21.
		assertEquals(21, Menu.getCurrentMenu());
	}

	@Test
	public void theTutorialShowsOnceAndTheRoundStarts() {
		newGame("");
		// From the shop, SOFT_RIGHT leads to menu 21 and FIRE starts the round in mode 2. All four
		// players are then on the field at rule 1 health, with player 0 moving first under
		// controller 0.
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(21, Menu.getCurrentMenu());
		Phone.press(Phone.FIRE);
		assertEquals(2, Menu.getMode());
		assertEquals(4, Game.count(game.gamefield_tanks));
		for (int i = 0; i < 4; i++) {
			Tank t = game.gamestate_players[i];
			assertTrue(java.util.Arrays.asList(game.gamefield_tanks).contains(t));
			assertEquals(game.getRuleValueInt(1), t.health);
		}
		assertSame(game.gamestate_players[0], game.gamestate_currentPlayer());
		assertEquals(0, game.gamestate_currentPlayer().controller);
		// pause, main menu, and a second game goes straight into the round
		Phone.press(Phone.SOFT_LEFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		newGame("");
		// The second time, SOFT_RIGHT from the shop goes straight into mode 2 with no stop on menu
		// 21.
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, Menu.getMode());
	}
}

/*
 * Taps and drags at the screen points of registered hotspots and checks what the menus and the
 * round do with them. Play.find scans the screen for a point whose hotspot of the given kind has
 * the given id, so the frame in start() must register hotspots first. Phone.touch phases 1, 2 and
 * 3 are used in the order press, drag, release.
 */
package game;

import static game.Play.find;
import static game.Play.tap;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import tinbrain.Menu;
import tinbrain.Phone;
import tinbrain.RM;

public class TouchTest {
	/**
	 * Single-bit kind flags passed to Menu.pickHotspots.
	 */
	static final int	ITEM	= 0x20000000, GAME = 0x10000000, VKEY = 0x4000000;
	Game				game;

	@Before
	public void start() throws Exception {
		Phone.start();
		game = Phone.game();
		Phone.frames(1);
	}

	@Test
	public void aTapActivatesAMainMenuItemButOnlySelectsASettingsRow() {
		// Item 24 opens menu 24 and item 22 opens menu 15. On menu 15, a tap on row 4 only moves
		// the selection there.
		tap(ITEM, Menu.findMenuItem(0, 24));
		assertEquals(24, Menu.getCurrentMenu());
		Phone.press(Phone.SOFT_RIGHT);
		tap(ITEM, Menu.findMenuItem(0, 22));
		assertEquals(15, Menu.getCurrentMenu());
		tap(ITEM, 4);
		assertEquals(15, Menu.getCurrentMenu());
		assertEquals(4, Menu.getSelection());
	}

	@Test
	public void arrowsSoftKeysAndTheShopListAnswerTouch() {
		tap(ITEM, Menu.findMenuItem(0, 22));
		// humans 1 -> 2 -> 3 (CPUs 3 -> 2 -> 1), then 3 -> 2
		tap(GAME, 28);
		tap(GAME, 28);
		tap(GAME, 27);
		// Selects row 4, and FIRE then leads to the shop.
		tap(ITEM, 4);
		Phone.press(Phone.FIRE);
		assertEquals(2, game.gamestate_humans);
		assertEquals(1, game.gamestate_cpus);
		assertEquals(18, Menu.getCurrentMenu());
		Tank t = game.gamestate_players[0];
		int cash = t.cash, w = 0;
		// Finds the selected item's weapon by matching its caption against column 0 of table 82.
		while (RM.getValue(82, w, 0) != Menu.getMenuItemCaption(18, Menu.getSelection())) {
			w++;
		}
		tap(GAME, 28);
		// In the shop, GAME 28 buys and 27 sells, charging the column 2 price.
		assertEquals(cash - RM.getValue(82, w, 2), t.cash);
		assertEquals(1, t.getWeaponAmmo(w));
		tap(GAME, 27);
		assertEquals(0, t.getWeaponAmmo(w));
		tap(VKEY, Phone.SOFT_LEFT);
		// Virtual soft keys act on the next frame: left opens menu 19 and right returns to 18.
		Phone.frames(1);
		assertEquals(19, Menu.getCurrentMenu());
		tap(VKEY, Phone.SOFT_RIGHT);
		Phone.frames(1);
		assertEquals(18, Menu.getCurrentMenu());
		int[] p = find(ITEM, 1);
		Phone.touch(1, p[0], p[1]);
		// A drag of 60 pixels upward from item 1 scrolls the list, so a later item now sits at
		// that point while the selection stays on row 0.
		for (int y = p[1]; y > p[1] - 60; y -= 10) {
			Phone.touch(2, p[0], y);
		}
		Phone.touch(3, p[0], p[1] - 60);
		Phone.frames(1);
		assertTrue(Menu.pickHotspots(p[0], p[1], ITEM) > 1);
		assertEquals(0, Menu.getSelection());
	}

	@Test
	public void aPressOrDragInTheFieldAimsAndASoftKeyAreaActsOnRelease() {
		Phone.startRound(1, 1);
		// the game skips the touches made before its first look at them
		Phone.touch(3, 0, 0);
		Phone.frames(1);
		assertEquals(1, game.mInputMode);
		Tank t = game.gamestate_players[0];
		int x = game.logicalToScreenX(t.x), y = game.logicalToScreenY(t.y);
		Phone.touch(1, x, y - 30);
		Phone.frames(1);
		// A press 30 pixels above the tank sets the barrel straight up. A drag to 30 pixels right
		// of it turns the angle positive.
		assertEquals(0, t.barrel.angle);
		Phone.touch(2, x + 30, y);
		Phone.frames(1);
		assertTrue(t.angle > 0);
		Phone.touch(3, x + 30, y);
		int[] soft = find(VKEY, Phone.SOFT_LEFT);
		// A press that starts on the left soft key area and is released in the field still aims,
		// and opens no pause menu.
		Phone.touch(1, soft[0], soft[1]);
		Phone.touch(2, x - 30, y);
		Phone.touch(3, x - 30, y);
		Phone.frames(2);
		assertTrue(t.angle < 0);
		assertEquals(2, Menu.getMode());
		// A tap that starts and ends on the area opens menu 9.
		Phone.tap(soft[0], soft[1]);
		Phone.frames(1);
		assertEquals(9, Menu.getCurrentMenu());
	}

	@Test
	public void inScrollModeADragDoesNotAim() {
		Phone.startRound(1, 1);
		Tank t = game.gamestate_players[0];
		int x = game.logicalToScreenX(t.x), y = game.logicalToScreenY(t.y), angle = t.angle;
		// In input mode 0 a drag neither turns the barrel nor moves the view from 0. Pressing
		// again switches back, and a press left of the tank then aims left.
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, game.mInputMode);
		Phone.touch(1, x, y - 30);
		Phone.touch(2, x - 15, y - 15);
		Phone.touch(2, x - 30, y);
		Phone.touch(3, x - 30, y);
		Phone.frames(2);
		assertEquals(angle, t.angle);
		assertEquals(0, game.gamefield_dirtField.mViewX);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.touch(1, x - 30, y);
		Phone.frames(1);
		assertTrue(t.angle < 0);
	}
}

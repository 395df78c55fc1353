/*
 * Plays rounds from Play.round, which starts a fresh phone with the wind set to 0. The tests check
 * tank placement, aiming and firing by keys, the move weapon, wind ranges, deaths and kills, CPU
 * turns, the fast CPU-only mode, logic-sound waits and the end of the round. h and c are players 0
 * and 1. Tests move c with Play.place and run frames with Play.until, which reports whether its
 * condition came true within the limit. Cash checks use rule 13 as pay per point of damage and
 * rule 12 as the kill bonus.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

import tinbrain.GCanvas;
import tinbrain.Menu;
import tinbrain.Phone;

public class RoundTest {
	Game g;
	Tank h, c;

	void start(int humans, int cpus) throws Exception {
		g = Play.round(humans, cpus);
		h = g.gamestate_players[0];
		c = g.gamestate_players[1];
	}

	void aim(int degrees) {
		// Steps the human's barrel with RIGHT or LEFT until its angle plus the hull's equals
		// degrees. After 200 presses it stops wherever it is.
		for (int i = 0; i < 200 && h.angle + h.body.angle != degrees; i++) {
			Phone.press(h.angle + h.body.angle < degrees ? Phone.RIGHT : Phone.LEFT);
		}
	}

	@Test
	public void everyTankStartsOnTheGroundAndTheHumanWithTheFirstWeapon() throws Exception {
		start(2, 2);
		assertEquals(4, Game.count(g.gamefield_tanks));
		for (Tank t : g.gamefield_tanks) {
			assertEquals(Play.ground(t.x), t.y);
		}
		assertEquals(h, g.gamestate_currentPlayer());
		assertEquals(0, h.getSelectedWeaponKey());
	}

	@Test
	public void aHumanShotHurtsTheCpuAndEarnsCashPerDamage() throws Exception {
		start(1, 1);
		Phone.press(Phone.DOWN);
		assertEquals(41, h.getSelectedWeaponKey());
		Phone.press(Phone.UP);
		assertEquals(0, h.getSelectedWeaponKey());
		Phone.hold(Phone.FIRE, 4);
		Phone.frames(1);
		// After a 4-frame FIRE hold and one frame, no weapon is in flight.
		assertFalse(g.gamestate_waitingForWeapons);
		Play.place(c, h.x + 7000);
		// the barrel 5 degrees right of straight up: the shell comes down on the CPU
		aim(5);
		int cash = h.cash;
		Phone.hold(Phone.FIRE, 15);
		Phone.frames(1);
		assertTrue(g.gamestate_waitingForWeapons);
		assertTrue(Play.until(() -> !g.gamestate_waitingForWeapons, 200));
		assertTrue(c.health < 100);
		// Pay is the damage times rule 13. For example, c left at 80 health adds 20 times rule 13.
		assertEquals(cash + (100 - c.health) * g.getRuleValueInt(13), h.cash);
	}

	@Test
	public void theMoveWeaponDrivesUntilATankOrAWallIsInTheWay() throws Exception {
		start(1, 1);
		Phone.press(Phone.DOWN);
		int x = h.x;
		Phone.hold(Phone.RIGHT, 5);
		Phone.frames(1);
		assertTrue(h.x > x);
		// Move ammo starts at 40 and drops by one for every 102400 / width logical units driven.
		// On a 176-pixel screen that is 581 units per point of ammo, after integer division.
		assertEquals(40 - (h.x - x) / (102400 / GCanvas.getWidth()), h.getSelectedWeaponAmmo());
		Play.place(c, h.x + 9000);
		Phone.hold(Phone.RIGHT, 20);
		// The drive stops before reaching c, placed 9000 ahead.
		assertTrue(h.x < c.x);
		Play.place(h, c.x - 15000);
		int wall = h.x - 1700;
		// A wall 1700 to the left then stops the leftward drive.
		g.gamefield_dirtField.createWall(wall, 2000);
		Phone.hold(Phone.LEFT, 10);
		assertTrue(h.x > wall);
		// on a mound's side the hull tilts, and the barrel keeps its aim against the hull
		h.setAngle(0);
		g.gamefield_dirtField.createCircle(40000, Play.ground(40000), 20000);
		Play.place(h, 50000);
		assertTrue(h.body.angle != 0);
		assertEquals(0, h.angle);
		// With the barrel's own angle at 0, its absolute angle equals the hull's tilt.
		assertEquals(h.body.angle, h.barrel.angle);
	}

	@Test
	public void theWindOfARoundSpansTheRuleRangeBothWays() throws Exception {
		start(1, 1);
		Field seed = Game.class.getDeclaredField("gamelayer_currentSeed");
		Method reset = Game.class.getDeclaredMethod("gamelayer_resetWithRandomLandscape", boolean.class);
		seed.setAccessible(true);
		reset.setAccessible(true);
		int strongest = 0;
		for (int s = 1; s <= 20; s++) {
			seed.setInt(g, s);
			// The private seed and reset are reached by reflection. Each seed from 1 to 20 gives a
			// new landscape and wind.
			reset.invoke(g, false);
			int shown = (Integer) Play.get(g, "chrome_wind");
			// rule 2 (5000000) gives -5..5 to the game and one more digit to the HUD
			assertTrue(Math.abs(shown) <= 50);
			// Java division truncates toward zero, so a HUD value of 37 means wind 3, and -37
			// means -3.
			assertEquals(shown / 10, g.gamestate_wind);
			strongest = Math.max(strongest, Math.abs(shown));
		}
		// At least one of the 20 seeds must show more than 20.
		assertTrue(strongest > 20);
	}

	@Test
	public void aDestroyedTankExplodesAndLeavesAndItsShooterGetsTheKill() throws Exception {
		start(1, 1);
		c.health = 10;
		int cash = h.cash;
		Weapon w = Weapon.weapons_createWeapon(0);
		w.source = h;
		// A shell fired by hand straight down from 6000 above c, with h as its source, so the
		// damage and the kill go to h.
		w.fire(c.x, c.y - 6000, 180, 409600);
		g.gamefield_addWeapon(w);
		assertTrue(Play.until(() -> c.health <= 0, 50));
		Weapon death = (Weapon) Play.get(c, "death");
		// The dying tank's death weapon has weapon 42's blast radius and is still exploding when
		// health reaches 0.
		assertEquals(Weapon.weapons_createWeapon(42).blastRadius, death.blastRadius);
		assertTrue(death.exploding && !death.isFinished());
		assertEquals(1, c.deaths);
		assertEquals(1, h.kills);
		// h gets 10 points of damage times rule 13, plus rule 12 for the kill.
		assertEquals(cash + 10 * g.getRuleValueInt(13) + g.getRuleValueInt(12), h.cash);
		// The dead tank stays while its blast runs and leaves within 100 frames.
		assertEquals(2, Game.count(g.gamefield_tanks));
		assertTrue(Play.until(() -> Game.count(g.gamefield_tanks) == 1, 100));
		assertTrue(death.isFinished());
	}

	@Test
	public void theCpuFiresAWeaponItHoldsAtTheHumanAndPassesTheTurn() throws Exception {
		start(1, 1);
		g.gamestate_difficulty = 3;
		c.resetWeapons();
		// The CPU holds two of weapon 1. After its shot it has 1 left, or, if it used weapon 0,
		// that weapon reports -1 ammo.
		c.setWeapon(1, 2);
		aim(45);
		Phone.hold(Phone.FIRE, 15);
		assertTrue(Play.until(() -> g.gamestate_currentPlayerIndex == 1, 300));
		// Once the turn reaches index 1, the CPU's shell is in slot 0.
		Weapon w = Play.weapons()[0];
		assertNotNull(w);
		int k = c.getSelectedWeaponKey();
		assertTrue(k == 0 || k == 1);
		assertEquals(k == 1 ? 1 : -1, c.getSelectedWeaponAmmo());
		// difficulty 3 aims without error: flying on, the shell comes down through the human's
		// middle within a third of his width
		long x = w.x, y = w.y, yv = w.yv;
		// Steps the shell by hand with the game's gravity and no wind, since Play.round set it to
		// 0. It stops once the shell is falling and below the human's middle. Screen y grows
		// downward.
		while (yv < 0 || y < h.y - h.logicalHeight() / 2) {
			x += w.xv;
			y += yv;
			yv += g.gamestate_gravity;
		}
		assertTrue(Math.abs(x - h.x) < h.logicalWidth() / 3);
		assertTrue(Play.until(() -> g.gamestate_currentPlayerIndex == 0, 300));
	}

	@Test
	public void withOnlyCpusLeftTheRoundRunsFastAndWearsTheTanksDown() throws Exception {
		start(1, 2);
		Phone.hold(Phone.FIRE, 10);
		assertTrue(Play.until(() -> g.gamestate_currentPlayerIndex != 0, 300));
		// After the human fires and the turn passes, the human is destroyed, leaving two CPUs.
		h.applyDamage(100, null);
		assertTrue(Play.until(() -> Game.count(g.gamefield_tanks) == 2, 100));
		Weapon w = Weapon.weapons_createWeapon(0);
		// A shell high above the field flies sideways and serves as a speed gauge.
		w.fire(1000, -10000000, 90, 409600);
		g.gamefield_addWeapon(w);
		// The measured frame always starts at the same point of a 10-frame cycle.
		Play.until(() -> g.mFrame % 10 == 9, 10);
		int x = w.x, hp = c.health;
		Phone.frames(1);
		// 8 updates a frame, each with 5 more field updates; a shell moves 100 per update
		assertEquals(x + 8 * 6 * 100, w.x);
		// Over that frame the CPU loses at least 8 health.
		assertTrue(hp - c.health >= 8);
		// Ending the shell by hand lets the round finish on menu 22.
		w.finished = true;
		assertTrue(Play.until(() -> Menu.getCurrentMenu() == 22, 150));
	}

	@Test
	public void aHumanWhoDestroysHimselfInTheFirstTurnEndsTheRound() throws Exception {
		start(1, 1);
		h.health = 10;
		Play.place(c, h.x + 6000);
		// At 10 health with the barrel straight up, the human's own shell falls back on him.
		aim(0);
		Phone.hold(Phone.FIRE, 10);
		// the blast reaches the CPU too (it falls)
		assertTrue(Play.until(() -> Menu.getCurrentMenu() == 22, 100));
	}

	@Test
	public void logicSoundsHoldTheFieldBackOncePerChannelAndTurn() throws Exception {
		// logic sound 4 waits for the 10 frame gap, 3 (column 2 = 1) does not
		for (int s = 3; s <= 4; s++) {
			start(1, 1);
			g.sfxPlayLogicSound(1, 1);
			Phone.frames(5);
			assertFalse(g.gamefield_isReady());
			g.sfxPlayLogicSound(s, 0);
			Phone.frames(5);
			// After 5 frames the field is ready with s = 4 but not with s = 3.
			assertEquals(s == 4, g.gamefield_isReady());
			Phone.frames(5);
			g.sfxPlayLogicSound(1, 1);
			g.sfxPlayLogicSound(s, 0);
			// Playing both again in the same turn leaves the field ready at once, because each
			// channel holds it back only once per turn.
			assertTrue(g.gamefield_isReady());
		}
	}

	@Test
	public void theDemoEndsAfterItsRoundAndGoesBackToTheTitle() throws Exception {
		start(1, 1);
		// Killing c with h as the source ends the round on menu 22. FIRE then goes to menu 0 with
		// the title state set.
		c.applyDamage(100, h);
		Phone.frames(1);
		assertEquals(2, Menu.getMode());
		assertTrue(Play.until(() -> Menu.getCurrentMenu() == 22, 100));
		Phone.press(Phone.FIRE);
		assertEquals(0, Menu.getCurrentMenu());
		assertTrue(g.gamestate_atTitleScreen);
	}
}

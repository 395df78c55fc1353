/*
 * Fires weapons by id from chosen points, with h as their source, and checks their effects on the
 * ground, on c and on the weapons they spawn. Each round comes from Play.round, with h at 10000
 * and c at 80000. Tests that loop over ids call start() again so each weapon gets a fresh field.
 * done() waits up to 200 frames for the weapon to finish and the field to be ready. Play.count
 * counts flying weapons by sprite id.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import tinbrain.Phone;

public class WeaponTest {
	Game g;
	Tank h, c;

	@Before
	public void start() throws Exception {
		g = Play.round(1, 1);
		h = g.gamestate_players[0];
		c = g.gamestate_players[1];
		Play.place(h, 10000);
		Play.place(c, 80000);
	}

	/** fires weapon id from dy above the ground at x; angle 0 is up, 180 down */
	Weapon fire(int id, int x, int dy, int angle, int power) {
		Weapon w = Weapon.weapons_createWeapon(id);
		w.source = h;
		// Screen y grows downward, so subtracting dy puts the start dy above the ground.
		w.fire(x, Play.ground(x) - dy, angle, power);
		g.gamefield_addWeapon(w);
		return w;
	}

	boolean done(Weapon w) {
		return Play.until(() -> w.isFinished() && g.gamefield_isReady(), 200);
	}

	/** the weapon's smoke puffs in the air */
	static int puffs(Weapon w) {
		int n = 0;
		int[] a = (int[]) Play.get(w, "mSmokePuffs");
		// Each puff takes four ints, and a negative first int marks an unused slot.
		for (int i = 0; i < a.length; i += 4) {
			n += a[i] >= 0 ? 1 : 0;
		}
		return n;
	}

	static int steepness(int x) {
		int y = Play.ground(x);
		// Sums the height differences to points 4500 left, 4500 right and 8000 right of x. A
		// smaller sum means flatter ground.
		return Math.abs(Play.ground(x - 4500) - y) + Math.abs(Play.ground(x + 4500) - y) + Math.abs(Play.ground(x + 8000) - y);
	}

	@Test
	public void shellsBlowACraterAndHurtATankNearby() throws Exception {
		for (int id : new int[] { 0, 1, 3 }) {
			start();
			// the gentlest slope, so that the blasts reach the ground and the tank beside them
			int x = 25000;
			for (int t = x; t <= 70000; t += 2500) {
				// On a tie the earlier point is kept.
				x = steepness(t) < steepness(x) ? t : x;
			}
			// far is the ground 8000 to the right, used to see whether the blast reached that far.
			int far = Play.ground(x + 8000), before = Play.ground(x);
			// the CPU beside the crater, on the lower side
			Play.place(c, Play.ground(x - 4500) > Play.ground(x + 4500) ? x - 4500 : x + 4500);
			Weapon w = fire(id, x, 2000, 0, 2048000);
			int puffs = 0;
			boolean white = false;
			for (int f = 0; f < 200 && !(w.isFinished() && g.gamefield_isReady()); f++) {
				Phone.frames(1);
				puffs += puffs(w);
				white |= Weapon.whiteout_isEnabled();
			}
			String m = "weapon " + id;
			// Only weapon 1 makes smoke, and only weapon 3 turns on the whiteout and digs 8000
			// away. A crater makes the ground's y larger.
			assertEquals(m, id == 1, puffs > 0);
			assertEquals(m, id == 3, white);
			assertTrue(m, Play.ground(x) > before);
			assertEquals(m, id == 3, Play.ground(x + 8000) > far);
			assertTrue(m, c.health < 100);
		}
	}

	@Test
	public void aRisingSmokeShellIsDrawnOnceAFrameAndPuffsEverySecondFrame() throws Exception {
		Weapon w = fire(1, 40000, 20000, 0, 2048000);
		Graphics screen = Image.createImage(176, 220).getGraphics();
		for (int f = 0; f < 4; f++) {
			w.render(screen);
		}
		// Four render calls leave two puffs.
		assertEquals(2, puffs(w));
	}

	@Test
	public void aClusterBombBurstsAtItsApex() throws Exception {
		Weapon w = fire(4, 40000, 2000, 0, 2048000);
		assertTrue(Play.until(() -> w.isFinished(), 20));
		assertEquals(6, Play.count(14));
		// The burst comes when the vertical speed has just turned downward, within one gravity
		// step. Six sprite-14 weapons fly out.
		assertTrue(w.yv > 0 && w.yv <= g.gamestate_gravity);
	}

	@Test
	public void aGroundBurstBurstsOnImpact() throws Exception {
		int y = Play.ground(40000);
		Weapon w = fire(5, 40000, 2000, 180, 409600);
		assertTrue(Play.until(() -> w.isFinished(), 20));
		// Fired downward, weapon 5 splits into eight at or below the ground it hit.
		assertEquals(8, Play.count(14));
		assertTrue(w.y >= y);
	}

	@Test
	public void aCompoundFiresThreeShellsFromTheBarrel() throws Exception {
		// Makes the barrel angle plus the hull angle 0, pointing straight up.
		h.setAngle(-h.body.angle);
		Weapon w = Weapon.weapons_createWeapon(7);
		w.source = h;
		w.fire(0, 0, 0, 4096000);
		g.gamefield_addWeapon(w);
		// 8 updates a frame: a shell on updates 0, 10 and 20
		for (int f = 1; f <= 3; f++) {
			Phone.frames(1);
			assertEquals(f, Play.count(9));
		}
		assertEquals(3, Game.count(Play.weapons()));
		// the last one left 3 updates ago
		assertTrue(Math.abs(Play.weapons()[2].x - h.getBarrelX()) < 500);
	}

	@Test
	public void aDirtBombAndAnInterceptorRaiseTheGround() throws Exception {
		for (int id : new int[] { 10, 6 }) {
			start();
			int before = Play.ground(40000);
			assertTrue(done(fire(id, 40000, 2000, 180, 409600)));
			// A smaller y means the ground at 40000 rose.
			assertTrue("weapon " + id, Play.ground(40000) < before);
		}
	}

	@Test
	public void aRollerTurnsIntoABallThatRollsDownhill() throws Exception {
		// A mound centred at 40000 with radius 20000. The roller lands at 45000, on its right
		// side, and turns into one sprite-13 weapon.
		g.gamefield_dirtField.createCircle(40000, Play.ground(40000), 20000);
		fire(8, 45000, 2000, 180, 409600);
		assertTrue(Play.until(() -> Play.count(13) == 1, 20));
		assertEquals(1, Game.count(Play.weapons()));
		Weapon b = Play.weapons()[0];
		// the ball's blast is the shooter's: it pays him
		assertEquals(h, b.source);
		// down the mound's right side, away from where the roller fell
		assertTrue(b.xv > 0);
		Phone.frames(1);
		assertTrue(b.x > 45000);
	}

	@Test
	public void aKineticDartHurtsOnlyOnADirectHitAndMoreWhenFaster() throws Exception {
		int[] hurt = new int[3];
		int[][] shots = { { 4200, 1000 }, { 0, 200 }, { 0, 1000 } };
		for (int i = 0; i < 3; i++) {
			int hp = c.health, x = c.x + shots[i][0];
			// Each shot starts 500 above c's top. The offsets and speeds are 4200 beside c at
			// 1000, then on c at 200 and at 1000, each speed scaled by 4096.
			assertTrue(done(fire(9, x, Play.ground(x) - c.y + c.logicalHeight() + 500, 180, shots[i][1] * 4096)));
			hurt[i] = hp - c.health;
		}
		assertEquals(0, hurt[0]);
		// The miss does no harm, and the faster direct hit hurts more.
		assertTrue(hurt[1] > 0 && hurt[2] > hurt[1]);
	}
}

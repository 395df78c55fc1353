package game;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import tinbrain.Menu;
import tinbrain.Phone;

/** a round for the tests, and what they read of it */
final class Play {
	static Game round(int humans, int cpus) throws Exception {
		Phone.start();
		Phone.startRound(humans, cpus);
		Game g = Phone.game();
		g.gamestate_wind = 0;
		return g;
	}

	static void place(Tank t, int x) {
		t.setX(x);
		t.adjustHeightAndAngleForDirtField(Phone.game().gamefield_dirtField);
	}

	static int ground(int x) {
		return Phone.game().gamefield_dirtField.getGroundLevel(x);
	}

	static boolean until(BooleanSupplier done, int frames) {
		while (!done.getAsBoolean() && frames-- > 0) {
			Phone.frames(1);
		}
		return done.getAsBoolean();
	}

	static Object get(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Weapon[] weapons() {
		return (Weapon[]) get(Phone.game(), "gamefield_weapons");
	}

	/** flying weapons with this sprite (table 81) */
	static int count(int sprite) {
		int n = 0;
		for (Weapon w : weapons()) {
			n += w != null && w.sprite != null && w.sprite.id == sprite ? 1 : 0;
		}
		return n;
	}

	/** a point of the hotspot of this kind and id that the last frame registered */
	static int[] find(int kind, int id) {
		for (int y = 0; y < 220; y++) {
			for (int x = 0; x < 176; x++) {
				if (Menu.pickHotspots(x, y, kind) == id) {
					return new int[] { x, y };
				}
			}
		}
		throw new AssertionError("no hotspot " + id);
	}

	static void tap(int kind, int id) {
		int[] p = find(kind, id);
		Phone.tap(p[0], p[1]);
	}
}

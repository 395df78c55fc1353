package tinbrain;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import game.Game;
import handson.Handson;

/**
 * Test helper: runs the MIDlet in MicroEmulator without a display and drives it frame by frame,
 * with the keys and the touch screen of the phone.
 */
public final class Phone {
	public static final int	UP			= GCanvas.VK_UP;
	public static final int	DOWN		= GCanvas.VK_DOWN;
	public static final int	LEFT		= GCanvas.VK_LEFT;
	public static final int	RIGHT		= GCanvas.VK_RIGHT;
	public static final int	FIRE		= GCanvas.VK_FIRE;
	public static final int	SOFT_LEFT	= GCanvas.VK_SOFT_LEFT;
	public static final int	SOFT_RIGHT	= GCanvas.VK_SOFT_RIGHT;

	private Phone() {
	}

	/**
	 * starts the program afresh, with empty record stores, and runs it to the main menu
	 */
	public static void start() throws Exception {
		if (GCanvas.sMidlet != null) {
			String[] stores = RecordStore.listRecordStores();
			for (int i = 0; stores != null && i < stores.length; i++) {
				RecordStore.deleteRecordStore(stores[i]);
			}
		}
		restart();
	}

	/**
	 * starts the program again (the record stores stay) and runs it to the main menu; the frame
	 * loop is stopped so that the test runs the frames
	 */
	public static void restart() throws Exception {
		setPaid(false);
		if (GCanvas.sMidlet == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "tinbrain.GMIDlet" });
		} else {
			GCanvas.focus(false);
			MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext());
			MIDletBridge.getMIDletAccess(new GMIDlet()).startApp();
		}
		// the display shows the canvas on its own thread, which starts the frame loop: wait for it
		final Object shown = new Object();
		synchronized (shown) {
			Display.getDisplay(GCanvas.sMidlet).callSerially(new Runnable() {
				public void run() {
					synchronized (shown) {
						shown.notify();
					}
				}
			});
			shown.wait();
		}
		GCanvas.focus(false);
		while (Menu.getMode() != Menu.MODE_MENU) {
			GCanvas.tick();
		}
	}

	/**
	 * the test plays the full version: sets the Handson stand-in to paid (or back to the demo)
	 */
	public static void setPaid(boolean paid) throws Exception {
		Field f = Handson.class.getDeclaredField("sPaid");
		f.setAccessible(true);
		f.setBoolean(null, paid);
		// the menu shown was laid out for the other version (continue)
		if (GCanvas.sMidlet != null) {
			Menu.refreshMenu();
		}
	}

	public static Game game() {
		return Game.instance;
	}

	public static void frames(int count) {
		for (int i = 0; i < count; i++) {
			GCanvas.tick();
		}
	}

	public static void repeat(int key, int times) {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	/**
	 * presses a key for one frame, then lets it go for one frame
	 */
	public static void press(int key) {
		hold(key, 1);
		frames(1);
	}

	public static void hold(int key, int frames) {
		GCanvas.keyDown(key);
		frames(frames);
		GCanvas.keyUp(key);
	}

	/**
	 * a touch screen event: 1 press, 2 drag, 3 release
	 */
	public static void touch(int type, int x, int y) {
		GCanvas.addTouchEvent(type, x, y);
	}

	/**
	 * presses and releases the touch screen at a point, then runs a frame
	 */
	public static void tap(int x, int y) {
		touch(1, x, y);
		touch(3, x, y);
		frames(1);
	}

	/**
	 * activates the item with this caption in the current menu
	 */
	public static void choose(int caption) {
		repeat(UP, 5);
		for (int i = 0; i < 5 && Menu.getMenuItemCaption(Menu.getCurrentMenu(), Menu.getSelection()) != caption; i++) {
			press(DOWN);
		}
		Assert.assertEquals(caption, Menu.getMenuItemCaption(Menu.getCurrentMenu(), Menu.getSelection()));
		press(FIRE);
	}

	/**
	 * from the main menu: new game with the given players, through the shop and the tutorial
	 * into the first round
	 */
	public static void startRound(int humans, int cpus) {
		// "new game" is the item with string 22
		choose(22);
		// settings (1 human, 3 CPUs at first): four humans, then down to the wanted number
		repeat(UP, 4);
		repeat(RIGHT, 3);
		repeat(LEFT, 4 - humans);
		press(DOWN);
		// a lone human already got one CPU
		repeat(RIGHT, humans == 1 ? cpus - 1 : cpus);
		repeat(DOWN, 3);
		press(FIRE);
		while (Menu.getMode() != Menu.MODE_GAME) {
			// done shopping for each human, then past the tutorial
			press(Menu.getCurrentMenu() == 18 ? SOFT_RIGHT : FIRE);
		}
		frames(1);
	}
}

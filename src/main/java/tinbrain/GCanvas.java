package tinbrain;

import game.Game;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The engine's heart: the frame loop, key and touch input, drawing helpers, fixed point math
 * (10 bits) and random numbers. Each frame runs on the loop thread: input, the update of the
 * current mode (splash, menu or game) and the drawing into an off-screen buffer that the
 * full-screen canvas then shows.
 */
public final class GCanvas implements Runnable {
	// virtual keys (bits); hotspots of the soft keys use them as ids
	static final int				VK_UP					= 1;
	static final int				VK_DOWN					= 2;
	static final int				VK_LEFT					= 4;
	static final int				VK_RIGHT				= 8;
	static final int				VK_FIRE					= 16;
	static final int				VK_SOFT_LEFT			= 32;
	static final int				VK_SOFT_RIGHT			= 64;

	// touch screen ring buffer: 40 events of type (1 press, 2 drag, 3 release), x, y
	public static int[]				sTouchscreenEvents		= new int[40 * 3];
	public static int				sCurrentTouchscreenEvent	= -1;				// index of the last written event

	static MIDlet					sMidlet;
	static Game						sGame;
	private static View				sView;
	private static Image			sBuffer;
	private static Thread			sThread;
	private static boolean			sHasFocus;
	private static int				sFrame;
	private static long				sStartTime;

	private static int				sKeysHeld;				// keys down now
	private static int				sKeysLatched;			// keys that went down since the last frame began
	private static int				sFrameKeys;				// keys down in this frame
	private static int				sFrameNewKeys;			// keys that went down for this frame and are not consumed yet
	private static final Object		sLock					= new Object();

	private static Font[]			sFonts;
	private static final int[]		FONT_STYLES				= { Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_PLAIN, Font.STYLE_PLAIN, Font.STYLE_BOLD };
	private static final int[]		FONT_SIZES				= { Font.SIZE_SMALL, Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE, Font.SIZE_MEDIUM };
	private static final int		TEXT_COLOR				= 0xFFFFFF;

	private static int[]			sClipStack				= new int[4 * 16];
	private static int				sClipDepth;

	private static Image[][]		sSprites;				// frames of the sprite sheets (table 80)
	private static final Random		sRandom					= new Random();
	private static final int[]		sSin					= new int[1024];

	static int						sSoftLeft				= -1;	// soft key labels of the game screen
	static int						sSoftRight				= -1;

	static {
		for (int i = 0; i < 1024; i++) {
			sSin[i] = (int) Math.floor(Math.sin(i * Math.PI / 512) * 1024 + 0.5);
		}
	}

	private GCanvas() {
	}

	/**
	 * the full-screen canvas: shows the frame buffer and hands events to the engine
	 */
	static final class View extends Canvas {
		View() {
			setFullScreenMode(true);
		}

		protected void paint(Graphics g) {
			g.drawImage(sBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		protected void keyPressed(int keyCode) {
			keyDown(virtualKey(keyCode));
		}

		protected void keyReleased(int keyCode) {
			keyUp(virtualKey(keyCode));
		}

		protected void pointerPressed(int x, int y) {
			addTouchEvent(1, x, y);
		}

		protected void pointerDragged(int x, int y) {
			addTouchEvent(2, x, y);
		}

		protected void pointerReleased(int x, int y) {
			addTouchEvent(3, x, y);
		}

		protected void showNotify() {
			focus(true);
		}

		protected void hideNotify() {
			focus(false);
		}

		private int virtualKey(int keyCode) {
			switch (keyCode) {
				case -6:
					return VK_SOFT_LEFT;
				case -7:
					return VK_SOFT_RIGHT;
			}
			try {
				switch (getGameAction(keyCode)) {
					case UP:
						return VK_UP;
					case DOWN:
						return VK_DOWN;
					case LEFT:
						return VK_LEFT;
					case RIGHT:
						return VK_RIGHT;
					case FIRE:
						return VK_FIRE;
				}
			} catch (IllegalArgumentException e) {
				// not a key of the phone
			}
			return 0;
		}
	}

	// ---------------------------------------------------------------- life cycle

	/**
	 * starts the program for a new MIDlet, or brings it back when it was paused
	 */
	static void start(MIDlet midlet) {
		if (sMidlet == midlet) {
			focus(true);
			return;
		}
		sMidlet = midlet;
		sStartTime = System.currentTimeMillis();
		sFrame = 0;
		sTouchscreenEvents = new int[40 * 3];
		sCurrentTouchscreenEvent = -1;
		sSoftLeft = sSoftRight = -1;
		sView = new View();
		sBuffer = Image.createImage(sView.getWidth(), sView.getHeight());
		sFonts = new Font[FONT_STYLES.length];
		for (int i = 0; i < sFonts.length; i++) {
			sFonts[i] = Font.getFont(Font.FACE_PROPORTIONAL, FONT_STYLES[i], FONT_SIZES[i]);
		}
		RM.init();
		loadSprites();
		Menu.init();
		sGame = new Game();
		sGame.init();
		sGame.prepareSounds(Menu.sSound);
		Display.getDisplay(midlet).setCurrent(sView);
		focus(true);
	}

	private static void loadSprites() {
		int count = RM.getHeight(80);
		sSprites = new Image[count][];
		for (int s = 0; s < count; s++) {
			int frames = 0;
			while (4 + frames * 2 < RM.getWidth(80) && RM.getValue(80, s, 4 + frames * 2) != -1) {
				frames++;
			}
			sSprites[s] = new Image[frames];
			for (int f = 0; f < frames; f++) {
				int[] argb = RM.createShape(getSpriteWidth(s), getSpriteHeight(s), RM.getValue(80, s, 4 + f * 2), RM.getValue(80, s, 5 + f * 2));
				sSprites[s][f] = Image.createRGBImage(argb, getSpriteWidth(s), getSpriteHeight(s), true);
			}
		}
	}

	/**
	 * the program gains or loses the focus (another window, a call): the loop runs only with it
	 */
	static void focus(boolean hasFocus) {
		if (sHasFocus == hasFocus || sGame == null) {
			return;
		}
		sHasFocus = hasFocus;
		sGame.notify(hasFocus);
		if (hasFocus) {
			Menu.resetTouch();
			if (sGame.resumeMusicAfterInterrupt()) {
				Menu.sSound.resumeMusic();
			}
			sThread = new Thread(new GCanvas());
			sThread.start();
		} else {
			Menu.sSound.stopMusic();
			sThread = null;
		}
	}

	/**
	 * ends the program
	 */
	static void exit() {
		sGame.freeSounds(Menu.sSound);
		sThread = null;
		sHasFocus = false;
		sMidlet.notifyDestroyed();
	}

	public void run() {
		while (sThread == Thread.currentThread()) {
			long start = System.currentTimeMillis();
			tick();
			long wait = sGame.getDesiredFrameTime() - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(Math.max(1, wait));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * runs one frame: input and update of the current mode, then its drawing (a loop thread that
	 * was just stopped may still finish its frame, so frames never overlap)
	 */
	static synchronized void tick() {
		synchronized (sLock) {
			sFrameKeys = sKeysHeld | sKeysLatched;
			sFrameNewKeys = sKeysLatched;
			sKeysLatched = 0;
		}
		sFrame++;
		Menu.update();
		Graphics g = sBuffer.getGraphics();
		sClipDepth = 0;
		Menu.draw(g);
		sGame.demoHandleDemoMode(g);
		flushBuffer();
	}

	/**
	 * @return a Graphics of the frame buffer, for screens drawn outside the frame loop
	 */
	static Graphics getBufferGraphics() {
		return sBuffer.getGraphics();
	}

	/**
	 * shows the frame buffer right away
	 */
	static void flushBuffer() {
		sView.repaint();
		sView.serviceRepaints();
	}

	public static int getGlobalFrameCount() {
		return sFrame;
	}

	/**
	 * @return milliseconds since the program started
	 */
	public static long getUptimeMillis() {
		return System.currentTimeMillis() - sStartTime;
	}

	public static int getWidth() {
		return sBuffer.getWidth();
	}

	public static int getHeight() {
		return sBuffer.getHeight();
	}

	/**
	 * @return false: this build has no cheats
	 */
	public static boolean cheatEnabled(int cheat) {
		return false;
	}

	/**
	 * sets the soft key labels (string ids, -1 for none) of the game screen
	 */
	public static void setSoftButton(int left, int right) {
		sSoftLeft = left;
		sSoftRight = right;
	}

	/**
	 * vibrates for the given milliseconds when the vibration option is on
	 */
	public static void vibrate(int millis) {
		if (Menu.getOption(Menu.OPTION_VIBRATION) > 0) {
			Display.getDisplay(sMidlet).vibrate(millis);
		}
	}

	// ---------------------------------------------------------------- keys

	static void keyDown(int vk) {
		synchronized (sLock) {
			sKeysHeld |= vk;
			sKeysLatched |= vk;
		}
	}

	static void keyUp(int vk) {
		synchronized (sLock) {
			sKeysHeld &= ~vk;
		}
	}

	static boolean isDown(int vk) {
		return (sFrameKeys & vk) != 0;
	}

	/**
	 * @return whether the key went down for this frame; true only once per press
	 */
	static boolean consume(int vk) {
		boolean pressed = (sFrameNewKeys & vk) != 0;
		sFrameNewKeys &= ~vk;
		return pressed;
	}

	public static boolean isLEFT() {
		return isDown(VK_LEFT);
	}

	public static boolean isRIGHT() {
		return isDown(VK_RIGHT);
	}

	public static boolean isFIRE() {
		return isDown(VK_FIRE);
	}

	public static boolean consumeUP() {
		return consume(VK_UP);
	}

	public static boolean consumeDOWN() {
		return consume(VK_DOWN);
	}

	/**
	 * presses and releases a virtual key: it counts as pressed in the next frame
	 */
	public static void simulateVKeyPress(int vk) {
		synchronized (sLock) {
			sKeysLatched |= vk;
		}
	}

	/**
	 * holds a virtual key down from touch, until simulateVKeyReleaseTouch
	 */
	public static void simulateVKeyPressTouch(int vk) {
		keyDown(vk);
	}

	public static void simulateVKeyReleaseTouch(int vk) {
		keyUp(vk);
	}

	static void addTouchEvent(int type, int x, int y) {
		synchronized (sLock) {
			int next = (sCurrentTouchscreenEvent + 1) % 40;
			sTouchscreenEvents[next * 3] = type;
			sTouchscreenEvents[next * 3 + 1] = x;
			sTouchscreenEvents[next * 3 + 2] = y;
			sCurrentTouchscreenEvent = next;
		}
	}

	// ---------------------------------------------------------------- drawing

	/**
	 * fonts: 0 small, 1 small bold, 2 medium, 3 large, 4 medium bold
	 */
	public static int getFontHeight(int font) {
		return sFonts[font].getHeight();
	}

	public static int getStringWidth(String s, int font) {
		return sFonts[font].stringWidth(s);
	}

	/**
	 * draws a string in the engine's text colour; unlike Graphics.drawString it takes VCENTER
	 * and anchors without a vertical or horizontal part (top and left are assumed)
	 */
	public static void drawString(Graphics g, int font, String s, int x, int y, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= getFontHeight(font) >> 1;
			anchor &= ~Graphics.VCENTER;
		}
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
			anchor |= Graphics.TOP;
		}
		if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
			anchor |= Graphics.LEFT;
		}
		int color = g.getColor();
		g.setColor(TEXT_COLOR);
		g.setFont(sFonts[font]);
		g.drawString(s, x, y, anchor);
		g.setColor(color);
	}

	public static void drawImage(Graphics g, int id, int x, int y) {
		drawImage(g, id, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawImage(Graphics g, int id, int x, int y, int anchor) {
		g.drawImage(RM.getImage(id), x, y, anchor);
	}

	/**
	 * tiles an image over the rectangle x1, y1 - x2, y2
	 */
	public static void fillRectWithImage(Graphics g, int id, int x1, int y1, int x2, int y2) {
		Image image = RM.getImage(id);
		pushClip(g);
		g.clipRect(x1, y1, x2 - x1, y2 - y1);
		for (int y = y1; y < y2; y += image.getHeight()) {
			for (int x = x1; x < x2; x += image.getWidth()) {
				g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		popClip(g);
	}

	public static int getSpriteWidth(int sprite) {
		return RM.getValue(80, sprite, 0);
	}

	public static int getSpriteHeight(int sprite) {
		return RM.getValue(80, sprite, 1);
	}

	/**
	 * draws a frame of a sprite sheet with the sheet's reference point at x, y
	 */
	public static void drawSprite(Graphics g, int sprite, int x, int y, int frame) {
		drawSprite(g, sprite, x, y, RM.getValue(80, sprite, 2), RM.getValue(80, sprite, 3), frame);
	}

	/**
	 * draws a frame of a sprite sheet with the point refX, refY of the frame at x, y
	 */
	public static void drawSprite(Graphics g, int sprite, int x, int y, int refX, int refY, int frame) {
		g.drawImage(sSprites[sprite][frame], x - refX, y - refY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * draws a sprite like drawSprite and registers its area as a hotspot of the given kind
	 */
	public static void drawSpriteWithHotspot(Graphics g, int sprite, int x, int y, int frame, int kind, int id) {
		drawSprite(g, sprite, x, y, frame);
		Menu.addHotspot(kind, id, x - RM.getValue(80, sprite, 2) + g.getTranslateX(), y - RM.getValue(80, sprite, 3) + g.getTranslateY(),
			getSpriteWidth(sprite), getSpriteHeight(sprite));
	}

	public static void pushClip(Graphics g) {
		int n = sClipDepth++ * 4;
		sClipStack[n] = g.getClipX();
		sClipStack[n + 1] = g.getClipY();
		sClipStack[n + 2] = g.getClipWidth();
		sClipStack[n + 3] = g.getClipHeight();
	}

	public static void popClip(Graphics g) {
		int n = --sClipDepth * 4;
		g.setClip(sClipStack[n], sClipStack[n + 1], sClipStack[n + 2], sClipStack[n + 3]);
	}

	/**
	 * narrows the clip to its intersection with the rectangle
	 */
	public static void clipRect(Graphics g, int x, int y, int w, int h) {
		g.clipRect(x, y, w, h);
	}

	// ---------------------------------------------------------------- random numbers

	/**
	 * @return a random value in [min, max), or min if max <= min
	 */
	public static int getRandom(int min, int max) {
		if (max <= min) {
			return min;
		}
		return min + sRandom.nextInt(max - min);
	}

	public static void setRandomSeed(long seed) {
		sRandom.setSeed(seed);
	}

	/**
	 * @return count distinct random values in [min, max)
	 */
	public static int[] getUniqueRandomValues(int min, int max, int count) {
		int[] values = new int[max - min];
		for (int i = 0; i < values.length; i++) {
			values[i] = min + i;
		}
		shuffle(values);
		int[] result = new int[count];
		System.arraycopy(values, 0, result, 0, count);
		return result;
	}

	/**
	 * puts the whole array in random order
	 */
	public static void shuffle(int[] values) {
		for (int i = values.length - 1; i > 0; i--) {
			int j = sRandom.nextInt(i + 1);
			int v = values[i];
			values[i] = values[j];
			values[j] = v;
		}
	}

	// ---------------------------------------------------------------- fixed point math (10 bits)

	public static int mul(int a, int b) {
		return (int) (((long) a * b) >> 10);
	}

	public static int div(int a, int b) {
		return (int) (((long) a << 10) / b);
	}

	public static int sqr(int a) {
		return mul(a, a);
	}

	public static int sqrt(int a) {
		return (int) Math.sqrt((double) ((long) a << 10));
	}

	/**
	 * @param angle
	 *            1024 steps per circle
	 * @return the sine times 1024
	 */
	public static int sin(int angle) {
		return sSin[angle & 1023];
	}

	public static int cos(int angle) {
		return sSin[(angle + 256) & 1023];
	}

	/**
	 * @return the angle of the vector x, y in 1024 steps per circle, -512..512
	 */
	public static int mathAtan2Unit(int y, int x) {
		return (int) Math.floor(Math.atan2(y, x) * 512 / Math.PI + 0.5);
	}

	public static int clamp(int v, int min, int max) {
		return v < min ? min : (v > max ? max : v);
	}

	/**
	 * @return v wrapped into min..max (both included)
	 */
	public static int mathWrap(int v, int min, int max) {
		int range = max - min + 1;
		return min + ((v - min) % range + range) % range;
	}

	/**
	 * @return v modulo the range into min..max - 1
	 */
	public static int mathModWrap(int v, int min, int max) {
		int range = max - min;
		return min + ((v - min) % range + range) % range;
	}

	/**
	 * eases an interpolation factor
	 * 
	 * @param t
	 *            0..1024 (clamped)
	 * @param mode
	 *            0 linear, 1 ease in, 2 ease out, 3 ease in and out
	 * @return 0..1024, exactly 1024 at the end
	 */
	public static int ipGetLambda(int t, int mode) {
		t = clamp(t, 0, 1024);
		switch (mode) {
			case 1:
				return t * t >> 10;
			case 2:
				return 1024 - ((1024 - t) * (1024 - t) >> 10);
			case 3:
				return (int) (((long) t * t * (3 * 1024 - 2 * t)) >> 20);
			default:
				return t;
		}
	}

	/**
	 * @return the distance of the point px, py from the segment x1, y1 - x2, y2
	 */
	public static int distanceFromLineToPoint(int px, int py, int x1, int y1, int x2, int y2) {
		long dx = x2 - x1;
		long dy = y2 - y1;
		long len = dx * dx + dy * dy;
		long qx = x1;
		long qy = y1;
		if (len > 0) {
			long t = ((px - x1) * dx + (py - y1) * dy);
			if (t >= len) {
				qx = x2;
				qy = y2;
			} else if (t > 0) {
				qx = x1 + dx * t / len;
				qy = y1 + dy * t / len;
			}
		}
		double ex = px - qx;
		double ey = py - qy;
		return (int) Math.sqrt(ex * ex + ey * ey);
	}
}

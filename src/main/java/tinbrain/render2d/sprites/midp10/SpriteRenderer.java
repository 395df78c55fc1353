package tinbrain.render2d.sprites.midp10;

import javax.microedition.lcdui.Graphics;

import tinbrain.GCanvas;
import tinbrain.RM;

/**
 * Draws sprites in batches with MIDP 1.0 primitives. The sprite table has a row per sprite:
 * logical width, logical height, reference point in pixels above the bottom edge (centred
 * horizontally), colour and shape (RM.SHAPE_RECT, SHAPE_OVAL or SHAPE_UP). Sprites turn about
 * their reference point; ovals stay upright.
 */
public final class SpriteRenderer {
	private int			mTable;
	private Graphics	mGraphics;
	private int[]		mQueue	= new int[7 * 256];	// sprite, x, y, width, height, angle, tint
	private int			mCount;
	private final int[]	mX		= new int[4];
	private final int[]	mY		= new int[4];

	/**
	 * @param table
	 *            id of the sprite table
	 */
	public final void init(int table) {
		mTable = table;
	}

	/**
	 * @return the reference point of a sprite in pixels above its bottom edge
	 */
	public final int getRefY(int sprite) {
		return RM.getValue(mTable, sprite, 2);
	}

	/**
	 * starts a batch that draws into g
	 */
	public final void begin(Graphics g) {
		mGraphics = g;
		mCount = 0;
	}

	/**
	 * queues a sprite
	 * 
	 * @param x
	 *            screen position of the reference point
	 * @param width
	 *            size in pixels
	 * @param angle
	 *            degrees, 0 = up, clockwise
	 * @param tint
	 *            ARGB factors for the colour channels (-1 keeps the colour)
	 */
	public final void draw(int sprite, int x, int y, int width, int height, int angle, int tint) {
		if (mCount * 7 == mQueue.length) {
			flushBuffer();
		}
		int n = mCount++ * 7;
		mQueue[n] = sprite;
		mQueue[n + 1] = x;
		mQueue[n + 2] = y;
		mQueue[n + 3] = Math.max(1, width);
		mQueue[n + 4] = Math.max(1, height);
		mQueue[n + 5] = angle;
		mQueue[n + 6] = tint;
	}

	/**
	 * draws the queued sprites
	 */
	public final void flushBuffer() {
		for (int n = 0; n < mCount * 7; n += 7) {
			int sprite = mQueue[n];
			int w = mQueue[n + 3];
			int h = mQueue[n + 4];
			int refY = getRefY(sprite);
			int color = RM.getValue(mTable, sprite, 3);
			int tint = mQueue[n + 6];
			// each channel times its tint factor
			mGraphics.setColor(((((color >> 16) & 0xff) * ((tint >> 16) & 0xff) / 255) << 16) | ((((color >> 8) & 0xff) * ((tint >> 8) & 0xff) / 255) << 8)
				| ((color & 0xff) * (tint & 0xff) / 255));
			int x = mQueue[n + 1];
			int y = mQueue[n + 2];
			int left = -(w >> 1);
			int top = refY - h;
			int angle = mQueue[n + 5] * 1024 / 360;
			int sin = GCanvas.sin(angle);
			int cos = GCanvas.cos(angle);
			switch (RM.getValue(mTable, sprite, 4)) {
				case RM.SHAPE_OVAL:
					mGraphics.fillArc(x + left, y + top, w, h, 0, 360);
					break;
				case RM.SHAPE_UP:
					turn(0, x, y, sin, cos, 0, top);
					turn(1, x, y, sin, cos, left, refY);
					turn(2, x, y, sin, cos, left + w, refY);
					mGraphics.fillTriangle(mX[0], mY[0], mX[1], mY[1], mX[2], mY[2]);
					break;
				default:
					turn(0, x, y, sin, cos, left, top);
					turn(1, x, y, sin, cos, left + w, top);
					turn(2, x, y, sin, cos, left + w, refY);
					turn(3, x, y, sin, cos, left, refY);
					mGraphics.fillTriangle(mX[0], mY[0], mX[1], mY[1], mX[2], mY[2]);
					mGraphics.fillTriangle(mX[0], mY[0], mX[2], mY[2], mX[3], mY[3]);
			}
		}
		mCount = 0;
	}

	/**
	 * turns the point px, py (relative to the reference point x, y) clockwise into mX[i], mY[i]
	 */
	private void turn(int i, int x, int y, int sin, int cos, int px, int py) {
		mX[i] = x + ((px * cos - py * sin) >> 10);
		mY[i] = y + ((px * sin + py * cos) >> 10);
	}

	/**
	 * draws what is still queued and ends the batch
	 */
	public final void end() {
		flushBuffer();
		mGraphics = null;
	}
}

package tinbrain.math3d;

/**
 * A 2D point or vector with int coordinates. Temporary instances come from a small pool
 * (getLocal / freeLocal) so that per-frame math creates no garbage.
 */
public final class Point2D {
	public int x;
	public int y;

	private static final Point2D[] sPool = new Point2D[16];
	private static int sPoolSize = 0;

	public Point2D() {
	}

	/**
	 * @return a pooled point set to 0, 0; hand it back with freeLocal()
	 */
	public static Point2D getLocal() {
		return getLocal(0, 0);
	}

	public static Point2D getLocal(int x, int y) {
		Point2D p = sPoolSize > 0 ? sPool[--sPoolSize] : new Point2D();
		p.set(x, y);
		return p;
	}

	public static void freeLocal(Point2D p) {
		if (sPoolSize < sPool.length) {
			sPool[sPoolSize++] = p;
		}
	}

	public final void set(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * scales the vector to the length 1024 (1.0 in 10 bit fixed point); a zero vector stays zero
	 */
	public final void unit() {
		long lx = x;
		long ly = y;
		long len = (long) Math.sqrt((double) (lx * lx + ly * ly));
		if (len == 0) {
			return;
		}
		x = (int) ((lx << 10) / len);
		y = (int) ((ly << 10) / len);
	}
}

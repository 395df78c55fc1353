package tinbrain.math3d;

/**
 * A smooth curve through a row of points: cubic Bezier segments whose control points are
 * computed automatically from the neighbouring points (calculateWeights). Curve positions are
 * addressed by a 10 bit fixed point parameter per segment: t = 1024 * segment + fraction.
 */
public final class AutoBezier {
	public int mNumSegments;

	private final int mTension;		// share of the neighbour chord used for the control points (10 bit)
	private final boolean mClosed;	// whether the curve wraps from the last point to the first
	private int[] mX;
	private int[] mY;
	private int[] mControl;			// per segment: c1x, c1y, c2x, c2y

	/**
	 * @param tension
	 *            10 bit fixed point smoothness: 0 gives straight lines, higher values rounder
	 *            curves
	 * @param closed
	 *            whether the curve is a closed loop
	 */
	public AutoBezier(int tension, boolean closed) {
		mTension = tension;
		mClosed = closed;
	}

	/**
	 * prepares room for the given number of points, all at 0, 0
	 */
	public final void initBlank(int numPoints) {
		mX = new int[numPoints];
		mY = new int[numPoints];
		mNumSegments = mClosed ? numPoints : numPoints - 1;
		mControl = new int[mNumSegments * 4];
	}

	public final void setPoint(int index, int x, int y) {
		mX[index] = x;
		mY[index] = y;
	}

	private int point(int i, int[] values) {
		int n = values.length;
		if (mClosed) {
			return values[(i % n + n) % n];
		}
		return values[Math.max(0, Math.min(n - 1, i))];
	}

	/**
	 * computes the control points: each point's tangent follows the chord between its
	 * neighbours (at the ends of an open curve, the chord to the one neighbour)
	 */
	public final void calculateWeights() {
		for (int s = 0; s < mNumSegments; s++) {
			int c = s * 4;
			// the tension is a share of the neighbour chord, halved so that 1024 reaches the
			// middle of the segment
			mControl[c] = point(s, mX) + ((point(s + 1, mX) - point(s - 1, mX)) * mTension >> 11);
			mControl[c + 1] = point(s, mY) + ((point(s + 1, mY) - point(s - 1, mY)) * mTension >> 11);
			mControl[c + 2] = point(s + 1, mX) - ((point(s + 2, mX) - point(s, mX)) * mTension >> 11);
			mControl[c + 3] = point(s + 1, mY) - ((point(s + 2, mY) - point(s, mY)) * mTension >> 11);
		}
	}

	/**
	 * @param t
	 *            curve parameter: 1024 per segment; values past the ends are clamped to them
	 * @param out
	 *            receives the curve position
	 */
	public final void getPoint2D(int t, Point2D out) {
		t = Math.max(0, Math.min(t, mNumSegments << 10));
		int s = Math.min(t >> 10, mNumSegments - 1);
		int f = t - (s << 10);
		int c = s * 4;
		out.x = cubic(point(s, mX), mControl[c], mControl[c + 2], point(s + 1, mX), f);
		out.y = cubic(point(s, mY), mControl[c + 1], mControl[c + 3], point(s + 1, mY), f);
	}

	private static int cubic(int p0, int p1, int p2, int p3, int f) {
		long g = 1024 - f;
		// Bernstein weights g^3, 3g^2f, 3gf^2, f^3, each scaled by 2^30
		long v = g * g * g * p0 + 3 * g * g * f * p1 + 3 * g * f * f * p2 + (long) f * f * f * p3;
		return (int) (v >> 30);
	}
}
